package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.image.cache.ImageLoader;
import com.melrolor.sdk.api.util.DensityUtils;

import java.util.List;

/**
 * 个人中心菜单格子：图标、标题，角标数大于0时显示角标
 */
public class MenuAdapter extends BaseAdapter {
    private final List<MenuItem> items;
    private final Context context;
    private final int itemHeight;

    public MenuAdapter(List<MenuItem> items, Context context, int itemHeight) {
        this.items = items;
        this.context = context;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            int size = DensityUtils.dpToPx(context.getResources(), 40);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout iconFrame = new FrameLayout(context);
            holder.icon = new ImageView(context);
            iconFrame.addView(holder.icon, new FrameLayout.LayoutParams(size, size));
            holder.badge = new TextView(context);
            holder.badge.setTextColor(Color.WHITE);
            holder.badge.setBackgroundColor(Color.RED);
            holder.badge.setTextSize(10);
            iconFrame.addView(holder.badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            cell.addView(iconFrame);
            holder.title = new TextView(context);
            holder.title.setGravity(Gravity.CENTER);
            cell.addView(holder.title);
            cell.setTag(holder);
            convertView = cell;
        } else {
            holder = (Holder) convertView.getTag();
        }
        MenuItem item = items.get(position);
        holder.title.setText(item.getTitle());
        ImageLoader.DISK.display(holder.icon, item.getIconUrl(), item.getIconRes());
        holder.badge.setText(String.valueOf(item.getNum()));
        holder.badge.setVisibility(item.getNum() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView title;
        TextView badge;
    }
}
