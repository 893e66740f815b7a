/*
 * Concrete SDK that drives login and an online-time reporter. initSdk stores the activity and game
 * callback, then initialises the channel with this object as its SdkCallback, whose methods below
 * forward results to that callback, ReportManager and the channel. onReady requests permissions
 * once, which then fetches the dynamic server config and shows the channel login, retrying through
 * a blocking dialog when the network fails. A login success or real-name result starts a 12-hour
 * timer that reports foreground minutes to the server until a notice, an empty user id, a switch
 * of account or onStart stops it.
 */
package com.melrolor.group.lifecycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.Callback2;
import com.melrolor.group.callback.ForegroundChecker;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.ServerApi;
import com.melrolor.group.report.ReportManager;
import com.melrolor.group.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSdk extends AbstractSdk implements SdkCallback {

    /**
     * Guard that lets requestPermissions or checkPermissions run only once until onReady resets it
     * to false.
     */
    protected boolean permissionsRequested;
    /**
     * Set in initSdk; every result method dereferences it, so initSdk must run first.
     */
    private TYCallback callback;
    /**
     * The activity from initSdk, used to switch account after a failed third-party login.
     */
    private Activity currentActivity;
    /**
     * Non-null only while a timer runs; startRealNameTimer treats non-null as already running.
     */
    private CountDownTimer timer;
    /**
     * Static, so it is shared by every instance; counts foreground minutes not yet reported.
     */
    private static int tickCount = 0;

    @Override
    public void initSdk(final Activity activity, TYCallback callback) {
        this.currentActivity = activity;
        this.callback = callback;
        // The activity is attached to AppHolder before its channel is initialised with this object
        // as callback target.
        AppHolder.getInstance.attach(activity);
        AppHolder.getInstance.getChannel().init(activity, this);
    }

    @Override
    public void onReady(final Activity activity) {
        // Cleared first so the following requestPermissions call is not skipped.
        permissionsRequested = false;
        onLoginReturn(activity);
    }

    // Loads the server config, then handles the given object as a channel login result
    @Override
    public void onPreLogin(final Activity activity, final JSONObject object) {
        AppHolder.getInstance.getChannel().showLoading();
        ServerApi.fetchDynamicConfig(new Callback2<JSONArray>() {


            @Override
            public void onSuccess(JSONArray array) {
                // Loading is left showing here: onLoginResult with code 1 takes the server branch,
                // which shows it again and hides it on the reply.
                ServerApi.reportInstall(activity.getApplicationContext());
                onLoginResult(1, object);
            }

            @Override
            public void onError(int retCode, String result) {
                AppHolder.getInstance.getChannel().hideLoading();
                // Retrying goes to retryLogin, which shows the channel login rather than replaying
                // this object.
                showNetworkErrorDialog(activity, new Callback2() {
                    @Override
                    public void onSuccess(Object object) {
                        retryLogin(activity);
                    }

                    @Override
                    public void onError(int retCode, String result) {

                    }
                });
            }
        });
    }

    /**
     * Each failure opens a new dialog whose button calls this method again, so retries have no
     * limit and end only on success, which shows the channel login.
     */
    private void retryLogin(final Activity activity) {
        AppHolder.getInstance.getChannel().showLoading();
        ServerApi.fetchDynamicConfig(new Callback2<JSONArray>() {


            @Override
            public void onSuccess(JSONArray object) {
                AppHolder.getInstance.getChannel().hideLoading();
                ServerApi.reportInstall(activity.getApplicationContext());
                AppHolder.getInstance.getChannel().showLogin(activity);
            }

            @Override
            public void onError(int retCode, String result) {
                AppHolder.getInstance.getChannel().hideLoading();
                showNetworkErrorDialog(activity, new Callback2() {
                    @Override
                    public void onSuccess(Object object) {
                        retryLogin(activity);
                    }

                    @Override
                    public void onError(int retCode, String result) {

                    }
                });
            }
        });
    }

    protected void showNetworkErrorDialog(final Activity activity, final Callback2 callback2) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through its button, which calls
        // callback2.onSuccess(null); onError is never called from here.
        builder.setCancelable(false);
        builder.setTitle("网络连接异常");
        builder.setMessage("请确认当前网络连接正常后再点击重试按钮，如有疑问，请联系客服");
        builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback2.onSuccess(null);
            }
        });
        builder.create().show();
    }

    @Override
    public void login(Activity activity, JSONObject params) {
        // Hands the params to the channel's pay method.
        AppHolder.getInstance.getChannel().pay(activity, params);
    }

    @Override
    public void showToolbar(Activity activity) {
        AppHolder.getInstance.getChannel().switchAccount(activity);
    }

    @Override
    public void showPlatformView(Activity activity) {
        AppHolder.getInstance.getChannel().exitGame(activity);
    }

    protected boolean onLoginReturn(final Activity activity) {
        // Uses the stored permission list, or the two defaults when none is stored; always returns
        // true.
        requestPermissions(activity, getResultPermissions());
        return true;
    }

    @Override
    public void requestPermissions(final Activity activity, final String [] permissions) {
        // After the first call, base reporting runs and retryLogin fetches config and shows login;
        // later calls return at once until onReady clears the flag.
        if (permissionsRequested) {
            return;
        }
        permissionsRequested = true;
        super.requestPermissions(activity, permissions);
        retryLogin(activity);
    }

    @Override
    public void checkPermissions(final Activity activity, final String [] permissions) {
        if (permissionsRequested) {
            return;
        }
        permissionsRequested = true;
        super.checkPermissions(activity, permissions);
        retryLogin(activity);
    }


    @Override
    public void onLoginResult(final int resultCode, final JSONObject userInfo) {
        // Code 0 treats userInfo as final; any other code sends it to loginThirdParty and reports
        // the server reply as success with code 0.
        if (resultCode == 0) {
            onLoginSuccess(0, userInfo);
        } else {
            AppHolder.getInstance.getChannel().showLoading();
            ServerApi.loginThirdParty(userInfo, new Callback2<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                    AppHolder.getInstance.getChannel().hideLoading();
                    onLoginSuccess(0, object);

                }

                @Override
                public void onError(int retCode, String result) {
                    AppHolder.getInstance.getChannel().hideLoading();
                    // On failure the error text is stored and the channel switches account (back to
                    // its login) on the activity given to initSdk; login success is never signalled.
                    AppHolder.getInstance.setErrorMessage(result);
                    AppHolder.getInstance.getChannel().switchAccount(currentActivity);
                }
            });
        }
    }

    private void onLoginSuccess(final int resultCode, final JSONObject object) {
        Logger.log("----登录成功----" + object.toString());
        // The user JSON is cached before the game, reporting and channel are told; the timer start
        // is skipped if one already runs.
        PreferenceCache.CACHE.putMemoryValue("user_info", object.toString());
        callback.loginNotify(resultCode, object);
        ReportManager.getInstance.onLoginSuccess(resultCode, object);
        AppHolder.getInstance.getChannel().onResult(resultCode, object);
        startRealNameTimer();
    }

    @Override
    public void onSwitchAccount(final int resultCode) {
        // Both cached user entries and the default account are cleared before the game is
        // notified; the timer is stopped and the count reset.
        PreferenceCache.CACHE.removeMemoryValue("account_userinfo");
        PreferenceCache.CACHE.removeMemoryValue("user_info");
        PreferenceCache.CACHE.removeDefaultAccount();
        callback.switchAccountNotify(resultCode);
        stopTimer();
    }

    @Override
    public void onPayResult(final int resultCode, final JSONObject object) {
        Logger.log("----支付成功上报广告支付----" + resultCode + "|" + object.toString());
        callback.payNotify(resultCode, object);
        ReportManager.getInstance.reportPay(resultCode, object);
    }

    @Override
    public void onRepairPayResult(int resultCode, JSONObject object) {
        Logger.log("----补单上报广告支付----" + resultCode + "|" + object.toString());
        ReportManager.getInstance.reportPay(resultCode, object);
    }

    @Override
    public void onExit(final int resultCode) {
        // Reporting hears of the exit before the game callback does.
        ReportManager.getInstance.onExit(resultCode);
        callback.exitGame(resultCode);
    }

    @Override
    public void onRealNameResult(int resultCode, JSONObject jsonObject) {
        callback.realNameNotify(resultCode, jsonObject);
        // If a timer already runs it keeps going; no second timer is created.
        startRealNameTimer();
    }

    @Override
    public void onStop(Activity activity) {
        // Flushes a partial batch (one or two minutes) so it is not lost; the timer itself keeps
        // running.
        if (tickCount > 0) {
            reportOnlineTime(tickCount);
            tickCount = 0;
        }
        super.onStop(activity);
    }

    @Override
    public void onStart(Activity activity) {
        // Cancels the timer and clears the count; it starts again only after a later login success
        // or real-name result.
        stopTimer();
        super.onStart(activity);
    }

    // Runs for 12 hours, ticking every minute: the first tick reports at once,
    // later ticks in the foreground are reported in batches of three
    private void startRealNameTimer() {
        if (timer != null) {
            return;
        }
        // 43200000 ms is 12 hours and 60000 ms one minute, giving up to 720 ticks.
        timer = new CountDownTimer(43200000L, 60000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The first tick arrives with about 43200000 left, and 43200000 + 60000 exceeds
                // the total, so 0 is reported; at the second tick about 43140000 remains, the sum
                // is no longer greater, and the foreground branch runs.
                if (43200000L < millisUntilFinished + 60000L) {
                    reportOnlineTime(0);
                } else if (ForegroundChecker.isForeground()) {
                    tickCount++;
                    // On the third counted foreground tick the count reaches 3, which is reported
                    // and reset; background ticks are never counted.
                    if (tickCount > 2) {
                        reportOnlineTime(tickCount);
                        tickCount = 0;
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The count is reset even when no timer was running.
        tickCount = 0;
    }

    private void reportOnlineTime(int minutes) {
        String userId = TYSDK.API.getUserID();
        // With no user id the timer is stopped and nothing is sent.
        if (TextUtils.isEmpty(userId)) {
            stopTimer();
            return;
        }
        ServerApi.fetchNotice(userId, String.valueOf(minutes), new Callback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    final int type = object.getInt("type");
                    // Type 1 or 2 stops the timer; a reply without "type" is caught and only
                    // logged.
                    if (type == 1 || type == 2) {
                        stopTimer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every successful reply, whatever its type, goes to the channel's onExtraEvent
                // with a null activity.
                onExtraEvent(null, object);
            }

            @Override
            public void onError(int retCode, String result) {
                // Any request failure ends reporting until the timer is started again.
                stopTimer();
            }
        });
    }
}
