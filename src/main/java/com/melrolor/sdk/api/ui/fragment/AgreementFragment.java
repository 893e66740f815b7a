package com.melrolor.sdk.api.ui.fragment;

import com.melrolor.sdk.api.network.NetworkApi;

/**
 * 客服页（tag 37与菜单“客服”）：服务器的客服网页，带用户id
 */
public class AgreementFragment extends WebFragment {

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    protected String getUrl() {
        return NetworkApi.fetchSignature();
    }

    @Override
    protected void bindData() {
        super.bindData();
        setTitle("客服中心");
    }
}
