/*
 * Hosts the SDK's screens as fragments and reports each outcome back to the caller that started
 * it. onCreate reads the integer extra SHOW_TAG_FRAGMENT to choose the first screen or action,
 * with the payload in ACTIVITY_SEND_DATA. Fragments then drive the activity through the
 * ActivityActions callbacks: swapping screens, showing a loading dialog or toast, and finishing
 * with a result code (30, 31, 32, 34, 35 or 41) and data written into the launch intent. Every
 * fragment it adds or replaces goes into one shared set, and that set decides when closing a
 * screen should end the whole activity.
 */
package com.melrolor.sdk.api.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ServerApi;
import com.melrolor.group.util.AppUtils;
import com.melrolor.sdk.api.network.NetworkApi;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.ActivityActions;
import com.melrolor.sdk.api.ui.fragment.AgreementFragment;
import com.melrolor.sdk.api.ui.fragment.BindFragment;
import com.melrolor.sdk.api.ui.fragment.BrowserFragment;
import com.melrolor.sdk.api.ui.fragment.ContentFragmentFactory;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.HelpFragment;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.OrderFragment;
import com.melrolor.sdk.api.ui.fragment.PaymentFragment;
import com.melrolor.sdk.api.ui.fragment.QrLoginFragment;
import com.melrolor.sdk.api.ui.fragment.RecordFragment;
import com.melrolor.sdk.api.ui.fragment.RegisterFragment;
import com.melrolor.sdk.api.ui.fragment.ResetPasswordFragment;
import com.melrolor.sdk.api.ui.fragment.SettingsFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.SwitchAccountFragment;
import com.melrolor.sdk.api.ui.fragment.VerifyFragment;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.ConfirmDialogData;
import com.melrolor.sdk.api.ui.view.LoadingDialog;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.group.util.Logger;
import com.melrolor.sdk.api.image.cache.ImageLoader;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements ActivityActions {
    /**
     * Fragments cached in fields are created on their first show call and reused later. Most are
     * never reset, so the arguments from the first call stay in effect; feedback, share, browser
     * and bind are set back to null when they are dismissed.
     */
    private MainFragment mainFragment;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    private ResetPasswordFragment resetPasswordFragment;
    private BindFragment bindFragment;
    private QrLoginFragment qrLoginFragment;
    private SettingsFragment settingsFragment;
    private BrowserFragment browserFragment;
    private OrderFragment orderFragment;
    private HelpFragment helpFragment;
    private ShareFragment shareFragment;

    private AgreementFragment agreementFragment;
    private FeedbackFragment feedbackFragment;

    /**
     * Holds every fragment added or replaced through this activity. replaceFragment never takes
     * the displaced fragment out, so entries may no longer be attached; callers check isAdded
     * before acting on one.
     */
    private HashSet<Fragment> fragments = new HashSet<>();

    private LoadingDialog loadingDialog;
    /**
     * Guards against a second LoadingDialog while one is up; only the dialog's dismiss listener
     * sets it back to false.
     */
    private boolean loadingShowing;
    /**
     * Set by openExternalApp so that coming back from the external app closes this activity in
     * onResume.
     */
    private boolean finishOnResume;
    /**
     * Whole units of the payment amount: total_fee divided by 100 with integer division, so 650
     * becomes 6 and 99 becomes 0.
     */
    protected int totalFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hide title bar
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The layout, like every view, string and anim id below, is looked up by its resource name
        // through CacheKeys rather than through generated R constants.
        setContentView(CacheKeys.getLayoutId(this, "gz_activity_gzyx_main"));

        Intent intent = getIntent();
        // A missing intent leaves nothing to show, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra reads as 0. Any value of 0 or below means the launch was not a screen
        // request, so only the intent's data URI (if any) is forwarded before finishing.
        int pos = intent.getIntExtra("SHOW_TAG_FRAGMENT", 0);
        Logger.log("---------activity----------show------"+pos);
        if (pos <= 0) {
            sendWebLoadBroadcast(intent);
            finish();
            return;
        }

        // Each positive code picks one entry screen or action; an unknown code such as 38 falls to
        // default and finishes immediately.
        switch (pos){
            case 30://登录主页
                // The disk image cache is opened before the main screen loads; onDestroy closes it
                // again.
                ImageLoader.DISK.initCache(getApplicationContext());
                showMainFragment();
                break;
            case 31://自动登录
                loginWithCache();
                break;
            case 32://支付
                try{
                   // A payload that is not valid JSON lands in the catch, which shows the raw
                   // payload in a toast and leaves the activity open with no fragment.
                   JSONObject json = new JSONObject(intent.getStringExtra("ACTIVITY_SEND_DATA"));
                   startPayment(json);
                }catch(JSONException e){
                    e.printStackTrace();
                    showToast("支付参数有误"+intent.getStringExtra("ACTIVITY_SEND_DATA"));
                }
                break;
            case 36:
                //开启分享
                showShareFragment("", intent.getStringExtra("ACTIVITY_SEND_DATA"), false, false);
                break;
            case 40://开启分享
                showShareFragment("", intent.getStringExtra("ACTIVITY_SEND_DATA"), true, true);
                break;
            case 33:
                showBindFragment(intent.getStringExtra("ACTIVITY_SEND_DATA"));
                break;
            case 34:
                showQrLoginFragment();
                break;
            case 35: //订单
                showOrderFragment(intent.getStringExtra("ACTIVITY_SEND_DATA"), true);
                break;
            case 39: //浏览器
                showBrowserFragment(intent.getStringExtra("ACTIVITY_SEND_DATA"));
                break;
            case 37:
                showAgreementFragment();
                break;
            case 313:
                // The payload is used as the dialog's message text.
                showDownloadDialog(intent.getStringExtra("ACTIVITY_SEND_DATA"));
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reaching the running activity is not re-routed by SHOW_TAG_FRAGMENT; only
        // its data URI is forwarded.
        super.onNewIntent(intent);
        sendWebLoadBroadcast(intent);
    }

    /**
     * 发送至全局BroadcastReceiver，web view load url
     */
    private void sendWebLoadBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        Intent i = new Intent();
        i.putExtra("WEB_LOAD_URL", data.toString());
        i.setAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
        sendBroadcast(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share fragment receives activity results, and only while it is attached;
        // results arrive while no other fragment can see them.
        if (shareFragment != null && shareFragment.isAdded()) {
            shareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with openExternalApp: once the user returns from the other app, the activity
        // closes when the flag is set.
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never pops a fragment here. It finishes only when no tracked fragment is attached
        // and is ignored otherwise, so screens must close themselves through closeFragment or
        // onFragmentClosed.
        if (!hasAddedFragment()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every tracked fragment is removed and the set cleared before the activity finishes. This
        // goes through removeFragments, not removeFragment, so finish is not re-entered when the
        // set empties.
        removeFragments(true);
        super.finish();
        // Sets the slide animation for the closing transition, which must come right after
        // super.finish.
        overridePendingTransition(CacheKeys.getAnimId(this, "gz_push_right_in"), CacheKeys.getAnimId(this, "gz_push_right_out"));
    }

    @Override
    protected void onDestroy() {
        // Closes the disk cache opened in onCreate or showDownloadDialog. The loading dialog is
        // dismissed before the window goes away.
        ImageLoader.DISK.close();
        dismissLoadingView();
        super.onDestroy();
    }

    /**
     * Stacks f on top of whatever the named container already holds. The isAdded check stops a
     * second add of a fragment that is already attached, and commitAllowingStateLoss lets the
     * change run even after state has been saved.
     */
    protected void addFragment(Fragment f, String id) {
        if (!f.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(
                    CacheKeys.getViewId(this, id), f)
                    .commitAllowingStateLoss();
            fragments.add(f);
        }
    }

    /**
     * Unlike addFragment, this swaps out whatever the container held and has no isAdded check; the
     * displaced fragment stays in the set but is no longer attached.
     */
    protected void replaceFragment(Fragment f, String id) {
        getSupportFragmentManager().beginTransaction().replace(
                CacheKeys.getViewId(this, id), f)
                .commitAllowingStateLoss();
        fragments.add(f);
    }

    /**
     * The fragment leaves the set even when it was never attached, and emptying the set finishes
     * the activity. For example, if only the feedback screen is tracked, dismissing it closes
     * everything.
     */
    private void removeFragment(Fragment f) {
        if (f != null && f.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(f)
                    .commitAllowingStateLoss();
        }
        fragments.remove(f);
        if(fragments.size()<=0){
            finish();
        }
    }

    private boolean isPersistentFragment(Fragment f) {
        // androidx Fragment.equals is identity, so this matches only the exact cached instances. A
        // null field never matches because f is not null.
        if (f.equals(mainFragment)) {
            return true;
        } else if (f.equals(loginFragment)) {
            return true;
        } else if (f.equals(registerFragment)) {
            return true;
        } else if (f.equals(resetPasswordFragment)) {
            return true;
        } else if (f.equals(bindFragment)) {
            return true;
        } else if (f.equals(qrLoginFragment)) {
            return true;
        }
        return false;
    }

    /**
     * With forceRemove, every tracked fragment is detached and the set emptied. Without it, only
     * non-persistent fragments go; they are gathered into temp and removed after the loop, because
     * removing from the HashSet while iterating it would throw ConcurrentModificationException.
     */
    private void removeFragments(boolean forceRemove) {
        if (forceRemove) {
            for (Fragment f : fragments) {
                if (f != null && f.isAdded()) {
                    getSupportFragmentManager().beginTransaction().remove(f)
                            .commitAllowingStateLoss();
                }
            }
            fragments.clear();
        } else {
            ArrayList<Fragment> temp = new ArrayList<>();
            for (Fragment f : fragments) {
                if (f != null && !isPersistentFragment(f)) {
                    temp.add(f);
                    if (f.isAdded()) {
                        getSupportFragmentManager().beginTransaction().remove(f)
                                .commitAllowingStateLoss();
                    }
                }
            }
            for (Fragment f : temp) {
                fragments.remove(f);
            }
        }
    }

    private boolean hasAddedFragment() {
        // True as soon as any tracked fragment is still attached; stale entries left by
        // replaceFragment are skipped.
        for (Fragment f : fragments) {
            if (f != null && f.isAdded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The main screen lives in its own container, separate from the login and show containers.
     * After it is placed, an account-info request refreshes its menu.
     */
    private void showMainFragment() {
        if (mainFragment == null) {
            mainFragment = MainFragment.newInstance();
        }
        replaceFragment(mainFragment, "gz_gzyx_main_fl_main");
        sendMainRequest();
    }

    @Override
    public void sendMainRequest() {
        // Does nothing until the main fragment exists; it is also called after bind or unbind to
        // refresh the menu.
        if (mainFragment == null) return;
        NetworkApi.fetchAccountInfo(new MainFragment.MenuRefreshListener(mainFragment));
    }

    private void showAccountFragment() {
        // A new AccountFragment is made on every call, as are the switch, record, verify and
        // payment screens, and it replaces the current content of the show container.
        replaceFragment(AccountFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    private void showSwitchFragment() {
        replaceFragment(SwitchAccountFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showOrderFragment(String type, boolean fromGame) {
        // Created once: later calls with another type or fromGame still show the first instance
        // with its original arguments.
        if (orderFragment == null) {
            orderFragment = OrderFragment.newInstance(type, fromGame);
        }
        replaceFragment(orderFragment, "gz_gzyx_main_fl_show");
    }

    // 消费记录
    private void showRecordFragment() {
        addFragment(RecordFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showBrowserFragment(String type) {
        // As with the order screen, the first call's type sticks until closeBindPages resets the
        // field.
        if (browserFragment == null) {
            browserFragment = BrowserFragment.newInstance(type);
        }
        addFragment(browserFragment, "gz_gzyx_main_fl_show");
    }

    private void showHelpFragment() {
        if (helpFragment == null) {
            helpFragment = HelpFragment.newInstance();
        }
        addFragment(helpFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showAgreementFragment() {
        if (agreementFragment == null) {
            agreementFragment = AgreementFragment.newInstance();
        }
        addFragment(agreementFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showFeedbackFragment() {
        if (feedbackFragment == null) {
            feedbackFragment = FeedbackFragment.newInstance();
        }
        addFragment(feedbackFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void dismissFeedbackFragment() {
        if(feedbackFragment == null) return;
        // The field is cleared after removal so that the next showFeedbackFragment builds a fresh
        // instance.
        removeFragment(feedbackFragment);
        this.feedbackFragment = null;
    }

    private void showVerifyFragment() {
        replaceFragment(VerifyFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    private void showSettingsFragment() {
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();
        }
        replaceFragment(settingsFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showShareFragment(final String subtag, final String content, final boolean hasRed, final boolean popRed) {
        // Always a fresh instance. The field keeps the latest one so onActivityResult and
        // dismissShareFragment reach the screen that is showing.
        shareFragment = ShareFragment.newInstance(subtag, content, hasRed, popRed);
        addFragment(shareFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showPaymentFragment(String name, String content) {
        addFragment(PaymentFragment.newInstance(name, content), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showLogFragment(String width) {
        LogFragment logFragment = LogFragment.newInstance(width);
        // Added over android.R.id.content, the whole window content, rather than a layout
        // container. It is tracked in the set only, so closeFragment or finish removes it.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, logFragment).commitAllowingStateLoss();
        fragments.add(logFragment);
    }

    @Override
    public void dismissShareFragment() {
        // Does nothing when no share screen has been shown or it was already dismissed.
        if (shareFragment == null) return;
        removeFragment(shareFragment);
        shareFragment = null;
    }

    private void showBindFragment(String content) {
        if (bindFragment == null) {
            bindFragment = BindFragment.newInstance(content);
        }
        // Bind, QR login, login, register and reset-password all share the login container and use
        // replace, so only one of them shows at a time.
        replaceFragment(bindFragment, "gz_gzyx_main_fl_login");
    }

    private void showQrLoginFragment() {
        if (qrLoginFragment == null) {
            qrLoginFragment = QrLoginFragment.newInstance();
        }
        replaceFragment(qrLoginFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showLoginFragment() {
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance();
        }
        replaceFragment(loginFragment, "gz_gzyx_main_fl_login");
        Logger.log("*********调用示例sdk登录界面************");
    }

    @Override
    public void showRegisterFragment() {
        if (registerFragment == null) {
            registerFragment = RegisterFragment.newInstance();
        }
        replaceFragment(registerFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showResetPasswordFragment() {
        if (resetPasswordFragment == null) {
            resetPasswordFragment = ResetPasswordFragment.newInstance();
        }
        replaceFragment(resetPasswordFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showLoadingView() {
        // Nothing is shown while the activity is finishing, or when a dialog is already up, so
        // overlapping network calls share one dialog.
        if (CacheKeys.isFinishing(this)) {
            Logger.log("showLoadingView Activity == null");
            return;
        }
        if (loadingShowing) {
            return;
        }
        loadingShowing = true;
        loadingDialog = new LoadingDialog(this);
        // Any dismissal, whether from dismissLoadingView or from the dialog itself, resets both
        // fields so the next showLoadingView can open a new dialog.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                loadingShowing = false;
                loadingDialog = null;
            }
        });
        loadingDialog.show();
    }

    @Override
    public void dismissLoadingView() {
        // Does nothing when no dialog exists. The dismiss listener does the clean-up.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void closeFragment(Fragment f) {
        // This path can finish the activity when the set becomes empty.
        removeFragment(f);
    }

    @Override
    public void onFragmentClosed(Fragment f) {
        // Closing a login or main screen ends the whole activity. Closing any other screen removes
        // every non-persistent fragment: with main, help and agreement tracked, closing help also
        // removes agreement, leaves main, and the activity stays open.
        if (isPersistentFragment(f)) {
            finish();
        } else {
            removeFragments(false);
            if(fragments.size() <=0){
                finish();
            }
        }
    }

    @Override
    public void showToast(String msg) {
        // Uses a custom layout at the top centre instead of the platform toast view. The message
        // is parsed as HTML, so markup in msg is rendered; N and later use the two-argument
        // fromHtml with legacy mode.
        Toast toast = new Toast(getApplicationContext());
        View vi = View.inflate(this, CacheKeys.getLayoutId(this, "gz_view_toast"), null);
        TextView tv = vi.findViewById(CacheKeys.getViewId(this, "gz_toast_txt"));
        toast.setView(vi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(msg));
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        // The "paylog" message also finishes with a fixed payment result
        if (msg.equals("paylog")) {
            JSONObject object = new JSONObject();
            try {
                object.put("total_fee", 6);
                object.put("order_id", CacheKeys.generateOrderId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finishWithPayResult(0, object.toString());
        }
    }

    @Override
    public void setBadgeCount(int badgeCount) {
        // Ignored until the main screen exists.
        if (mainFragment != null) {
            mainFragment.setBadgeCount(badgeCount);
        }
    }

    @Override
    public void onMenuItemSelected(final MenuItem item) {
        // Types 0 to 6 each open one screen; any other type does nothing. Type 3 first fetches
        // share content from the server and opens the share screen only on success.
        int type = item.getType();
        if (type == 0) {
            showAccountFragment();
        } else if (type == 1) {
            showAgreementFragment();
        } else if (type == 2) {
            showSwitchFragment();
        } else if (type == 3) {
            // onStart and onFinish bracket the request with the shared loading dialog; a failure
            // shows the server message as a toast.
            NetworkApi.postWithCachedUser("https://app.vendor.example", "eb", new AccountListener() {
                @Override
                public void onStart() {
                    showLoadingView();
                }

                @Override
                public void onFinish() {
                    dismissLoadingView();
                }

                @Override
                public void onSuccess(String result) {
                    showShareFragment(item.getTag(), result, false, false);
                }

                @Override
                public void onFailure(int code, String message) {
                    showToast(message);
                }
            });
        } else if (type == 4) {
            showOrderFragment("0", false);
        } else if (type == 5) {
            showRecordFragment();
        } else if (type == 6) {
            showShareFragment(item.getTag(), item.getSubTag(), false, false);
        }
    }

    @Override
    public void showDownloadDialog(String data) {
        // Opens the disk image cache just as code 30 does, because this dialog can be the first
        // screen, started by code 313. The left button leads to the verify screen, the right one
        // only closes the dialog, and its label is null.
        ImageLoader.DISK.initCache(getApplicationContext());
        new ConfirmDialog(this, new ConfirmDialogData(getString(CacheKeys.getStringId(this, "gz_dialog_msg_title_wxts")), data, "下载其他游戏", null), new ConfirmDialog.Listener() {
            @Override
            public void onLeftClick(View view) {
                onDownloadClicked();
            }

            @Override
            public void onRightClick(View view) {
            }
        }).show();
    }

    @Override
    public void returnLoginData(JSONObject jsonObject) {
        // Each return method writes its payload into the launch intent, sets a fixed result code
        // (31 for login data here) and finishes, so the caller reads the outcome through the
        // result.
        Intent i = getIntent();
        i.putExtra("ACTIVITY_SEND_DATA", jsonObject.toString());
        setResult(31, i);
        finish();
    }

    @Override
    public void returnRealNameResult(String result) {
        Logger.log("实名验证通知**********"+result);
        Intent i = getIntent();
        i.putExtra("ACTIVITY_SEND_DATA", result);
        setResult(35, i);
        finish();
    }

    @Override
    public void returnSwitchAccount() {
        Logger.log("调用的切换账号**********");
        Intent i = getIntent();
        // Here, and in returnResultCode, the extra is an int, while the other returns put a String
        // under the same key.
        i.putExtra("ACTIVITY_SEND_DATA", 30);
        setResult(30, i);
        finish();
    }

    /**
     * Result code -1 is treated as failure: the toast shows the JSON "error" field, and nothing is
     * shown when that field is absent, null or the JSON is malformed. Any other code toasts
     * success. Either way the caller gets result 32 with the raw code and data.
     */
    protected void finishWithPayResult(int resultCode, String resultData) {
        String errMsg = null;
        if (resultCode == -1) {
            try {
                JSONObject j = new JSONObject(resultData);
                if (!j.isNull("error")) {
                    errMsg = j.getString("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            errMsg = "支付成功";
        }
        if (!TextUtils.isEmpty(errMsg)) {
            showToast(errMsg);
        }

        Intent i = getIntent();
        i.putExtra("ACTIVITY_SEND_CODE", resultCode);
        i.putExtra("ACTIVITY_SEND_DATA", resultData);
        setResult(32, i);
        finish();
    }

    @Override
    public void returnResultCode(int result) {
        Intent i = getIntent();
        i.putExtra("ACTIVITY_SEND_DATA", result);
        setResult(34, i);
        finish();
    }

    @Override
    public void onBindCompleted(String content) {
        // Bind and unbind both end the same way: a toast, then closing the bind pages.
        showToast("绑定成功");
        closeBindPages();
    }

    @Override
    public void onUnbindCompleted(String content) {
        showToast("解绑成功");
        closeBindPages();
    }

    /**
     * 绑定页结束：关闭绑定页，刷新个人中心
     */
    private void closeBindPages() {
        if (browserFragment != null) {
            removeFragment(browserFragment);
            browserFragment = null;
        }
        if (bindFragment != null) {
            removeFragment(bindFragment);
            bindFragment = null;
        }
        sendMainRequest();
    }

    /**
     * 登录已过期：提示后切换账号重新登录
     */
    @Override
    public void onSessionExpired(String content) {
        // An expired session hands control back with result 30, the same path as a manual account
        // switch.
        showToast(content);
        returnSwitchAccount();
    }

    @Override
    public boolean openExternalApp(String protocol, boolean shouldFinish) {
        try {
            Logger.log("打开了应用" + protocol);
            Intent i = Intent.parseUri(protocol, Intent.URI_INTENT_SCHEME);
            if(i.resolveActivity(getPackageManager()) == null) {
                showToast("请先安装对应客户端");
                return false;
            }
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            // Started with request code 666, so any result reaches onActivityResult and from there
            // only an attached share fragment.
            startActivityIfNeeded(i, 666);
            finishOnResume = shouldFinish;
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void startPayment(JSONObject object) {
        try {
            // total_fee is divided by 100 with integer division, so 199 gives 1. A missing or
            // non-numeric total_fee leaves totalFee unchanged, but the order request is still
            // sent.
            totalFee = object.getInt("total_fee") / 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerApi.createPayOrder(object, new AccountListener() {
            @Override
            public void onStart() {
                showLoadingView();
            }

            @Override
            public void onFinish() {
                dismissLoadingView();
            }

            @Override
            public void onSuccess(String result) {
                // The server's order response becomes the payment screen's content.
                showPaymentFragment("支付", result);
            }

            @Override
            public void onFailure(int code, String message) {
                showToast(message);
            }
        });
    }

    @Override
    public void returnResult(String data) {
        Intent i = getIntent();
        i.putExtra("ACTIVITY_SEND_DATA", data);
        setResult(41, i);
        finish();
    }

    public void loginWithCache() {
        // Login routing: with no default account, no saved accounts opens the register screen and
        // any saved account opens the login screen. A KD account with both name and password
        // auto-logs in, WX or QQ returns the stored profile at once, and any other source opens
        // the login screen.
        Logger.log("*********调用示例sdk登录************");
        JSONObject infoObj = PreferenceCache.CACHE.getDefaultAccount();
        if (infoObj == null) {
            if (PreferenceCache.CACHE.getAccountList().size() <= 0) {
                showRegisterFragment();
            } else {
                showLoginFragment();
            }
        } else {
            // optString returns an empty string for a missing key, so the equals calls below
            // cannot hit null.
            String source = infoObj.optString("source");
            if (source.equals("KD") && !TextUtils.isEmpty(infoObj.optString("user_name")) && !TextUtils.isEmpty(infoObj.optString("user_password"))) {
                JSONObject resultData = new JSONObject();
                try {
                    resultData.put("user_name", infoObj.optString("user_name"));
                    resultData.put("user_password", infoObj.optString("user_password"));
                    resultData.put("is_aut_login", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A positional request array. Only the password goes through AppUtils.encrypt,
                // while resultData keeps the plain fields and the is_aut_login flag for
                // LoginCallback.
                JSONArray arr = new JSONArray();
                arr.put("ae");
                arr.put(infoObj.optString("user_name"));
                arr.put(AppUtils.encrypt(infoObj.optString("user_password")));
                arr.put("1");
                arr.put("");
                arr.put("");
                ApiClient.API.enqueueRawPostCallback("https://login.vendor.example", new LoginCallback(this, arr, resultData), arr);
            } else if (source.equals("WX")) {
                loginWithWx(infoObj);
            } else if (source.equals("QQ")) {
                loginWithQq(infoObj);
            } else {
                showLoginFragment();
            }
        }
    }

    @Override
    public void loginWithQq(JSONObject object) {
        // A null object does nothing and leaves the screen as it is. openid and unionid are
        // required, since getString throws on a missing key, which shows a toast and falls back to
        // the login screen; the other fields default to empty strings.
        if (object != null) {
            try {
                JSONObject j = new JSONObject();
                j.put("openid", object.getString("openid"));
                j.put("unionid", object.getString("unionid"));
                j.put("nickname", object.optString("nickname"));
                j.put("sex", object.optString("sex"));
                j.put("province", object.optString("province"));
                j.put("headimgurl", object.optString("headimgurl"));
                j.put("source", "QQ");
                returnLoginData(j);
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("登录参数错误，请重新登录");
                Logger.log("登录参数错误："+object.toString());
                showLoginFragment();
            }
        }
    }

    @Override
    public void loginWithWx(final JSONObject object) {
        // Same handling as loginWithQq, with an extra country field and source WX.
        if (object != null) {
            try {
                JSONObject j = new JSONObject();
                j.put("openid", object.getString("openid"));
                j.put("unionid", object.getString("unionid"));
                j.put("nickname", object.optString("nickname"));
                j.put("sex", object.optString("sex"));
                j.put("country", object.optString("country"));
                j.put("province", object.optString("province"));
                j.put("headimgurl", object.optString("headimgurl"));
                j.put("source", "WX");
                returnLoginData(j);
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("登录参数错误，请重新登录");
                Logger.log("登录参数错误："+object.toString());
                showLoginFragment();
            }
        }
    }

    @Override
    public void onDownloadClicked() {
        showVerifyFragment();
    }

    @Override
    public void onSettingsClicked() {
        showSettingsFragment();
    }

    @Override
    public void onNavItemSelected(int position) {
        // Positions 0 to 2 each add one screen to the show container; any other position is
        // ignored.
        if (position == 0) {
            addFragment(ContentFragmentFactory.create(), "gz_gzyx_main_fl_show");
        } else if (position == 1) {
            showHelpFragment();
        } else if (position == 2) {
            showBrowserFragment("1");
        }
    }

    @Override
    public void onShareChannelSelected(final JSONArray data, int channel) {
        // The array is read by index: element 3 is the share text and element 4 the download
        // address, which the clipboard option (channel 2) copies alone. Channels 0 and 1 go to
        // fixed apps, and anything else opens the system share chooser.
        if (data == null) {
            showToast("获取分享数据失败");
            return;
        }
        if (channel == 0) {
            shareToWechat(data);
        } else if (channel == 1) {
            shareToQq(data);
        } else if (channel == 2) {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", data.optString(4));
            clipboard.setPrimaryClip(clip);
            showToast("已将游戏下载地址复制到剪切板");
        } else {
            shareGeneric(data);
        }
    }

    protected void shareToQq(final JSONArray data) {
        // The intent names a fixed component inside a chooser. Any exception while starting it,
        // such as a missing app, becomes a toast.
        try {
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra(Intent.EXTRA_TEXT, data.optString(3) + "下载地址：" + data.optString(4));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    protected void shareToWechat(final JSONArray data) {
        // Same as shareToQq, with a different target component.
        try {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra(Intent.EXTRA_TEXT, data.optString(3) + "下载地址：" + data.optString(4));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    private void shareGeneric(final JSONArray data) {
        // There is no explicit component and no try block here; the chooser picks among every app
        // that accepts text/plain.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, data.optString(3) + "下载地址：" + data.optString(4));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享到"));
    }
}
