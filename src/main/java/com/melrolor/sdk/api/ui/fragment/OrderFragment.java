/*
 * Collects a name and an ID number, checks that both are filled in, and sends them with the
 * current user ID through NetworkApi.request while a loading view is shown. On success it builds a
 * JSON result holding user_id and idcard_age, where idcard_age is taken from the second element of
 * the reply. The fromGame argument decides what happens next: the result goes back to the game
 * through returnRealNameResult, or the page shows a toast and closes itself. The type argument
 * only controls the back button.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.Callback2;
import com.melrolor.sdk.api.network.NetworkApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证页（tag 35与菜单“实名认证”）：姓名和身份证号交给服务器。
 * 游戏打开的（fromGame）以returnRealNameResult把结果交回游戏，菜单打开的提示后关闭；
 * type为"1"时是强制认证，不显示返回按钮
 */
public class OrderFragment extends BaseFragment {

    private EditText nameEdit;
    private EditText idEdit;

    /**
     * Arguments are read later in bindData and in the success callback, so a fragment not created
     * here has none and getArguments() returns null at those points.
     */
    public static OrderFragment newInstance(String type, boolean fromGame) {
        OrderFragment f = new OrderFragment();
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putBoolean("fromGame", fromGame);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_order");
        nameEdit = view.findViewById(getIdRes("gz_order_et_name"));
        idEdit = view.findViewById(getIdRes("gz_order_et_id"));
        view.findViewById(getIdRes("gz_order_btn_submit")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("实名认证");
        // Only the exact string "1" hides the back button; null or any other value, such as the
        // "0" sent from RecordFragment, keeps it visible.
        setBackButtonVisible(!"1".equals(getArguments().getString("type")));
    }

    @Override
    protected void onClick(int id) {
        // Clicks do nothing while actions is null, and any view other than the submit button is
        // ignored.
        if (actions == null || id != getIdRes("gz_order_btn_submit")) return;
        String name = nameEdit.getText().toString().trim();
        String idNumber = idEdit.getText().toString().trim();
        // Both fields are trimmed before the check, so input made only of spaces counts as empty
        // and no request is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            actions.showToast("请输入姓名和身份证号");
            return;
        }
        // The array is positional: the request code comes first, then the user ID, the name and
        // the ID number, in this order.
        JSONArray params = new JSONArray();
        params.put("da");
        params.put(TYSDK.API.getUserID());
        params.put(name);
        params.put(idNumber);
        actions.showLoadingView();
        NetworkApi.request(params, new Callback2<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                // The reply arrives later, so actions is checked again before any UI call.
                if (actions == null) return;
                actions.dismissLoadingView();
                JSONObject result = new JSONObject();
                try {
                    result.put("user_id", TYSDK.API.getUserID());
                    // optString(1) does not throw when the reply has fewer than two elements; it
                    // returns an empty string, so the key is still present.
                    result.put("idcard_age", data.optString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getArguments().getBoolean("fromGame")) {
                    actions.returnRealNameResult(result.toString());
                } else {
                    actions.showToast("实名认证成功");
                    actions.onFragmentClosed(OrderFragment.this);
                }
            }

            // On error the loading view is closed and the message is shown, while the form keeps
            // its input so the user can submit again.
            @Override
            public void onError(int code, String message) {
                if (actions == null) return;
                actions.dismissLoadingView();
                actions.showToast(message);
            }
        });
    }
}
