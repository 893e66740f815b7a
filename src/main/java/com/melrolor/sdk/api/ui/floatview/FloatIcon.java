package com.melrolor.sdk.api.ui.floatview;

import android.graphics.drawable.Drawable;

/**
 * 悬浮球：边长（像素）、图标、停靠位置与离开边缘的距离（像素）
 */
public class FloatIcon {

    public enum Position {
        /**
         * 左侧，距顶部offset
         */
        LEFT_TOP
    }

    final int size;
    final Drawable logo;
    final Position position;
    final int offset;

    public FloatIcon(int size, Drawable logo, Position position, int offset) {
        this.size = size;
        this.logo = logo;
        this.position = position;
        this.offset = offset;
    }
}
