/*
 * Connects a host game Activity to the SDK's own screens, dialogs and floating menu, and reports
 * their outcomes to an SdkCallback. Every SDK screen is one activity opened by startSdkActivity
 * with a numeric tag that is also the request code, so onActivityResult can route each result by
 * that number back to the callback. After login, onLoginResult builds the floating menu, binds a
 * WebSocket service whose messages update a badge or open dialogs and toasts, fetches badge counts
 * and a queue of notices through encrypted POSTs, and checks a pending order. The shared state is
 * the activity and callback set by attach, the float menu, the loading dialog and two guard flags.
 * Many methods return early while no activity is attached, so attach should run before login. The
 * host should forward onActivityResult, onResume, onPause and onDestroy.
 */
package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.callback.Callback2;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;
import com.melrolor.sdk.api.model.Account;
import com.melrolor.sdk.api.network.NetworkApi;
import com.melrolor.sdk.api.network.NetworkCache;
import com.melrolor.sdk.api.network.socket.SocketMessageListener;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.floatview.FloatIcon;
import com.melrolor.sdk.api.ui.floatview.FloatLayoutParams;
import com.melrolor.sdk.api.ui.floatview.FloatMenu;
import com.melrolor.sdk.api.ui.floatview.FloatMenuItem;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.ConfirmDialogData;
import com.melrolor.sdk.api.ui.view.LoadingDialog;
import com.melrolor.sdk.api.util.AssetImageLoader;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.sdk.api.util.DensityUtils;
import com.melrolor.group.util.Logger;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SocketMessageListener so that the bound WebSocketService can pass raw text messages
 * to onSocketMessage once onServiceConnected has registered this instance.
 */
public class SdkUiManager implements SocketMessageListener {
    /**
     * Volatile so that the double-checked creation in getInstance makes a fully built object
     * visible to other threads.
     */
    private static volatile SdkUiManager instance = null;
    /**
     * Host activity from attach. It is the default target for dialogs, toasts and SDK screens, and
     * many methods return early while it is null.
     */
    private Activity activity;
    private SdkCallback callback;

    /**
     * Non-null from a successful showFloatMenu until removeFloatMenu. While it is set,
     * showFloatMenu will not build a second menu, and updateBadge needs it to show counts.
     */
    private FloatMenu floatMenu;

    /**
     * Set just before bindService and cleared by unbindSocketService. The disconnect callbacks
     * leave it set, so a later unbind still happens after the service dies.
     */
    private boolean serviceBound;
    /**
     * Binder of the connected socket service. It is replaced on each connect and set to null on
     * disconnect or binding death.
     */
    private WebSocketService.LocalBinder socketBinder;


    /**
     * Stops showLoginPage from opening the login screen twice. It is cleared when the login screen
     * returns result 31, 311 or 312, and on every onResume.
     */
    private boolean loginPageShowing;

    /**
     * At most one loading dialog exists at a time. Its dismiss listener resets this field, which
     * lets showLoading create a new one.
     */
    private LoadingDialog loadingDialog;

    /**
     * Shared by queryOrder and queryOrderDelayed so that at most one order status request runs at
     * a time. It is set before the request, and cleared in the task's onFinish or at once when
     * there is no user id.
     */
    private boolean orderQueryRunning;


    private SdkUiManager() {
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock after creation, and
     * the second check inside the lock stops two threads that both saw null from each making an
     * instance.
     */
    public static SdkUiManager getInstance() {
        if (instance == null) {
            synchronized (SdkUiManager.class) {
                if (instance == null) {
                    instance = new SdkUiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier activity and callback. Every later screen launch, toast and callback
     * uses these values, so a new host activity must call this again.
     */
    public void attach(Activity activity, SdkCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    // 定义服务链接
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Only a WebSocketService.LocalBinder is accepted. Registering this manager on it is what
        // routes socket messages to onSocketMessage.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log("----onServiceConnected---------");
            if (service != null && service instanceof WebSocketService.LocalBinder) {
                socketBinder = (WebSocketService.LocalBinder) service;
                socketBinder.setMessageListener(SdkUiManager.this);
            }
        }

        // Drops the binder but leaves serviceBound unchanged, so unbindSocketService still
        // releases the connection later.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.log("----onServiceDisconnected---------");
            socketBinder = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Treated the same as a normal disconnect: the binder is dropped and the bound flag is
            // kept.
            Logger.log("----onBindingDied---------");
            socketBinder = null;
        }
    };

    /**
     * Binds only when NetworkCache allows sockets. BIND_AUTO_CREATE starts the service if it is
     * not running. The Intent uses the attached activity as its context, while the bind call goes
     * through the argument.
     */
    private void bindSocketService(Activity activity) {
        if (!NetworkCache.isSocketAllowed()) {
            return;
        }
        // The flag is set before the bind call, so a later unbind is attempted even though
        // connection happens asynchronously.
        serviceBound = true;
        activity.bindService(new Intent(this.activity, WebSocketService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.log("******activity绑定了服务******");
    }

    /**
     * Does nothing unless a bind was made. The flag is cleared first, so repeated calls such as
     * switchAccount followed by onDestroy unbind only once.
     */
    private void unbindSocketService(Activity activity) {
        if (!serviceBound) {
            return;
        }
        serviceBound = false;
        activity.unbindService(serviceConnection);
        Logger.log("******activity解绑了服务******");
    }

    /**
     * Parses one socket message and dispatches on its "msgtype" value. Unknown types are ignored.
     * A missing "msgtype" or a bad JSON text throws JSONException, which is caught and printed.
     * Example: {"msgtype":"message","number":"3"} stores "3" under badge_message, and updateBadge
     * then shows 3 on the ball and on the first item.
     */
    @Override
    public void onSocketMessage(String message) {
        try {
            final JSONObject msgObj = new JSONObject(message);
            String msgType = msgObj.getString("msgtype");
            if (TextUtils.isEmpty(msgType)) {
                return;
            }
            if (msgType.equals("message")) {
                PreferenceCache.CACHE.putMemoryValue("badge_message", msgObj.optString("number"));
                SdkUiManager.this.updateBadge();
            } else if (msgType.equals("dialog")) {
                // "dialog" messages need "title" and "message" keys. showConfirmDialog reads the
                // button labels as optional.
                showConfirmDialog(msgObj);
            } else if (msgType.equals("toast")) {
                // Unlike the badge branch, a "toast" message without "message" throws and shows
                // nothing.
                showToast(msgObj.getString("message"));
            } else if (msgType.equals("realnme")) {
                // The null activity makes showDialog fall back to the attached activity. The
                // message itself must carry the integer "type" that showDialog switches on.
                showDialog(null, msgObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host must forward its own onActivityResult here. Request codes match the tags given to
     * startSdkActivity: 31 login, 32 pay, 30 float menu, 39 phone check, 34 account center, 35
     * real-name check. Every branch requires a non-null Intent; results without data are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("返回游戏*****requestCode=" + requestCode + "resultCode=" + resultCode + "data=" + data);
        if (requestCode == 31 && resultCode == 31 && data != null) {
            loginPageShowing = false;
            try {
                // isNull is true both for a missing "user_id" and for a JSON null, so either case
                // is reported as login type 1, and a present id as type 0.
                JSONObject loginResult = new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA"));
                if (loginResult.isNull("user_id")) {
                    onLoginSuccess(1, loginResult);
                } else {
                    onLoginSuccess(0, loginResult);
                }
            } catch (JSONException e) {
                // A bad login payload is rethrown as an unchecked exception, while the other
                // branches only print their JSONException.
                throw new RuntimeException(e.getMessage());
            }
        } else if (requestCode == 31 && resultCode == 311 && data != null) {
            loginPageShowing = false;
        } else if (requestCode == 31 && resultCode == 312 && data != null) {
            loginPageShowing = false;
        } else if (requestCode == 32 && resultCode == 32 && data != null) {
            try {
                // The pay screen's status code travels in a separate int extra and defaults to -1
                // when absent. The detail JSON is passed on unchanged.
                onPayResult(
                        data.getIntExtra("ACTIVITY_SEND_CODE", -1),
                        new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA"))
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 32 && resultCode == 321 && data != null) {
            // Result 321 carries a URI for openExternalApp, and 41 carries a URL for the browser
            // helper. Both use the attached activity.
            openExternalApp(activity, data.getStringExtra("ACTIVITY_SEND_DATA"));

        } else if (requestCode == 32 && resultCode == 41 && data != null) {
            openBrowser(activity, data.getStringExtra("ACTIVITY_SEND_DATA"));

        } else if ((requestCode == 30 || requestCode == 39) && resultCode == 30 && data != null) {
            // Screens opened with tags 30 or 39 can ask for an account switch. It happens only
            // when the int extra equals 30.
            if (data.getIntExtra("ACTIVITY_SEND_DATA", 0) == 30) {
                switchAccount();
            }
        } else if (requestCode == 34 && resultCode == 34 && data != null) {
            // The account center's int result becomes the onExit code, defaulting to 1 when the
            // extra is missing.
            notifyCallback(data.getIntExtra("ACTIVITY_SEND_DATA", 1));
        } else if (requestCode == 35 && resultCode == 35 && data != null) {
            if (callback != null) {
                try {
                    // The real-name result is always reported with code 0, together with the
                    // returned JSON.
                    callback.onRealNameResult(0, new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses the string with Intent.URI_INTENT_SCHEME and checks that some installed activity can
     * handle it. If none can, it shows a toast and returns false. A syntax error also returns
     * false.
     */
    public boolean openExternalApp(Activity activity, String zfbUrl) {
        try {
            Logger.log("打开了应用" + zfbUrl);
            Intent intent = Intent.parseUri(zfbUrl, Intent.URI_INTENT_SCHEME);
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ComponentName cn = intent.resolveActivity(packageManager);
            if (cn == null) {
                showToast("请先安装对应客户端APP");
                return false;
            }
            // Before launch, BROWSABLE is added and any component and selector from the URI are
            // removed. The launch then goes by normal intent resolution rather than an explicit
            // target written in the URI.
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivityIfNeeded(intent, 0);
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The guard stays set until the login result arrives or the host resumes, so taps made while
     * the screen opens do not stack login screens.
     */
    public void showLoginPage(Activity activity) {
        if (loginPageShowing) {
            Logger.log("*********重复打开Acme登录界面***********");
            return;
        }
        loginPageShowing = true;
        Logger.log("*********打开Acme登录界面***********");
        startSdkActivity(activity, 31, null);
    }

    /**
     * Removes the float menu and unbinds the socket before notifying the host with code 0. The
     * next onLoginResult then rebuilds both.
     */
    public void switchAccount() {
        removeFloatMenu();
        Logger.log("*********调用了切换账号通知***********");
        if (activity != null) {
            unbindSocketService(activity);
        }
        if (callback != null) {
            callback.onSwitchAccount(0);
        }
    }


    /**
     * Returns without launching when the activity is finishing or there is no pay data. The
     * serialized JSON goes to tag 32, whose result returns through onActivityResult to
     * onPayResult.
     */
    public void startPay(final Activity activity, JSONObject payData) {
        if (CacheKeys.isFinishing(activity) || payData == null) {
            Logger.log("pay Activity == null");
            return;
        }
        startSdkActivity(activity, 32, payData.toString());
    }

    public void openBrowser(Activity activity, String url) {
        // Opening is delegated to the shared web helper, so the URL is not checked here.
        AppHolder.getInstance.getWebHelper().openUrl(activity, url);
    }

    /**
     * Tag 34 opens the account center. Its result reaches the host as an onExit code.
     */
    public void openAccountCenter(Activity activity) {
        startSdkActivity(activity, 34, null);
    }

    /**
     * The type is 1 when the login payload has no user_id and 0 otherwise, as decided in
     * onActivityResult.
     */
    private void onLoginSuccess(int loginType, JSONObject data) {
        Logger.log("*****登录成功**************" + data.toString());
        if (callback != null) {
            callback.onLoginResult(loginType, data);
        }
    }

    /**
     * Called by the host after login. The float menu is built first so that badge updates from
     * later steps have a target. A real-name screen opens when idcard_status is "1" and a verify
     * URL is present. Example: {"user_id":"42","phone_status":"2"} opens the phone screen with
     * "2", binds the socket, checks notices, shows a banner and then queries any stored order.
     */
    public void onLoginResult(final JSONObject data) {
        showFloatMenu();
        String idcardStatus = data.optString("idcard_status");
        if (!TextUtils.isEmpty(idcardStatus) && idcardStatus.equals("1")) {
            String verifyUrl = data.optString("idcard_force_verify");
            if (!TextUtils.isEmpty(verifyUrl)) {
                openRealNameVerify(verifyUrl);
            }
        }

        final String phoneStatus = data.optString("phone_status");
        if (!TextUtils.isEmpty(phoneStatus)) {
            // Statuses "1" and "2" are both passed through unchanged as the phone screen's
            // argument. Any other value opens nothing.
            if (phoneStatus.equals("1")) {
                openPhoneVerify(phoneStatus);
            } else if (phoneStatus.equals("2")) {
                openPhoneVerify(phoneStatus);
            }
        }

        // Socket binding, notice checks and the banner need an attached activity. The order query
        // below runs either way.
        if (activity != null) {
            bindSocketService(activity);
            checkNotices(1);
            showTopBanner(activity, "用户" + data.optString("user_id") + "，登录成功！", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdkUiManager.this.switchAccount();
                }
            });
        }
        queryOrder();
    }

    /**
     * Tag 35 receives the verify URL as its data. The showDialog and showConfirmDialog paths pass
     * "1" instead.
     */
    private void openRealNameVerify(String url) {
        startSdkActivity(activity, 35, url);
    }

    /**
     * After refreshing account info, a user without a phone number may be sent to phone
     * verification by the cached mode. Mode "1" applies only when authFlag is 1, mode "2" only
     * when it is 2, and mode "3" always. Each opens the screen with "1". onLoginResult passes 1,
     * so mode "2" never fires from there. The badge fetch runs after both success and error.
     */
    public void checkNotices(final int authFlag) {
        NetworkApi.fetchAccountInfo(new Callback2<JSONArray>() {
            @Override
            public void onSuccess(JSONArray userArray) {
                if (activity == null) {
                    return;
                }

                if (TextUtils.isEmpty(NetworkCache.getUserInfo().getPhone())) {
                    String actionType = NetworkCache.getPhoneVerifyMode();
                    if (!TextUtils.isEmpty(actionType) && actionType.equals("1") && authFlag == 1) {
                        openPhoneVerify("1");
                    } else if (!TextUtils.isEmpty(actionType) && actionType.equals("2") && authFlag == 2) {
                        openPhoneVerify("1");
                    } else if (!TextUtils.isEmpty(actionType) && actionType.equals("3")) {
                        openPhoneVerify("1");
                    }
                }
                fetchBadgeInfo();
            }

            @Override
            public void onError(int code, String message) {
                fetchBadgeInfo();
            }
        });
    }

    /**
     * Posts action "ak" with the server id and user id. The reply array is read by index: 2 holds
     * the unread count, 3 the special flag and 4 a list of notices, each of them itself an array.
     * The failure callbacks are empty, so the cached badge keeps its last value when the request
     * fails.
     */
    private void fetchBadgeInfo() {
        JSONArray paramArray = new JSONArray();
        paramArray.put("ak");
        paramArray.put(NetworkCache.getUserInfo().getServerId());
        paramArray.put(TYSDK.API.getUserID());
        ApiClient.API.enqueueEncryptedPost("https://login.gameapi.example", new ApiTask(paramArray) {

            @Override
            public JSONArray parse(JSONArray result) {
                return result;
            }

            @Override
            public void onSuccess(Object data) {
                handleResult((JSONArray) data);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(String result) {
            }

            @Override
            public void onError(JSONArray result) {
            }

            public void handleResult(JSONArray result) {
                // optInt gives 0 for a missing or non-numeric index 2, so "0" is stored and the
                // badge is cleared.
                PreferenceCache.CACHE.putMemoryValue("badge_message", String.valueOf(result.optInt(2)));
                PreferenceCache.CACHE.putMemoryValue("is_special", result.optString(3));

                updateBadge();

                JSONArray notices = result.optJSONArray(4);
                if (notices != null && notices.length() > 0) {
                    // The notices are copied into a mutable list because showNoticeQueue pops the
                    // head as each one is shown.
                    ArrayList<JSONArray> noticeQueue = new ArrayList<>();
                    for (int i = 0; i < notices.length(); i++) {
                        noticeQueue.add(notices.optJSONArray(i));
                    }
                    showNoticeQueue(noticeQueue);
                }
            }
        }, paramArray);
    }

    /**
     * Shows the first notice and leaves the rest in the list for the dialog's next button. Notice
     * indexes: 0 id, 1 title, 2 body, 3 display kind, 4 URL. Example with three notices: the first
     * two dialogs offer a next button, the third offers only close. Pressing close ends the chain
     * and the remaining notices are not shown.
     */
    private void showNoticeQueue(final ArrayList<JSONArray> queue) {
        if (CacheKeys.isFinishing(activity)) {
            return;
        }
        if (queue != null && queue.size() > 0) {
            try {
                JSONArray notice = queue.get(0);

                JSONArray readParams = new JSONArray();
                readParams.put("al");
                readParams.put(NetworkCache.getUserInfo().getServerId());
                readParams.put(TYSDK.API.getUserID());
                readParams.put(notice.optString(0));
                // Reports the notice as read with action "al" and its id before it is displayed.
                // The reply is ignored.
                ApiClient.API.enqueueEncryptedPost("https://login.gameapi.example", new ApiTask(readParams) {

                    @Override
                    public JSONArray parse(JSONArray result) {
                        return result;
                    }

                    @Override
                    public void onSuccess(Object data) {
                        handleResult((JSONArray) data);
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onFailure(String result) {
                    }

                    @Override
                    public void onError(JSONArray result) {
                    }

                    public void handleResult(JSONArray result) {
                    }
                }, readParams);


                // Kind 2 with an http URL opens the SDK web screen with tag 36 and returns. No
                // dialog is created, so the later notices in the list are not shown.
                if (notice.optInt(3) == 2) {
                    String url = notice.optString(4);
                    if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                        startSdkActivity(activity, 36, url);
                        return;
                    }
                }
                String rightButton = null;
                // Checked before removal: a size of 1 means this is the last notice, so the right
                // button is left out.
                if (queue.size() != 1) {
                    rightButton = "下一条";
                }
                // The head is removed before the dialog is built, so the next-button handler
                // receives a list that starts at the following notice.
                queue.remove(0);


                ConfirmDialogData dialogData = new ConfirmDialogData(
                        notice.optString(1), notice.optString(2), "关闭", rightButton
                );
                ConfirmDialog dialog = new ConfirmDialog(activity, dialogData,
                        new ConfirmDialog.Listener() {
                            @Override
                            public void onLeftClick(View view) {
                            }

                            @Override
                            public void onRightClick(View view) {
                                showNoticeQueue(queue);
                            }
                        });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The callback runs before the log line. A null result would throw on toString only after the
     * host has been notified.
     */
    private void onPayResult(int code, JSONObject result) {
        if (callback != null) {
            callback.onPayResult(code, result);
        }
        Logger.log("********支付结果通知*********" + result.toString());
    }

    /**
     * Skips when the activity is finishing, a menu already exists or the server config hides the
     * ball. There are two variants. The generic one uses the drawable resource gz_menu_logo at
     * 44dp. The other loads images from the gzyx asset folder, using a 60dp logo, and falls back
     * to the resource at 44dp when the asset is missing. Both place the icon at LEFT_TOP with a
     * 50dp offset in a 150dp-wide area.
     */
    private void showFloatMenu() {
        if (CacheKeys.isFinishing(activity) || floatMenu != null) {
            Logger.log("showFloatMenuView mMenuView != null");
            return;
        }
        if (!NetworkCache.shouldShowFloatMenu()) {
            Logger.log("不显示悬浮球------");
            return;
        }

        try {
            if (!NetworkCache.isRedPacketMenuEnabled()) {
                Logger.log("----创建通用悬浮球------");
                Drawable logo = activity.getResources().getDrawable(CacheKeys.getDrawableId(activity, "gz_menu_logo"));

                FloatIcon floatIcon = new FloatIcon(DensityUtils.dpToPx(activity.getResources(), 44), logo, FloatIcon.Position.LEFT_TOP, DensityUtils.dpToPx(activity.getResources(), 50));
                FloatLayoutParams iconLayoutParams = new FloatLayoutParams(DensityUtils.dpToPx(activity.getResources(), 150), DensityUtils.dpToPx(activity.getResources(), 44));

                floatMenu = new FloatMenu(activity, floatIcon, iconLayoutParams);
            } else {
                Logger.log("----创建红包悬浮球------");
                Drawable logo = AssetImageLoader.loadDrawable(activity.getApplicationContext(), "gzyx" + File.separator + "ic_float_logo.png");
                int dimen = 60;
                if (null == logo) {
                    Logger.log("----创建红包悬浮球------缺少ic_float_logo.png");
                    // 默认logo
                    logo = activity.getResources().getDrawable(CacheKeys.getDrawableId(activity, "gz_menu_logo"));
                    dimen = 44;
                }

                FloatIcon floatIcon = new FloatIcon(DensityUtils.dpToPx(activity.getResources(), dimen), logo, FloatIcon.Position.LEFT_TOP, DensityUtils.dpToPx(activity.getResources(), 50));
                FloatLayoutParams iconLayoutParams = new FloatLayoutParams(DensityUtils.dpToPx(activity.getResources(), 150), DensityUtils.dpToPx(activity.getResources(), dimen));

                floatMenu = new FloatMenu(activity, floatIcon, iconLayoutParams);

                // 创建菜单队列
                Drawable menu1 = AssetImageLoader.loadDrawable(activity.getApplicationContext(), "gzyx" + File.separator + "ic_float_menu_1.png");
                if (null != menu1) {
                    FloatMenuItem item = new FloatMenuItem(menu1) {
                        @Override
                        public void onClick() {
                            // Collapsing before launch keeps the expanded menu from staying open
                            // over the SDK screen. The first item opens the same tag 30 screen as
                            // a tap on the ball.
                            floatMenu.collapse();
                            startSdkActivity(activity, 30, null);
                        }
                    };
                    floatMenu.addItem(item);
                    Logger.log("----创建红包悬浮球-----添加-ic_float_menu_1.png");

                    Drawable menu2 = AssetImageLoader.loadDrawable(activity.getApplicationContext(), "gzyx" + File.separator + "ic_float_menu_2.png");
                    if (null != menu2) {
                        FloatMenuItem item2 = new FloatMenuItem(menu2) {
                            @Override
                            public void onClick() {
                                floatMenu.collapse();
                                // Reloads account info and requires both server id and role id.
                                // Without them it shows a toast asking for a role. Otherwise it
                                // submits the account under a loading dialog, and a returned URL
                                // opens with tag 36.
                                NetworkApi.fetchAccountInfo(new Callback2<JSONArray>() {
                                    @Override
                                    public void onSuccess(JSONArray userInfo) {
                                        final Account account = NetworkCache.getUserInfo();
                                        if (TextUtils.isEmpty(account.getServerId()) || TextUtils.isEmpty(account.getRoleId())) {
                                            SdkUiManager.this.showToast("请先创建角色");
                                        } else {
                                            NetworkApi.submitUserInfo(account, new AccountListener() {
                                                @Override
                                                public void onStart() {
                                                    SdkUiManager.this.showLoading();
                                                }

                                                @Override
                                                public void onFinish() {
                                                    SdkUiManager.this.hideLoading();
                                                }

                                                @Override
                                                public void onSuccess(String url) {
                                                    SdkUiManager.this.startSdkActivity(activity, 36, url);
                                                }

                                                @Override
                                                public void onFailure(int code, String message) {
                                                    SdkUiManager.this.showToast(message);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        if (!TextUtils.isEmpty(message)) {
                                            SdkUiManager.this.showToast(message);
                                        }
                                    }
                                });
                            }
                        };
                        floatMenu.addItem(item2);
                        Logger.log("----创建红包悬浮球-----添加-ic_float_menu_2.png");
                    }
                    // 刷新UI
                    floatMenu.refresh();
                }
            }

            // Set for both variants: a tap on the ball opens tag 30, whose result can request an
            // account switch.
            floatMenu.setOnMenuClickListener(new FloatMenu.OnMenuClickListener() {
                @Override
                public void onMenuClick() {
                    SdkUiManager.this.startSdkActivity(activity, 30, null);
                }
            });
            floatMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the cached unread count and applies it to the ball and to item index 0. It is called
     * after socket messages, the badge fetch and each resume, and returns quietly until the menu
     * exists.
     */
    private void updateBadge() {
        if (activity == null || floatMenu == null) {
            return;
        }
        int badgeCount = PreferenceCache.CACHE.getMemoryInt("badge_message");
        floatMenu.setBadge(badgeCount);
        floatMenu.setItemBadge(0, badgeCount);  //设置菜单角标消息数(Item 1)
        Logger.log("设置球角标---" + badgeCount);
    }

    /**
     * Destroys the menu and clears the field, so the next showFloatMenu builds a fresh one.
     */
    public void removeFloatMenu() {
        if (floatMenu != null) {
            floatMenu.destroy();
            floatMenu = null;
        }
    }

    /**
     * Posts action "be" with the user id and accountType as a string. Reply indexes 1, 2 and 3
     * become "msg", "title" and "type", the keys showDialog reads. The type stays a string, and
     * JSONObject.getInt turns a numeric string such as "3" into 3.
     */
    public void fetchNotice(final Activity activity, final int accountType) {
        JSONArray paramArray = new JSONArray();
        paramArray.put("be");
        paramArray.put(TYSDK.API.getUserID());
        paramArray.put(String.valueOf(accountType));
        ApiClient.API.enqueueEncryptedPost(
                "https://app.gameapi.example",
                new ApiTask(paramArray) {
                    @Override
                    public JSONObject parse(JSONArray result) {
                        JSONObject noticeObject = new JSONObject();
                        try {
                            noticeObject.put("msg", result.optString(1));
                            noticeObject.put("title", result.optString(2));
                            noticeObject.put("type", result.optString(3));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return noticeObject;
                    }

                    @Override
                    public void onSuccess(Object data) {
                        handleNotice((JSONObject) data);
                    }


                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onFailure(String result) {
                    }

                    @Override
                    public void onError(JSONArray result) {
                    }

                    public void handleNotice(JSONObject result) {
                        showDialog(activity, result);
                    }
                }, paramArray);
    }

    /**
     * Falls back to the attached activity when none is given and does nothing when both are null.
     * Type 1 offers exit or real-name verification, 2 offers exit or the profile screen, 3 is
     * information only, 4 and 5 open an http URL with tags 36 and 40, and 6 is a toast. Other
     * types do nothing. A missing or non-numeric type throws and is caught.
     */
    public void showDialog(Activity targetActivity, JSONObject message) {
        try {
            if (targetActivity == null) {
                targetActivity = this.activity;
            }
            if (targetActivity == null) {
                return;
            }
            int type = message.getInt("type");
            if (type == 1) {
                ConfirmDialogData dialogData = new ConfirmDialogData(
                        message.optString("title"),
                        message.optString("msg"),
                        "退出游戏", "实名认证");
                ConfirmDialog dialog = new ConfirmDialog(targetActivity, dialogData,
                        new ConfirmDialog.Listener() {
                            @Override
                            public void onLeftClick(View view) {
                                if (callback != null) {
                                    callback.onExit(0);
                                }
                            }

                            @Override
                            public void onRightClick(View view) {
                                // The real-name screen opens on the attached activity, not on
                                // targetActivity, and "1" is passed as its data.
                                startSdkActivity(activity, 35, "1");
                            }
                        });
                dialog.show();
            } else if (type == 2) {
                ConfirmDialogData dialogData = new ConfirmDialogData(
                        message.optString("title"),
                        message.optString("msg"),
                        "退出游戏", "联系客服");
                // Only type 2 is non-cancelable, so the user must pick exit or contact.
                dialogData.setCancelable(false);
                ConfirmDialog dialog = new ConfirmDialog(targetActivity, dialogData,
                        new ConfirmDialog.Listener() {
                            @Override
                            public void onLeftClick(View view) {
                                if (callback != null) {
                                    callback.onExit(0);
                                }
                            }

                            @Override
                            public void onRightClick(View view) {
                                openProfile();
                            }
                        });
                dialog.show();
            } else if (type == 3) {
                ConfirmDialogData dialogData = new ConfirmDialogData(
                        message.optString("title"),
                        message.optString("msg"),
                        "我知道了", null);
                ConfirmDialog dialog = new ConfirmDialog(targetActivity, dialogData,
                        new ConfirmDialog.Listener() {
                            @Override
                            public void onLeftClick(View view) {
                            }

                            @Override
                            public void onRightClick(View view) {
                            }
                        });
                dialog.show();
            } else if (type == 4) {
                String url = message.optString("msg");
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    // URLs that are empty or do not start with "http" are dropped without any
                    // message.
                    startSdkActivity(targetActivity, 36, url);
                }
            } else if (type == 5) {
                String url = message.optString("msg");
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    startSdkActivity(targetActivity, 40, url);
                }
            } else if (type == 6) {
                showToast(message.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the account center's result code through to onExit unchanged.
     */
    private void notifyCallback(int code) {
        if (callback != null) {
            callback.onExit(code);
        }
    }

    /**
     * Returning to the host means any SDK screen has closed, so the login guard is released. A
     * pending order is checked again after a delay.
     */
    public void onResume(Activity activity) {
        Logger.log("********onResume*********");
        loginPageShowing = false;
        updateBadge();
        queryOrderDelayed();
    }

    /**
     * Collapses an expanded menu so it is not left open while the host is in the background.
     */
    public void onPause(Activity activity) {
        Logger.log("*******onPause**********");
        if (floatMenu != null) {
            floatMenu.collapse();
        }
    }

    /**
     * Removes the menu and unbinds the socket for this activity. The singleton keeps the attached
     * activity and callback.
     */
    public void onDestroy(Activity activity) {
        removeFloatMenu();
        unbindSocketService(activity);
    }

    /**
     * Same request as queryOrder, but it waits 3000 ms and reports through onPayResult. The flag
     * is set before the wait, so a queryOrder made during it returns at once. The order id is read
     * now, not when the delay ends. new Handler() uses the calling thread's looper, which here is
     * the thread that called onResume.
     */
    private void queryOrderDelayed() {
        final String orderId = NetworkCache.getOrderId();
        if (orderQueryRunning || TextUtils.isEmpty(orderId)) {
            return;
        }
        orderQueryRunning = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = new JSONObject();
                try {
                    json.put("order_id", orderId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String uid = TYSDK.API.getUserID();
                if (TextUtils.isEmpty(uid)) {
                    // Without a user id the flag is released and the order id is kept, so a later
                    // resume or login can try again.
                    orderQueryRunning = false;
                } else {
                    JSONArray paramArray = new JSONArray();
                    // Action "cc" with the order id and user id. The same array is also given to
                    // the ApiTask constructor.
                    paramArray.put("cc");
                    paramArray.put(orderId);
                    paramArray.put(uid);

                    ApiClient.API.enqueueEncryptedPost(
                            "https://app.gameapi.example",
                            new ApiTask(paramArray) {
                                @Override
                                public JSONArray parse(JSONArray result) {
                                    return result;
                                }

                                @Override
                                public void onSuccess(Object data) {
                                    handleResult((JSONArray) data);
                                }

                                public void handleResult(JSONArray array) {
                                    try {
                                        // Index 2 of the reply holds [status, amount]. Only status
                                        // "1" reports a payment, with total_fee set to the amount
                                        // divided by 100 using integer division. The id is cleared
                                        // after any successful reply, paid or not, and also when
                                        // index 2 is missing and getJSONArray throws.
                                        JSONArray status = array.getJSONArray(2);
                                        if (status.optString(0).equals("1")) {
                                            json.put("total_fee", status.optInt(1) / 100);
                                            onPayResult(0, json);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    NetworkCache.saveOrderId("");
                                }

                                @Override
                                public void onError(JSONArray result) {
                                    // An error reply also clears the id. onFailure leaves it, so
                                    // a later resume or login queries the same order again.
                                    NetworkCache.saveOrderId("");
                                }

                                @Override
                                public void onFailure(String result) {
                                }

                                @Override
                                public void onFinish() {
                                    // Clearing the guard here lets the next resume or login start
                                    // another query.
                                    orderQueryRunning = false;
                                }
                            }, paramArray
                    );
                }
            }
        }, 3000);
    }


    /**
     * Runs right away, without the delay, and is called at the end of onLoginResult. A paid order
     * is reported through onRepairPayResult, which keeps it apart from the resume path's
     * onPayResult.
     */
    public void queryOrder() {
        final String orderId = NetworkCache.getOrderId();
        if (TextUtils.isEmpty(orderId) || orderQueryRunning) {
            return;
        }
        orderQueryRunning = true;


        final JSONObject json = new JSONObject();
        try {
            json.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String uid = TYSDK.API.getUserID();
        // With no user id the order id stays cached for a later attempt, and the guard is released
        // because no request is made.
        if (TextUtils.isEmpty(uid)) {
            orderQueryRunning = false;
        } else {
            JSONArray paramArray = new JSONArray();
            paramArray.put("cc");
            paramArray.put(orderId);
            paramArray.put(uid);

            ApiClient.API.enqueueEncryptedPost(
                    "https://app.gameapi.example",
                    new ApiTask(paramArray) {
                        @Override
                        public JSONArray parse(JSONArray result) {
                            return result;
                        }

                        @Override
                        public void onSuccess(Object data) {
                            handleResult((JSONArray) data);
                        }

                        public void handleResult(JSONArray array) {
                            try {
                                JSONArray status = array.getJSONArray(2);
                                if (status.optString(0).equals("1")) {
                                    // Same integer division as in queryOrderDelayed: 1999 becomes
                                    // 19. This path reports through onRepairPayResult, while the delayed
                                    // path reports through onPayResult.
                                    json.put("total_fee", status.optInt(1) / 100);
                                    if (callback != null) {
                                        callback.onRepairPayResult(0, json);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            NetworkCache.saveOrderId("");
                        }

                        @Override
                        public void onError(JSONArray result) {
                            // An error reply drops the order id, so it will not be queried again.
                            // onFailure keeps it.
                            NetworkCache.saveOrderId("");
                        }

                        @Override
                        public void onFailure(String result) {
                        }

                        @Override
                        public void onFinish() {
                            // Releases the guard shared with queryOrderDelayed.
                            orderQueryRunning = false;
                        }
                    }, paramArray
            );
        }
    }

    /**
     * Tag 39 passes the status string as data. If that screen returns result 30 with data 30,
     * onActivityResult switches account.
     */
    private void openPhoneVerify(String type) {
        if (activity == null) {
            return;
        }
        startSdkActivity(activity, 39, type);
    }

    /**
     * 打开 GZYXActivity
     *
     * @param tag  ActivityResult
     * @param data intent 携带的数据
     */
    private void startSdkActivity(Activity targetActivity, int tag, String data) {
        // The tag is both the fragment selector extra and the request code, so onActivityResult
        // can match results to their screen. The activity class is addressed by name inside the
        // host package, and data may be null. FLAG_ACTIVITY_CLEAR_TOP finishes activities above an
        // existing instance of that activity in the task and brings it to the front.
        Intent intent = new Intent();
        intent.setClassName(targetActivity.getPackageName(), "com.melrolor.sdk.ui.GZYXActivity");
        intent.putExtra("SHOW_TAG_FRAGMENT", tag);
        intent.putExtra("ACTIVITY_SEND_DATA", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetActivity.startActivityForResult(intent, tag);
    }

    /**
     * Tag 37 opens the profile screen, which the type 2 dialog uses as its contact option.
     */
    public void openProfile() {
        if (activity == null) {
            return;
        }
        startSdkActivity(activity, 37, null);
    }

    /**
     * Builds a dialog from a socket message. Title and message are required, and button labels
     * default to empty. The left button exits the process when its label contains 退出, or opens
     * real-name verification with "1" when it contains 实名. The right button also exits, but only
     * when the left label contains 退出; its own label is never checked.
     */
    private void showConfirmDialog(JSONObject data) {
        try {
            if (activity == null) {
                return;
            }
            final String leftButton = data.optString("leftButton");
            String rightButton = data.optString("rightButton");
            ConfirmDialogData dialogData = new ConfirmDialogData(
                    data.getString("title"), data.getString("message"),
                    leftButton, rightButton);
            ConfirmDialog dialog = new ConfirmDialog(activity, dialogData,
                    new ConfirmDialog.Listener() {
                        @Override
                        public void onLeftClick(View view) {
                            if (leftButton.contains("退出")) {
                                // The activity is finished before System.exit(0) ends the whole
                                // process.
                                activity.finish();
                                System.exit(0);
                            } else if (leftButton.contains("实名")) {
                                startSdkActivity(activity, 35, "1");
                            }
                        }

                        @Override
                        public void onRightClick(View view) {
                            if (leftButton.contains("退出")) {
                                activity.finish();
                                System.exit(0);
                            }
                        }
                    });
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a custom toast view from the gz_view_toast layout. The message is read as HTML, with
     * FROM_HTML_MODE_LEGACY from API 24 and the older one-argument fromHtml before it. The toast
     * shows at the top center for the short duration. Without an attached activity nothing is
     * shown.
     */
    public void showToast(String message) {
        if (activity == null) {
            return;
        }
        Toast toast = new Toast(activity.getApplicationContext());
        View view = View.inflate(activity, CacheKeys.getLayoutId(activity, "gz_view_toast"), null);
        TextView toastText = view.findViewById(CacheKeys.getViewId(this.activity, "gz_toast_txt"));
        toast.setView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            toastText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            toastText.setText(Html.fromHtml(message));
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Opens tag 33 with the serialized params and prefers the given activity over the attached
     * one. params must be non-null because toString is called on it. The login guard is set before
     * either launch.
     */
    public void openLoginPage(Activity activity, JSONObject params) {
        loginPageShowing = true;
        if (activity == null) {
            if (this.activity != null) {
                startSdkActivity(this.activity, 33, params.toString());
            }
        } else {
            startSdkActivity(activity, 33, params.toString());
        }
    }

    /**
     * Uses the window's decor view as the overlay parent, so added views sit above the activity
     * content. If the decor view is null, it falls back to the content frame. It returns null when
     * there is no activity or window.
     */
    private FrameLayout getRootLayout(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        if (root == null) {
            return activity.findViewById(android.R.id.content);
        }
        return root;
    }

    /**
     * Adds a 64dp orange bar to the window root, holding the text and a 66x33dp switch button
     * wired to the listener. The bar slides in over 300 ms and slides out after a delay, and its
     * view is removed when the slide-out ends.
     */
    public void showTopBanner(Activity activity, String text, View.OnClickListener listener) {
        final int height = DensityUtils.dpToPx(activity.getResources(), 64);
        LinearLayout container = new LinearLayout(activity);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.parseColor("#ff7700"));

        TextView textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.parseColor("#ededed"));
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        container.addView(textView);

        TextView switchButton = new TextView(activity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(activity.getResources(), 66),
                DensityUtils.dpToPx(activity.getResources(), 33));
        buttonParams.leftMargin = DensityUtils.dpToPx(activity.getResources(), 6);
        switchButton.setLayoutParams(buttonParams);
        switchButton.setTextColor(Color.parseColor("#ff0000"));
        switchButton.setGravity(Gravity.CENTER);
        switchButton.setText("切换账号");
        switchButton.setOnClickListener(listener);
        container.addView(switchButton);

        final FrameLayout root = getRootLayout(activity);

        final FrameLayout frameLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // 横屏处理
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // In landscape the bar is narrowed to a centered strip as wide as the screen height.
        // Example: 2340x1080 gives margins of (2340-1080)/2 = 630 on each side, leaving 2340-1260
        // = 1080 px.
        if (dm.widthPixels > dm.heightPixels) {
            int pad = ((dm.widthPixels - dm.heightPixels) / 2);
            layoutParams.setMargins(pad, 0, pad, 0);
        }
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.addView(container);
        root.addView(frameLayout);

        // 进入动画
        final TranslateAnimation startAnimation = new TranslateAnimation(0, 0, -(height), 0);
        startAnimation.setDuration(300);
        // setFillAfter keeps the bar at its final position after the slide-in ends.
        startAnimation.setFillAfter(true);
        frameLayout.startAnimation(startAnimation);

        // 消失动画
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 3000 ms delay counts from when the bar was added, so it rests in place for
                // about 2700 ms after the 300 ms slide-in.
                final TranslateAnimation endAnimation = new TranslateAnimation(0, 0, 0, -(height));
                endAnimation.setDuration(300);
                endAnimation.setFillAfter(true);
                endAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the end of the slide-out, so the bar does not vanish
                        // mid-animation. The children are cleared before the frame is detached
                        // from the root.
                        frameLayout.removeAllViews();
                        root.removeView(frameLayout);
                    }
                });
                frameLayout.startAnimation(endAnimation);
            }
        }, 3000);
    }

    /**
     * Shows nothing when the activity is finishing and creates nothing while a dialog already
     * exists. Because the dismiss listener nulls the field, nested showLoading calls share one
     * dialog.
     */
    public void showLoading() {
        if (CacheKeys.isFinishing(activity)) {
            Logger.log("showLoading isFinishing == true");
            return;
        }
        if (loadingDialog != null) {
            return;
        }
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingDialog = null;
            }
        });
        loadingDialog.show();
    }

    /**
     * The field is cleared by the dismiss listener set in showLoading, not here.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
