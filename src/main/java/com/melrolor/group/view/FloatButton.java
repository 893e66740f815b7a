/*
 * Adds a "switch" button over an activity's content, pinned to the start edge and vertically
 * centred. Clicks go to the given listener, and hide detaches the button.
 */
package com.melrolor.group.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * 游戏页面上的悬浮按钮，点击切换账号
 */
public class FloatButton {

    private final Button button;

    public FloatButton(Activity activity, View.OnClickListener listener) {
        button = new Button(activity);
        button.setText("切换");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#CC1E88E5"));
        button.setOnClickListener(listener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        // addContentView places the button above the existing layout without replacing it.
        activity.addContentView(button, params);
    }

    public void hide() {
        // After removal the parent is null, so calling hide again does nothing.
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
        }
    }
}
