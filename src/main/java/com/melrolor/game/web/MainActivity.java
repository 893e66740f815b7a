/*
 * Entry activity that drives the game through the TYSDK API and shows the game page in the
 * inherited web view. initView keeps a single instance and initializes the SDK. initData schedules
 * login 500 ms later. The login callback loads the returned game URL. Bridge calls from the page
 * become SDK payment and data-report calls, and the activity's lifecycle, permission and result
 * events are forwarded to the SDK. Switching account tears down the web view and logs in again.
 */
package com.melrolor.game.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements TYCallback {

    /**
     * The first activity that reaches initView becomes the instance. Any later, different instance
     * finishes itself before initializing the SDK.
     */
    private static Activity instance;
    /**
     * The no-argument Handler binds to the looper of the creating thread, the main thread for an
     * activity field. Message 1 starts login.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    login();
                    break;
            }
        }
    };

    private int getLayoutId(Context context, String name) {
        try {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "layout", packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected View createContentView() {
        // If the layout name is not found, the id passed to inflate is 0.
        return LayoutInflater.from(this).inflate(getLayoutId(this, "activity_main"), null);
    }

    @Override
    protected void initView() {
        if (instance != null && !instance.equals(this)) {
            finish();
            return;
        }
        instance = this;
        TYSDK.API.init(this, this);
    }

    @Override
    protected void initData() {
        // Login is delayed 500 ms after the SDK init in initView.
        handler.sendEmptyMessageDelayed(1, 500);

    }

    public void login() {
        TYSDK.API.login(this);
    }

    @Override
    public void pay(String json) {
        try {
            // Malformed JSON is printed and ignored, so no SDK payment call is made.
            JSONObject SDKParams = new JSONObject(json);
            TYSDK.API.pay(this, SDKParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void submitGameInfo(String json) {
        try {
            JSONObject info = new JSONObject(json);
            TYSDK.API.reportData(getApplicationContext(), info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void upGameInfo(String json) {
        try {
            JSONObject info = new JSONObject(json);
            TYSDK.API.reportData(getApplicationContext(), info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TYSDK.API.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TYSDK.API.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the SDK's exit flow, and the activity closes only when exitGame
        // receives code 0.
        TYSDK.API.exitGame(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TYSDK.API.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TYSDK.API.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TYSDK.API.onDestroy(this);
    }

    /**
     * 登录或切换账号回调
     */
    @Override
    public void loginNotify(int code, JSONObject response) {
        // The code is not checked, and a missing game_url gives an empty string that is still
        // passed to showWebView.
        String gameUrl = response.optString("game_url");
        showWebView(gameUrl);
    }

    @Override
    public void switchAccountNotify(int code) {
        // Removes the current game page before the new login, so loginNotify builds a fresh web
        // view.
        destroyWebView();
        TYSDK.API.login(this);
    }

    @Override
    public void payNotify(int code, JSONObject response) {

    }

    @Override
    public void realNameNotify(int code, JSONObject response) {

    }

    @Override
    public void exitGame(int code) {
        // Only code 0 closes the game. finish followed by System.exit ends the whole process, not
        // just the activity.
        if (code == 0) {
            finish();
            System.exit(0);
        }
    }

}
