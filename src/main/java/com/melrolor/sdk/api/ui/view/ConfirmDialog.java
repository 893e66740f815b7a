/*
 * AlertDialog built from a ConfirmDialogData, copying its title, message and cancel behaviour.
 * Each button is added only when its text is not empty: the left one as the negative button and
 * the right one as the positive button. A click calls the matching Listener method with the Button
 * view, and AlertDialog then closes the dialog.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * 两个按钮的确认框，点击任一按钮后关闭；按钮文字为空时不显示该按钮
 */
public class ConfirmDialog extends AlertDialog {

    public interface Listener {
        void onLeftClick(View view);

        void onRightClick(View view);
    }

    /**
     * listener may be null; the buttons then only close the dialog.
     */
    public ConfirmDialog(Context context, ConfirmDialogData data, final Listener listener) {
        super(context);
        setTitle(data.getTitle());
        setMessage(data.getMessage());
        setCancelable(data.isCancelable());
        // One flag drives both back-key cancel and touch-outside cancel, so they cannot be set
        // separately through ConfirmDialogData.
        setCanceledOnTouchOutside(data.isCancelable());
        if (!TextUtils.isEmpty(data.getLeftButton())) {
            setButton(BUTTON_NEGATIVE, data.getLeftButton(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // getButton(which) turns the button constant back into its Button view, so
                        // the listener gets the view that was clicked.
                        listener.onLeftClick(getButton(which));
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(data.getRightButton())) {
            setButton(BUTTON_POSITIVE, data.getRightButton(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onRightClick(getButton(which));
                    }
                }
            });
        }
    }
}
