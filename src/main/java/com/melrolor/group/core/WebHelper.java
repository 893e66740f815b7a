/*
 * Opens a URL in whichever app handles ACTION_VIEW, and shows a short toast if starting it throws,
 * for example when no app can handle the link.
 */
package com.melrolor.group.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 用系统浏览器打开网页
 */
public class WebHelper {

    public void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开网页", Toast.LENGTH_SHORT).show();
        }
    }
}
