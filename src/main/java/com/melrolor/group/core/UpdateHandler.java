package com.melrolor.group.core;

import android.app.Activity;

import org.json.JSONObject;

/**
 * 处理版本更新检查的结果
 */
public class UpdateHandler {

    public void handleUpdate(Activity activity, JSONObject result) {
    }
}
