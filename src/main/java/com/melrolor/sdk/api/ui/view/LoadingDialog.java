/*
 * Dialog with no title whose only content is a ProgressBar; it cannot be cancelled by the user, so
 * only a dismiss call from code closes it.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 请求进行中显示的转圈框，请求结束时由调用方关闭
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, so these two calls cannot swap
        // places.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
