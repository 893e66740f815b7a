/*
 * Contract the statistics manager fulfils: init with a context and a TagentConfig first, then
 * onEvent for each event name with its string parameters.
 */
package com.elsavia.tagent;

import android.content.Context;

import java.util.HashMap;

/**
 * 统计组件对外接口：初始化与事件入口。
 */
public interface TagentApi {

    void init(Context context, TagentConfig config);

    void onEvent(String eventKey, HashMap<String, String> eventValue);
}
