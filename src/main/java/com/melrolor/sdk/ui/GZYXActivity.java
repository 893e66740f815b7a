package com.melrolor.sdk.ui;

import com.melrolor.sdk.api.ui.activity.BaseActivity;

/**
 * SDK页面的activity，SdkUiManager按类名启动，SHOW_TAG_FRAGMENT指明页面
 */
public class GZYXActivity extends BaseActivity {
}
