package com.melrolor.sdk.api.ui.floatview;

import android.graphics.drawable.Drawable;

/**
 * 悬浮菜单展开后的一项，点击时调用onClick
 */
public abstract class FloatMenuItem {
    final Drawable icon;

    public FloatMenuItem(Drawable icon) {
        this.icon = icon;
    }

    public abstract void onClick();
}
