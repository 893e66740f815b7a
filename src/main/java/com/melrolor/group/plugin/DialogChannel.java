package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.callback.Callback2;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.network.ServerApi;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.Logger;
import com.melrolor.group.view.FloatButton;
import com.melrolor.group.view.LoginView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a channel that runs login and registration through its own `AlertDialog`, shows a
 * float button for switching accounts, confirms exit with a dialog, and opens a pay order in
 * `LoginView`. All results go out through the `SdkCallback` stored by `init`, so `init` must run
 * before any of these actions. The login dialog re-opens itself after empty input, a JSON error or
 * a server error. A successful login reports the server data with status 0 and shows the float
 * button.
 */
public class DialogChannel extends BaseChannel {
    //悬浮窗
    private FloatButton floatButton;
    /**
     * Created anew on each `pay` call, replacing any earlier view.
     */
    private LoginView loginView;
    /**
     * Set in `init` and used by `pay` to build `LoginView`, so it is null until `init` runs.
     */
    private Activity activity;

    @Override
    public void init(Activity activity, SdkCallback callback) {
        // The super call stores the callback that every later result uses.
        super.init(activity, callback);
        this.activity = activity;
    }

    private void showFloatButton(final Activity activity) {
        // Each call replaces the previous reference; a click on the button runs `switchAccount`
        // with the Activity captured here.
        floatButton = new FloatButton(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount(activity);
            }
        });
    }

    private void hideFloatButton() {
        // Null before the first successful login, when there is nothing to hide.
        if (floatButton != null) {
            floatButton.hide();
        }
    }

    @Override
    public void switchAccount(Activity activity) {
        super.switchAccount(activity);
        hideFloatButton();
        // Status 0 is sent after the button is hidden; this relies on `init` having set the
        // callback.
        getCallback().onSwitchAccount(0);
    }

    //显示登录界面
    @Override
    public void showLogin(Activity activity) {
        showLoginDialog(activity);
    }

    @Override
    public void pay(Activity activity, JSONObject jsonObject) {
        // Uses the Activity saved by `init`, not the `activity` argument, which is used only for
        // the failure toast.
        loginView = new LoginView(this.activity);
        ServerApi.createPayOrder(jsonObject, new AccountListener() {
            @Override
            public void onSuccess(String data) {
                // The order data from the server is handed directly to `LoginView.show`.
                loginView.show(data);
            }

            @Override
            public void onFailure(int code, String data) {
                // The failure message from the server is shown as-is in a long toast.
                Toast.makeText(activity.getApplicationContext(), data, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void exitGame(final Activity activity) {
        // The base implementation is empty, so the super call adds no behavior.
        super.exitGame(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("是否要退出游戏")
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing to quit reports 0, while choosing to keep playing reports -1.
                        getCallback().onExit(0);
                    }
                })
                .setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCallback().onExit(-1);
                    }
                });
        builder.create().show();
    }

    //登录窗口
    private void showLoginDialog(final Activity activity) {
        final EditText nameEdit = new EditText(activity);
        nameEdit.setHint("请输入用户名");
        // Both fields start pre-filled, so the dialog can be submitted without typing.
        nameEdit.setText("tt123");
        final EditText passwordEdit = new EditText(activity);
        passwordEdit.setHint("请输入密码");
        passwordEdit.setText("123456");

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(nameEdit,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(passwordEdit,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("注册/登录");
        builder.setView(linearLayout);
        // The dialog cannot be dismissed by back or outside touch, so the user must pick one of
        // its buttons.
        builder.setCancelable(false);
        //登录
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userName = nameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Empty input shows a toast and builds a fresh dialog, since the clicked one is
                // closed by its button.
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空",
                            Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_name", userName);
                    // Only the output of `AppUtils.encrypt` goes into the request; the raw
                    // password is not placed in the JSON.
                    jsonObject.put("user_password", AppUtils.encrypt(password));
                    jsonObject.put("is_login", "1");//1为登录，0为注册
                    // On success the server JSON is passed on unchanged with status 0; on error
                    // the message is shown and the dialog reopens.
                    ServerApi.loginAccount(jsonObject, new Callback2<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            //返回数据到前端
                            getCallback().onLoginResult(0, data);
                            showFloatButton(activity);//显示浮点按钮
                        }

                        @Override
                        public void onError(int code, String error) {
                            Toast.makeText(activity.getApplicationContext(), error,
                                    Toast.LENGTH_LONG).show();
                            showLoginDialog(activity);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                }
            }
        });
        //注册
        builder.setNeutralButton("注册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userName = nameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // The register button checks the same empty-input rule as login before building a
                // request.
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    // 密码为 "test" 时开启调试模式
                    if (!TextUtils.isEmpty(password) && password.equals("test")) {
                        PreferenceCache.CACHE.putSetting("key_debug", "1");
                        Logger.setEnabled(true);
                    }
                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空",
                            Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_name", userName);
                    jsonObject.put("user_password", AppUtils.encrypt(password));
                    jsonObject.put("is_login", "0");//1为登录，0为注册
                    // Registration uses the same `loginAccount` call as login and differs only in
                    // the `is_login` flag.
                    ServerApi.loginAccount(jsonObject, new Callback2<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            //返回数据到前端
                            getCallback().onLoginResult(0, data);
                            showFloatButton(activity);//显示浮点按钮
                        }

                        @Override
                        public void onError(int code, String error) {
                            // Register errors get a prefix that sets them apart from login errors
                            // before the dialog reopens.
                            Toast.makeText(activity.getApplicationContext(), "注册失败" + error,
                                    Toast.LENGTH_LONG).show();
                            showLoginDialog(activity);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                }
            }
        });
        // A new dialog is built on each call, so every retry path above shows a fresh instance
        // with the default field values.
        builder.create().show();
    }
}
