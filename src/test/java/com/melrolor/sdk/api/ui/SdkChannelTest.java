/*
 * Runs MainActivity with the SDK channel and walks through the account, float-menu, notice,
 * socket, anti-indulgence, order and exit flows. Robolectric does not launch the activities that
 * MainActivity starts for result, so next() takes the recorded request, open() builds GZYXActivity
 * from that intent, and deliver() passes the finished page's result code and intent back through
 * onActivityResult. Both the request code and the SHOW_TAG_FRAGMENT extra carry the page tag: 31
 * for login or register, 32 for pay and 34 for exit. Views and fragment containers are found by
 * resource name through CacheKeys, and server.received lists the requests the server got, by name.
 */
package com.melrolor.sdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melrolor.TestSupport;
import com.melrolor.game.web.GameWebView;
import com.melrolor.game.web.JsBridge;
import com.melrolor.game.web.MainActivity;
import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.sdk.api.network.NetworkCache;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.fragment.AgreementFragment;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.PaymentFragment;
import com.melrolor.sdk.api.ui.fragment.RegisterFragment;
import com.melrolor.sdk.api.ui.fragment.ResetPasswordFragment;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stub.SdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The app with the shipped SDK channel (gzyx_config): SdkUiManager's pages, float menu, notices,
 * socket and order check, against the server stand-in. SDK pages are opened as Android would
 * open what MainActivity asks for, and their results handed back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkChannelTest {

    private SdkServer server;
    /**
     * Kept so tests can pause, resume and destroy the game activity to reach its lifecycle hooks.
     */
    private ActivityController<MainActivity> gameController;
    private MainActivity game;
    /** What DefaultSdk told the game, once recordGame() is on. */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /** Starts the app (a first or a next start) and opens the login page it asks for. */
    private GZYXActivity start() throws Exception {
        // Clears MainActivity's static instance first, so a second start within one test is set up
        // as a new launch.
        TestSupport.setStatic(MainActivity.class, "instance", null);
        gameController = Robolectric.buildActivity(MainActivity.class).setup();
        game = gameController.get();
        // Half a second of looper time lets start-up ask for its login page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // On a later start with a saved account, this page logs in and finishes by itself.
        return open(31);
    }

    /** Waits for the SDK page the game asks for next (past permission requests), checks its tag. */
    private Intent next(int tag) {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Skips and consumes started activities without SHOW_TAG_FRAGMENT, such as permission
        // requests; the first tagged one must match both the request code and the extra.
        TestSupport.waitFor(() -> (asked[0] = shadowOf(game).getNextStartedActivityForResult()) != null
                && asked[0].intent.hasExtra("SHOW_TAG_FRAGMENT"));
        assertEquals(tag, asked[0].requestCode);
        assertEquals(tag, asked[0].intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        return asked[0].intent;
    }

    private GZYXActivity open(int tag) {
        // Builds the page from the game's own intent, as Android would, then idles so its fragment
        // is attached.
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, next(tag)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Hands a finished page's result back to the game. */
    private void deliver(GZYXActivity page) {
        // Waits for the page to finish, then hands its result code and intent to the game under
        // the tag it was opened with.
        TestSupport.waitFor(page::isFinishing);
        shadowOf(game).callOnActivityResult(page.getIntent().getIntExtra("SHOW_TAG_FRAGMENT", 0),
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment page(GZYXActivity page, String frame) {
        // Looks up the fragment in a named container: gz_gzyx_main_fl_login holds the account
        // forms and gz_gzyx_main_fl_show holds the agreement and pay pages.
        return page.getSupportFragmentManager().findFragmentById(CacheKeys.getViewId(page, frame));
    }

    private static <T extends View> T view(GZYXActivity page, String name) {
        return page.findViewById(CacheKeys.getViewId(page, name));
    }

    /**
     * Fills the account and password fields named by the prefix, clicks the button and runs
     * whatever it posted to the looper.
     */
    private static void submit(GZYXActivity page, String prefix, String name, String password, String button) {
        ((EditText) view(page, prefix + "_et_account")).setText(name);
        ((EditText) view(page, prefix + "_et_password")).setText(password);
        view(page, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First start: registers the name on the register page; the game page then loads. */
    private void registerAndPlay(String name) throws Exception {
        // A first start shows the register page, and the game page loads only once the page's
        // result reaches the game.
        GZYXActivity page = start();
        submit(page, "gz_register", name, "secret1", "gz_register_btn_register");
        deliver(page);
        TestSupport.waitFor(() -> gameUrl() != null);
    }

    private void login(String name, String password) {
        GZYXActivity page = open(31);
        assertTrue(page(page, "gz_gzyx_main_fl_login") instanceof LoginFragment);
        submit(page, "gz_login", name, password, "gz_login_btn_login");
        deliver(page);
    }

    private String gameUrl() {
        // Null until a GameWebView is in the window, so this also tells whether the game page is
        // loaded or has been removed.
        View web = find(game.getWindow().getDecorView(), v -> v instanceof GameWebView);
        return web == null ? null : shadowOf((GameWebView) web).getLastLoadedUrl();
    }

    private static View find(View root, Predicate<View> match) {
        // Depth-first search in child order that returns the first matching view, or null.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View text(String text) {
        // Finds a TextView anywhere in the game's window whose text equals the given string
        // exactly.
        return find(game.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The text of the latest toast (the SDK's toasts use the gz_view_toast layout). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Takes the first child of the toast's view as its text; only the latest toast is read, so
        // tests reset toasts or wait for the text they expect.
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    private static AlertDialog dialog(String title) {
        // Waits until the latest alert dialog is showing with exactly this title; an earlier
        // dialog with another title does not match.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(AlertDialog dialog, int which) {
        View button = dialog.getButton(which);
        // Returns null for a hidden button, so tests can assert that a dialog lacks that button.
        return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : null;
    }

    private Object floatMenu() throws Exception {
        // SdkUiManager's float menu field, which is null when no menu is shown, as after switching
        // account or closing the game.
        return TestSupport.getField(SdkUiManager.getInstance(), "floatMenu");
    }

    /** Records what DefaultSdk tells the game; exitGame is recorded only (it would end the JVM). */
    private void recordGame() throws Exception {
        // The real activity is captured before the swap, so calls can still be forwarded to it.
        MainActivity real = game;
        TestSupport.setField(TestSupport.getField(TYSDK.API, "plugin"), "callback",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TYCallback.class}, (p, m, args) -> {
                    // Each call is logged as the method name and first argument, plus the second
                    // when there is one, for example payNotify:0:{...}.
                    told.add(m.getName() + ":" + args[0] + (args.length > 1 ? ":" + args[1] : ""));
                    return m.getName().equals("exitGame") ? null : m.invoke(real, args);
                }));
    }

    @Test
    public void registerLoginAutoLoginAndRefusals() throws Exception {
        // First start: the register page; an empty field is refused without a request.
        GZYXActivity page = start();
        // A first start with no saved account puts the register form in the login container.
        assertTrue(page(page, "gz_gzyx_main_fl_login") instanceof RegisterFragment);
        // No "ae" request is sent, which shows that the empty-field check runs on the page itself.
        submit(page, "gz_register", "p1", "", "gz_register_btn_register");
        assertEquals("账号或密码不能为空", toast());
        assertTrue(server.received("ae").isEmpty());
        submit(page, "gz_register", "p1", "secret1", "gz_register_btn_register");
        deliver(page);
        String userId = server.accounts.get("p1").userId;
        // The game URL carries the new account's user id as a query parameter.
        TestSupport.waitFor(() -> (server.baseUrl() + "/game?user_id=" + userId).equals(gameUrl()));
        // is_register is true right after registering and false after the plain login further
        // down.
        assertTrue(TYSDK.API.getUserInfo().optBoolean("is_register"));

        // Back on the login page: the last name is filled in; a wrong password gets the server's
        // message; WeChat (a plugin without login) and QQ (no plugin) say so; the service link
        // opens its page.
        TYSDK.API.switchAccount(game);
        // After switchAccount the game asks for tag 31 again.
        page = open(31);
        assertTrue(page(page, "gz_gzyx_main_fl_login") instanceof LoginFragment);
        // The last account name used is filled in already.
        assertEquals("p1", ((EditText) view(page, "gz_login_et_account")).getText().toString());
        submit(page, "gz_login", "p1", "wrong", "gz_login_btn_login");
        TestSupport.waitFor(() -> "密码错误".equals(toast()));
        // A refused login keeps the page open.
        assertFalse(page.isFinishing());
        view(page, "gz_login_tv_wx").performClick();
        assertEquals("不支持此功能，请联系客服", toast());
        // Clearing toasts makes the second check see a new toast and not the same text left over
        // from the first click.
        ShadowToast.reset();
        view(page, "gz_login_tv_qq").performClick();
        assertEquals("不支持此功能，请联系客服", toast());
        view(page, "gz_login_tv_service").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The service link puts the agreement in the show container and leaves the login form
        // usable, as the submit below relies on.
        assertTrue(page(page, "gz_gzyx_main_fl_show") instanceof AgreementFragment);
        submit(page, "gz_login", "p1", "secret1", "gz_login_btn_login");
        deliver(page);
        assertEquals(userId, TYSDK.API.getUserID());
        assertFalse(TYSDK.API.getUserInfo().optBoolean("is_register"));

        // Next start: logs in by itself from the saved account, no page shown.
        page = start();
        // The login container stays empty because the page logs in on its own and finishes.
        assertNull(page(page, "gz_gzyx_main_fl_login"));
        deliver(page);
        TestSupport.waitFor(() -> gameUrl() != null);
        // This is the fourth "ae" request, after the register, the wrong password and the right
        // one; it carries the password the server holds for p1, with "1" in the next slot.
        assertEquals("[\"ae\",\"p1\",\"" + server.accounts.get("p1").password + "\",\"1\",\"\",\"\"]",
                server.received("ae").get(3).toString());

        // An auto-login the server refuses falls back to the login page.
        server.accounts.get("p1").password = "changed";
        GZYXActivity refused = start();
        // The refused auto-login leaves the page open on the login form.
        TestSupport.waitFor(() -> page(refused, "gz_gzyx_main_fl_login") instanceof LoginFragment);
        assertFalse(refused.isFinishing());
    }

    @Test
    public void resetPasswordChecksThePhoneThenLogsInWithTheNewOne() throws Exception {
        registerAndPlay("p7");
        // Binds a phone number to the account on the server so that the reset can check it.
        server.accounts.get("p7").phone = "13800000000";
        TYSDK.API.switchAccount(game);
        GZYXActivity page = open(31);
        view(page, "gz_login_tv_forget").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(page, "gz_gzyx_main_fl_login") instanceof ResetPasswordFragment);

        ((EditText) view(page, "gz_reset_et_account")).setText("p7");
        ((EditText) view(page, "gz_reset_et_password")).setText("newpass");
        ((EditText) view(page, "gz_reset_et_phone")).setText("123");
        view(page, "gz_reset_btn_submit").performClick();
        // A three-digit number fails the page's format check before any request is made.
        assertEquals("请输入正确的手机号", toast());
        ((EditText) view(page, "gz_reset_et_phone")).setText("13900000000");
        view(page, "gz_reset_btn_submit").performClick();
        // A well-formed number that is not bound to the account is refused by the server.
        TestSupport.waitFor(() -> "账号与手机号不符".equals(toast()));
        ((EditText) view(page, "gz_reset_et_phone")).setText("13800000000");
        view(page, "gz_reset_btn_submit").performClick();
        // A matching number resets the password and returns the page to the login form.
        TestSupport.waitFor(() -> page(page, "gz_gzyx_main_fl_login") instanceof LoginFragment);

        submit(page, "gz_login", "p7", "newpass", "gz_login_btn_login");
        deliver(page);
        assertEquals(server.accounts.get("p7").userId, TYSDK.API.getUserID());
    }

    @Test
    public void afterLoginMenuBannerNoticesPhoneAndRealName() throws Exception {
        // The badge count of 2 and the two login notices are set before login, so the requests
        // that follow it return them.
        server.badge = 2;
        server.loginNotices.add(new String[]{"n1", "公告一", "内容一", "1", ""});
        server.loginNotices.add(new String[]{"n2", "公告二", "内容二", "1", ""});
        registerAndPlay("p2");
        String userId = TYSDK.API.getUserID();

        // The float menu on the game's window, with the badge; a tap opens the account centre.
        Object menu = floatMenu();
        // The ball is the first child of the menu's row, and it must be attached to the game's own
        // window.
        View ball = ((ViewGroup) TestSupport.getField(menu, "row")).getChildAt(0);
        assertNotNull(find(game.getWindow().getDecorView(), v -> v == ball));
        TestSupport.waitFor(() -> "2".equals(((TextView) find(ball, v -> v instanceof TextView)).getText().toString()));
        ball.performClick();
        // Tapping the ball asks for tag 30.
        next(30);

        // The server's notices one after another; each is reported read.
        AlertDialog first = dialog("公告一");
        assertEquals("关闭", button(first, AlertDialog.BUTTON_NEGATIVE));
        // Confirming the first notice shows the second, which has no positive button.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(button(dialog("公告二"), AlertDialog.BUTTON_POSITIVE));
        // Both notices are reported as read; the second report names the user and notice n2.
        TestSupport.waitFor(() -> server.received("al").size() == 2);
        assertEquals("[\"al\",\"s1\",\"" + userId + "\",\"n2\"]", server.received("al").get(1).toString());

        // The banner greets the user; its button switches account.
        assertNotNull(text("用户" + userId + "，登录成功！"));
        server.accounts.get("p2").phoneStatus = "1";
        server.accounts.get("p2").idcardStatus = "1";
        // A config reply with "2" in slot 2 of its second entry, which the next login reads as no
        // float menu.
        server.config = new JSONArray().put(new JSONArray()).put(new JSONArray("[\"\",\"\",\"2\"]"));
        text("切换账号").performClick();
        // Switching account clears the user id and removes the float menu.
        assertNull(TYSDK.API.getUserID());
        assertNull(floatMenu());

        // Next login: no float menu (config slot 2 is "2"), real-name and phone-binding pages
        // (Robolectric hands out the latest started page first).
        server.loginNotices.clear();
        login("p2", "secret1");
        // The pages asked for after this login come out as tag 39 with data "1", then tag 35 with
        // data "0".
        assertEquals("1", next(39).getStringExtra("ACTIVITY_SEND_DATA"));
        assertEquals("0", next(35).getStringExtra("ACTIVITY_SEND_DATA"));
        assertNull(floatMenu());
    }

    @Test
    public void socketMessagesSetBadgeAndShowDialogToastAndRealName() throws Exception {
        // Android creates the bound socket service when the SDK binds it after login.
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class);
        // Registers the service's own binder, so the binding the SDK makes after login connects to
        // this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), WebSocketService.class),
                service.get().onBind(null));
        server.badge = 1;
        registerAndPlay("p3");
        service.create();
        // The login's badge request has been answered (and the socket bound) before the push.
        View ball = ((ViewGroup) TestSupport.getField(floatMenu(), "row")).getChildAt(0);
        // Waiting for badge 1 first makes sure the login's badge answer cannot overwrite the
        // pushed count.
        TestSupport.waitFor(() -> "1".equals(((TextView) find(ball, v -> v instanceof TextView)).getText().toString()));

        // The msgtype of each push picks its handling: message sets the badge number, dialog shows
        // a titled dialog with leftButton as the negative button, toast shows a toast, and realnme
        // shows a real-name dialog.
        server.push("{\"msgtype\":\"message\",\"number\":\"5\"}");
        TestSupport.waitFor(() -> "5".equals(((TextView) find(ball, v -> v instanceof TextView)).getText().toString()));
        server.push("{\"msgtype\":\"dialog\",\"title\":\"维护\",\"message\":\"今晚维护\",\"leftButton\":\"知道了\"}");
        assertEquals("知道了", button(dialog("维护"), AlertDialog.BUTTON_NEGATIVE));
        server.push("{\"msgtype\":\"toast\",\"message\":\"欢迎回来\"}");
        TestSupport.waitFor(() -> "欢迎回来".equals(toast()));
        server.push("{\"msgtype\":\"realnme\",\"type\":1,\"title\":\"实名提醒\",\"msg\":\"请实名\"}");
        AlertDialog realName = dialog("实名提醒");
        // A type-1 real-name dialog offers to exit the game, and its positive button asks for tag
        // 35 with data "1".
        assertEquals("退出游戏", button(realName, AlertDialog.BUTTON_NEGATIVE));
        realName.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1", next(35).getStringExtra("ACTIVITY_SEND_DATA"));
        service.destroy();
    }

    @Test
    public void antiIndulgenceAndOnlineTimeNoticesShowByType() throws Exception {
        registerAndPlay("p4");
        // The online-time timer reports once at login; later notices go to the next requests.
        TestSupport.waitFor(() -> server.received("bf").size() == 1);

        // Each notice entry holds a message, a title and a type, and the type picks the form the
        // notice takes.
        server.notices.add(new String[]{"请先实名", "防沉迷", "1"});
        // Type 1 gives an exit-or-act dialog whose positive button asks for tag 35; the call's
        // second argument becomes the last slot of the "be" request.
        TYSDK.API.showTrigAntiIndulgence(game, 2);
        AlertDialog exit = dialog("防沉迷");
        assertEquals("退出游戏", button(exit, AlertDialog.BUTTON_NEGATIVE));
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1", next(35).getStringExtra("ACTIVITY_SEND_DATA"));
        assertEquals("[\"be\",\"" + TYSDK.API.getUserID() + "\",\"2\"]", server.received("be").get(0).toString());

        server.notices.add(new String[]{"已限制", "联系", "2"});
        TYSDK.API.showTrigAntiIndulgence(game, 1);
        AlertDialog contact = dialog("联系");
        // A type-2 notice cannot be dismissed, and its positive button asks for tag 37.
        assertFalse(shadowOf(contact).isCancelable());
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(37);

        server.notices.add(new String[]{"今日已玩2小时", "提示", "3"});
        TYSDK.API.showTrigAntiIndulgence(game, 1);
        AlertDialog info = dialog("提示");
        // A type-3 notice has only an acknowledging negative button.
        assertEquals("我知道了", button(info, AlertDialog.BUTTON_NEGATIVE));
        assertNull(button(info, AlertDialog.BUTTON_POSITIVE));

        server.notices.add(new String[]{"https://example.com/rules", "", "4"});
        TYSDK.API.showTrigAntiIndulgence(game, 1);
        // A type-4 notice opens tag 36 with the notice text, here a URL, as its data.
        assertEquals("https://example.com/rules", next(36).getStringExtra("ACTIVITY_SEND_DATA"));

        // Online time: three foreground minutes make a report whose answer shows as a toast.
        server.notices.add(new String[]{"注意休息", "", "6"});
        // Three minutes of looper time trigger the next online-time report, and its type-6 answer
        // is shown as a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        TestSupport.waitFor(() -> "注意休息".equals(toast()));
    }

    @Test
    public void payOpensPayPageAndPendingOrderIsCheckedOnResumeAndLogin() throws Exception {
        registerAndPlay("p5");
        recordGame();
        // Calls pay through the JSModel JavaScript interface, as the game's web page would.
        GameWebView web = (GameWebView) find(game.getWindow().getDecorView(), v -> v instanceof GameWebView);
        ((JsBridge) shadowOf(web).getJavascriptInterface("JSModel"))
                .pay("{\"trade_id\":\"t9\",\"total_fee\":\"600\",\"body\":\"60 gems\"}");
        // Pay asks for tag 32, carrying the trade data.
        GZYXActivity page = open(32);
        assertEquals("t9", new JSONObject(page.getIntent().getStringExtra("ACTIVITY_SEND_DATA")).optString("trade_id"));
        TestSupport.waitFor(() -> page(page, "gz_gzyx_main_fl_show") instanceof PaymentFragment);

        // The pay page's load makes the order; the page keeps its id (as PaymentFragment does).
        String payUrl = null;
        // Scans the fragment's arguments for the string that starts with the server's base URL.
        for (String key : page(page, "gz_gzyx_main_fl_show").getArguments().keySet()) {
            Object value = page(page, "gz_gzyx_main_fl_show").getArguments().get(key);
            if (value instanceof String && ((String) value).startsWith(server.baseUrl())) {
                payUrl = (String) value;
            }
        }
        // Fetching that URL directly makes the server create one order, whose id is read back
        // next.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(payUrl).build()).execute().close();
        String orderId = server.orders.keySet().iterator().next();

        // Back on the game page (its resume reaches SdkUiManager.onResume): unpaid, nothing reported.
        NetworkCache.saveOrderId(orderId);
        gameController.pause().resume();
        // Three seconds of looper time let the check posted on resume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> NetworkCache.getOrderId().isEmpty());
        assertEquals("[\"cc\",\"" + orderId + "\",\"" + TYSDK.API.getUserID() + "\"]", server.received("cc").get(0).toString());
        // For an unpaid order no callback reaches the game.
        assertTrue(told.isEmpty());

        // Paid: reported to the game with the fee in yuan.
        server.markPaid(orderId);
        NetworkCache.saveOrderId(orderId);
        gameController.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> !told.isEmpty());
        // A total_fee of 600 comes back as 6, divided by 100.
        assertEquals("payNotify:0:{\"order_id\":\"" + orderId + "\",\"total_fee\":6}", told.get(0));

        // After login the pending order is checked too.
        NetworkCache.saveOrderId(orderId);
        TYSDK.API.switchAccount(game);
        login("p5", "secret1");
        // The third "cc" request follows the login, and it clears the saved id again.
        TestSupport.waitFor(() -> server.received("cc").size() == 3 && NetworkCache.getOrderId().isEmpty());
    }

    @Test
    public void switchAndExitGoThroughSdkUiManager() throws Exception {
        registerAndPlay("p6");
        recordGame();
        // Exit: the page of tag 34 returns its exit code to the game.
        game.onBackPressed();
        // The back press asks for tag 34, and the exit code 0 reaches exitGame, which the proxy
        // records without calling it.
        GZYXActivity page = open(34);
        page.returnResultCode(0);
        deliver(page);
        assertEquals("[exitGame:0]", told.toString());

        TYSDK.API.switchAccount(game);
        // switchAccount notifies the game with code 0, removes the menu and unloads the game page.
        assertEquals("switchAccountNotify:0", told.get(1));
        assertNull(floatMenu());
        assertNull(gameUrl());
        login("p6", "secret1");
        assertEquals(server.accounts.get("p6").userId, TYSDK.API.getUserID());

        // Closing the game removes the float menu and unbinds the socket.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // The socket service is bound after login; destroying the game activity removes the menu
        // and unbinds the service.
        gameController.pause().stop().destroy();
        assertNull(floatMenu());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
