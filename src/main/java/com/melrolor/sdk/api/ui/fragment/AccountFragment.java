package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.Callback2;
import com.melrolor.sdk.api.network.NetworkApi;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.ConfirmDialogData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * 消息页（菜单“消息”）：服务器的消息列表（[id, 标题, 内容, 已读"1"/未读"0"]），
 * 角标设为未读数；点开一条显示内容，未读的报告已读后刷新个人中心（角标随之更新）
 */
public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private JSONArray messages = new JSONArray();

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_account");
        listView = view.findViewById(getIdRes("gz_account_lv"));
        listView.setEmptyView(view.findViewById(getIdRes("gz_account_tv_empty")));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("消息");
        setBackButtonVisible(true);
        NetworkApi.request(userParams("db"), new Callback2<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                messages = data.optJSONArray(1);
                if (messages == null) {
                    messages = new JSONArray();
                }
                int unread = showMessages();
                if (actions != null) {
                    actions.setBadgeCount(unread);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (actions != null) {
                    actions.showToast(message);
                }
            }
        });
    }

    private JSONArray userParams(String code) {
        JSONArray params = new JSONArray();
        params.put(code);
        params.put(TYSDK.API.getUserID());
        return params;
    }

    /**
     * 显示列表，返回未读数
     */
    private int showMessages() {
        ArrayList<String> titles = new ArrayList<>();
        int unread = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONArray message = messages.optJSONArray(i);
            boolean read = "1".equals(message.optString(3));
            unread += read ? 0 : 1;
            titles.add((read ? "" : "[未读] ") + message.optString(1));
        }
        if (getActivity() != null) {
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        }
        return unread;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JSONArray message = messages.optJSONArray(position);
        new ConfirmDialog(getActivity(), new ConfirmDialogData(message.optString(1), message.optString(2), "关闭", null), null).show();
        if ("1".equals(message.optString(3))) {
            return;
        }
        JSONArray params = userParams("dc");
        params.put(message.optString(0));
        NetworkApi.request(params, new Callback2<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                try {
                    message.put(3, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showMessages();
                if (actions != null) {
                    actions.sendMainRequest();
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }
}
