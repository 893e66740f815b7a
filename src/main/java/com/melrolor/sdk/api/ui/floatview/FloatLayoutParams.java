package com.melrolor.sdk.api.ui.floatview;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * 悬浮菜单整体（球加展开的菜单项）的宽高，像素
 */
public class FloatLayoutParams extends FrameLayout.LayoutParams {

    public FloatLayoutParams(int width, int height) {
        super(width, height, Gravity.TOP | Gravity.START);
    }
}
