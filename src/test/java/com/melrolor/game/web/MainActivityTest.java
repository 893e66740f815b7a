/*
 * Runs the game activity end to end with the SDK core and DialogChannel, against a local SdkServer
 * started and stopped around every test. start() builds MainActivity, swaps in DialogChannel
 * before its login begins, advances the looper 500 ms and waits for the register/login dialog;
 * submit fills that dialog and presses a button, and registerAndPlay chains both until the game
 * web view appears. Tests then assert on the server's received requests, grouped by their first
 * element, and on toasts, dialogs, views and fragments. Calling ShadowAlertDialog.reset before a
 * new dialog is expected makes loginDialog wait for a fresh one rather than return the old one.
 */
package com.melrolor.game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.stub.SdkServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

/**
 * The game app with the SDK core and DialogChannel, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SdkServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from cleared SDK state and an empty server.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    private AlertDialog start() {
        // The channel is swapped before the looper moves, so the login that starts at 500 ms goes
        // through DialogChannel.
        activity = TestSupport.useDialogChannel(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return loginDialog();
    }

    private static AlertDialog loginDialog() {
        // The title check tells the login dialog apart from others, such as the retry dialog or
        // the exit prompt, that also show as the latest AlertDialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "注册/登录".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the login dialog and presses 登录 (BUTTON_POSITIVE) or 注册 (BUTTON_NEUTRAL). */
    private static void submit(AlertDialog dialog, String name, String password, int button) {
        // The dialog's custom view holds the name field at child 0 and the password field at child
        // 1.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(password);
        // Cleared before the click, so a later loginDialog call cannot pick up this dialog once it
        // is dismissed.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        // Runs what the click posted; replies from the server arrive later and need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GameWebView gameView() {
        // Null until login succeeds and the game page is added.
        return find((ViewGroup) activity.getWindow().getDecorView(), GameWebView.class);
    }

    /**
     * Depth-first, testing each child before its subtree; returns the first match or null.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void registerAndPlay(String name) {
        submit(start(), name, "secret1", AlertDialog.BUTTON_NEUTRAL);
        TestSupport.waitFor(() -> gameView() != null);
    }

    @Test
    public void startFetchesConfigThenShowsLoginAndReportsInstallOnce() {
        start();
        // ac is sent once per login round; the second round below raises it to 2 while ab stays at
        // 1.
        assertEquals(1, server.received("ac").size());
        // ab can arrive after ac, so it is waited for.
        TestSupport.waitFor(() -> server.received("ab").size() == 1);
        // The config request carries the common parameters: game id and channel from gzyx_config.
        JSONArray common = server.requests.get(0).optJSONArray(0);
        assertEquals("1001", common.optString(0));
        assertEquals("1", common.optString(1));

        // A second login round (switch account) reports no second install.
        ShadowAlertDialog.reset();
        TYSDK.API.login(activity);
        loginDialog();
        assertEquals(2, server.received("ac").size());
        assertEquals(1, server.received("ab").size());
    }

    @Test
    public void serverDownShowsRetryDialogUntilItAnswers() {
        // With the server down, the config fetch fails and a retry dialog shows instead of the
        // login dialog.
        server.up = false;
        activity = TestSupport.useDialogChannel(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接异常", shadowOf(retry).getTitle().toString());
        // Not cancelable, so it can be left only through its button.
        assertFalse(shadowOf(retry).isCancelable());

        server.up = true;
        // BUTTON_NEGATIVE retries; with the server back up, the login dialog follows.
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        loginDialog();
    }

    @Test
    public void registerLoginAndLoadGamePage() {
        // An empty name is refused at once with a toast, with no wait for the server.
        submit(start(), "", "secret1", AlertDialog.BUTTON_POSITIVE);
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

        submit(loginDialog(), "player1", "secret1", AlertDialog.BUTTON_POSITIVE);
        // BUTTON_POSITIVE logs in; an unknown account gets the server's message as a toast.
        TestSupport.waitFor(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));

        // BUTTON_NEUTRAL registers the account, which also logs in and opens the game page.
        submit(loginDialog(), "player1", "secret1", AlertDialog.BUTTON_NEUTRAL);
        TestSupport.waitFor(() -> gameView() != null);
        String userId = TYSDK.API.getUserID();
        assertEquals(server.accounts.get("player1").userId, userId);
        // is_register is true after registering and false after a plain login, as the next test
        // checks.
        assertTrue(TYSDK.API.getUserInfo().optBoolean("is_register"));

        // The page loads the returned game_url; the loading view goes when the page finishes.
        GameWebView web = gameView();
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/game?user_id=" + userId, url);
        // The load fragment stays until the page reports finished; onPageFinished is called by
        // hand because Robolectric's WebView loads nothing.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("load"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("load"));
    }

    @Test
    public void wrongPasswordIsRefusedWithServersMessage() {
        registerAndPlay("player2");
        ShadowAlertDialog.reset();
        // switchAccount reopens the login dialog.
        TYSDK.API.switchAccount(activity);
        submit(loginDialog(), "player2", "wrong", AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        submit(loginDialog(), "player2", "secret1", AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> gameView() != null);
        assertFalse(TYSDK.API.getUserInfo().optBoolean("is_register"));
    }

    @Test
    public void pageCallsReachTheSdkAndServer() throws Exception {
        registerAndPlay("player3");
        // The page-side bridge registered under the name JSModel.
        JsBridge js = (JsBridge) shadowOf(gameView()).getJavascriptInterface("JSModel");
        String userId = TYSDK.API.getUserID();

        js.submitGameInfo("{\"req_type\":\"enter_game_data\",\"user_id\":\"" + userId
                + "\",\"role_id\":\"r1\",\"role_level\":\"5\",\"power\":\"900\",\"login_time\":\"t9\"}");
        js.upGameInfo("{\"req_type\":\"buy_goods\",\"role_id\":\"r1\",\"goods_name\":\"gem\"}");
        js.submitGameInfo("{\"req_type\":\"create_role\",\"user_id\":\"" + userId + "\",\"role_id\":\"r1\"}");
        js.submitGameInfo("{\"req_type\":\"role_rename\",\"role_name\":\"n2\",\"is_sdk\":\"1\"}");
        // The four calls give two ar requests, for enter_game_data and buy_goods, plus one as and
        // one bd; the asserts below read them by position.
        TestSupport.waitFor(() -> server.received("ar").size() == 2 && server.received("as").size() == 1
                && server.received("bd").size() == 1);
        JSONArray enter = reportOf("enter_game_data");
        // Positional fields: code, req_type, user id, role id at 3, level at 4, blanks through 12,
        // power at 13, an empty 14 and login_time at 15.
        assertEquals("[\"ar\",\"enter_game_data\",\"" + userId + "\",\"r1\",\"5\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"900\",\"\",\"t9\"]",
                enter.toString());
        // buy_goods carries goods_name at index 12.
        assertEquals("gem", reportOf("buy_goods").optString(12));
        // as carries the role id r1 at index 4; bd carries the is_sdk value 1 at index 11.
        assertEquals("r1", server.received("as").get(0).optString(4));
        assertEquals("1", server.received("bd").get(0).optString(11));

        js.toast("hello");
        // The toast is posted to the main looper, so it shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        js.openUrl("https://example.com/news");
        shadowOf(Looper.getMainLooper()).idle();
        // openUrl hands the address to the system as an ACTION_VIEW intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // Pay: the order's pay page opens in a dialog; loading it makes the order, unpaid.
        js.pay("{\"trade_id\":\"t1\",\"user_id\":\"" + userId + "\",\"total_fee\":\"600\",\"body\":\"60 gems\"}");
        // Waits for a showing dialog that holds a WebView which has loaded a URL.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null
                && shadowOf(find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
        Dialog payDialog = ShadowDialog.getLatestDialog();
        String payUrl = shadowOf(find((ViewGroup) payDialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(payUrl, payUrl.startsWith(server.baseUrl() + "/xea?data="));
        // Fetched with the test's own OkHttp client because the shadow WebView requests nothing;
        // this request is what makes the order on the server.
        String page = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(payUrl).build())
                .execute().body().string();
        assertEquals(1, server.orders.size());
        SdkServer.Order order = server.orders.values().iterator().next();
        assertTrue(page.contains(order.orderId));
        // Index 7 of the order request holds the total_fee of 600.
        assertEquals("600", order.request.optString(7));
        // Only the pay page was loaded, so the order stays unpaid.
        assertFalse(order.paid);
    }

    private JSONArray reportOf(String reqType) {
        // Returns the first ar request whose req_type at index 1 matches, or null.
        for (JSONArray report : server.received("ar")) {
            if (reqType.equals(report.optString(1))) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void switchAccountReturnsToLoginAndClosesGame() {
        registerAndPlay("player4");
        // The first Button found in the window is the floating switch button.
        Button floatButton = find((ViewGroup) activity.getWindow().getDecorView(), Button.class);
        assertEquals("切换", floatButton.getText().toString());
        floatButton.performClick();
        loginDialog();
        // Switching removes the game page and clears the user id.
        assertNull(gameView());
        assertNull(TYSDK.API.getUserID());
    }

    @Test
    public void exitPromptContinuesOrFinishes() {
        registerAndPlay("player5");
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要退出游戏", shadowOf(prompt).getTitle().toString());
        // BUTTON_POSITIVE keeps playing, so the activity is not finishing.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test JVM, so this manager turns it into a SecurityException
        // carrying the status; checkPermission does nothing, so every other check, including
        // restoring the previous manager, passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        String exit = null;
        try {
            // BUTTON_NEGATIVE exits; the exception surfaces from performClick or from the idle
            // that runs the posted work.
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally, so later tests run under the previous manager whatever the
            // click throws.
            System.setSecurityManager(previous);
        }
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlineTimeIsReportedUntilANoticeOfType1Or2() {
        registerAndPlay("player6");
        String userId = TYSDK.API.getUserID();
        TestSupport.waitFor(() -> server.received("bf").size() == 1);
        // Right after login one bf report goes out with 0 minutes and the user id.
        assertEquals("[\"bf\",\"0\",\"" + userId + "\"]", server.received("bf").get(0).toString());

        // Three foreground minutes make one report of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        TestSupport.waitFor(() -> server.received("bf").size() == 2);
        assertEquals("3", server.received("bf").get(1).optString(1));

        // SdkServer returns this notice in its next reply; its third value, 2, is a type that
        // stops the reports.
        server.notices.add(new String[]{"休息一下", "防沉迷", "2"});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The reply of type 2 has stopped the timer.
        TestSupport.waitFor(() -> server.received("bf").size() == 3 && timerStopped());
        // Six more minutes would bring two more reports if the timer still ran; the count stays at
        // 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        List<JSONArray> reports = server.received("bf");
        assertEquals(3, reports.size());
    }

    private static boolean timerStopped() {
        try {
            // The plugin's timer field is null once the timer has been stopped.
            return TestSupport.getField(TestSupport.getField(TYSDK.API, "plugin"), "timer") == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
