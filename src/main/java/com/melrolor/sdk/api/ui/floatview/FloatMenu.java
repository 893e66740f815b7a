package com.melrolor.sdk.api.ui.floatview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 游戏页面上的悬浮球，加在页面的decor view上。
 * 有菜单项时点球先展开菜单项，再点收起并打开个人中心；没有菜单项时点球直接打开。
 * 球和每个菜单项可显示角标数。
 */
public class FloatMenu {

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    private final Activity activity;
    private final FrameLayout container;
    private final LinearLayout row;
    private final TextView ballBadge;
    private final LinearLayout itemRow;
    private final ArrayList<FloatMenuItem> items = new ArrayList<>();
    private final ArrayList<TextView> itemBadges = new ArrayList<>();
    private OnMenuClickListener listener;
    private boolean expanded;

    public FloatMenu(Activity activity, FloatIcon icon, FloatLayoutParams layoutParams) {
        this.activity = activity;
        container = new FrameLayout(activity);
        layoutParams.topMargin = icon.offset;
        container.setLayoutParams(layoutParams);

        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, icon.size));

        FrameLayout ball = new FrameLayout(activity);
        ImageView ballView = new ImageView(activity);
        ballView.setImageDrawable(icon.logo);
        ball.addView(ballView, new FrameLayout.LayoutParams(icon.size, icon.size));
        ballBadge = newBadge();
        ball.addView(ballBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!items.isEmpty() && !expanded) {
                    setExpanded(true);
                    return;
                }
                collapse();
                if (listener != null) {
                    listener.onMenuClick();
                }
            }
        });
        row.addView(ball, new LinearLayout.LayoutParams(icon.size, icon.size));

        itemRow = new LinearLayout(activity);
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        itemRow.setVisibility(View.GONE);
        row.addView(itemRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, icon.size));
    }

    private TextView newBadge() {
        TextView badge = new TextView(activity);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.RED);
        badge.setTextSize(10);
        badge.setVisibility(View.GONE);
        return badge;
    }

    public void addItem(FloatMenuItem item) {
        items.add(item);
    }

    /**
     * 按已添加的菜单项重建展开区
     */
    public void refresh() {
        itemRow.removeAllViews();
        itemBadges.clear();
        int size = row.getLayoutParams().height;
        for (final FloatMenuItem item : items) {
            FrameLayout cell = new FrameLayout(activity);
            ImageView iv = new ImageView(activity);
            iv.setImageDrawable(item.icon);
            cell.addView(iv, new FrameLayout.LayoutParams(size, size));
            TextView badge = newBadge();
            cell.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            itemBadges.add(badge);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick();
                }
            });
            itemRow.addView(cell, new LinearLayout.LayoutParams(size, size));
        }
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (container.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(container);
        }
        container.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        itemRow.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setBadge(int count) {
        showBadge(ballBadge, count);
    }

    public void setItemBadge(int index, int count) {
        if (index >= 0 && index < itemBadges.size()) {
            showBadge(itemBadges.get(index), count);
        }
    }

    private void showBadge(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 从页面移除
     */
    public void destroy() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }
}
