package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 设置导航第一项（BaseActivity.onNavItemSelected(0)）的页面
 */
public class ContentFragmentFactory {

    public static BaseFragment create() {
        return new ContentFragment();
    }

    public static class ContentFragment extends BaseFragment {

        @Override
        protected View createView() {
            TextView view = new TextView(getActivity());
            view.setText("分享游戏");
            return view;
        }

        @Override
        protected void bindData() {
            setBackButtonVisible(true);
        }
    }
}
