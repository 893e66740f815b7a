/*
 * Drives the SDK's pages end to end under Robolectric: each test logs in through the register
 * flow, launches GZYXActivity with an intent carrying a tag and optional data, finds the fragment
 * that tag shows, and acts on its views or on its web page's JavaScript bridges. When a page
 * finishes, its result is fed back through SdkUiManager.onActivityResult, as the game would do.
 * setUp starts a fresh server, clears the SdkUiManager singleton, builds the game activity and
 * swaps the SDK plugin's callback for a proxy that appends each call to toGame, so assertions read
 * the game's notifications from that list. The helpers idle the main looper after each action, so
 * posted work has run before anything is checked.
 */
package com.melrolor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jakewharton.disklrucache.DiskLruCache;
import com.melrolor.TestSupport;
import com.melrolor.game.web.MainActivity;
import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.lifecycle.DefaultSdk;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.Logger;
import com.melrolor.plugin.weixin.WeixinSDK;
import com.melrolor.sdk.api.image.cache.ImageLoader;
import com.melrolor.sdk.api.network.NetworkCache;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.ActivityActions;
import com.melrolor.sdk.api.ui.fragment.AgreementFragment;
import com.melrolor.sdk.api.ui.fragment.BrowserFragment;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.HelpFragment;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.OrderFragment;
import com.melrolor.sdk.api.ui.fragment.PaymentFragment;
import com.melrolor.sdk.api.ui.fragment.QrLoginFragment;
import com.melrolor.sdk.api.ui.fragment.RecordFragment;
import com.melrolor.sdk.api.ui.fragment.SettingsFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.SwitchAccountFragment;
import com.melrolor.sdk.api.ui.fragment.VerifyFragment;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.stub.SdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * The SDK's pages in GZYXActivity, opened with SdkUiManager's tags after a login, against the
 * server stand-in. What the game is told is recorded in place of MainActivity's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPagesTest {

    /**
     * Started anew before each test and stopped after it; tests seed its accounts, messages,
     * files, badge and orders, and read back what it received.
     */
    private SdkServer server;
    private MainActivity game;
    private DefaultSdk sdk;
    /**
     * The user info the SDK holds after login; it stays null until login runs, so every test calls
     * login first.
     */
    private JSONObject user;
    /**
     * One entry per TYCallback call: the method name, a space, then Arrays.toString of its
     * arguments, for example "exitGame [0]". The last entry is the newest notification. JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> toGame = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // With the singleton cleared, getInstance builds a new manager, so no activity or state
        // from an earlier test carries over.
        TestSupport.setStatic(SdkUiManager.class, "instance", null);
        // The game is taken through create, start and resume before the plugin field is read from
        // TYSDK.API.
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        sdk = (DefaultSdk) TestSupport.getField(TYSDK.API, "plugin");
        // Every method the SDK calls on TYCallback lands in toGame instead of the game. Returning
        // null suits methods that return void or an object; a method with a primitive return type
        // would throw NullPointerException through the proxy.
        TestSupport.setField(sdk, "callback", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TYCallback.class}, (proxy, method, args) -> {
                    toGame.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so the next test's server starts clean.
        TestSupport.stopServer(server);
    }

    /** Registers as the SDK's register page (tag 31) does; its result goes to the game. */
    private void login(String name) throws Exception {
        // The game and plugin are attached first; returnToGame later hands the page's result to
        // this same manager instance.
        SdkUiManager.getInstance().attach(game, sdk);
        FragmentActivity page = open(31, null);
        // The request array as the register page builds it: the leading element, the name, the
        // encrypted password and three more fields, in this order.
        JSONArray params = new JSONArray().put("ae").put(name).put(AppUtils.encrypt("pw1234")).put("0").put("").put("");
        // LoginCallback gets the page as its ActivityActions together with the plain name and
        // password, and handles the server's answer for that page.
        ApiClient.API.enqueueRawPostCallback("https://login.vendor.example", new LoginCallback((ActivityActions) page,
                params, new JSONObject().put("user_name", name).put("user_password", "pw1234")), params);
        // Polls until the callback has finished the page, which happens only once the response has
        // been handled.
        TestSupport.waitFor(page::isFinishing);
        returnToGame(page, 31);
        // Read only after the result went back through the manager, so it holds what the login
        // stored.
        user = TYSDK.API.getUserInfo();
    }

    /** The SDK activity as SdkUiManager.startSdkActivity starts it. */
    private FragmentActivity open(int tag, String data) {
        // The activity class is named by string, as SdkUiManager names it; when data is null the
        // extra is put as null.
        return start(new Intent().setClassName(game, "com.melrolor.sdk.ui.GZYXActivity")
                .putExtra("SHOW_TAG_FRAGMENT", tag).putExtra("ACTIVITY_SEND_DATA", data));
    }

    private static FragmentActivity start(Intent intent) {
        // setup runs create, start and resume; idling the main looper afterwards applies fragment
        // transactions committed while the page was being created.
        FragmentActivity page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The page's result, handed to SdkUiManager as the game's onActivityResult does. */
    private static void returnToGame(FragmentActivity page, int tag) {
        // The page must already be finishing; its result code and intent are taken from the
        // shadow, as Android would deliver them to the game.
        assertTrue(page.isFinishing());
        // The tag the page was opened with is passed as the request code, as the game's
        // onActivityResult receives it.
        SdkUiManager.getInstance().onActivityResult(tag, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first added fragment of the given type, or null. Idling first applies pending
     * transactions, so a fragment just committed is found, and the isAdded check skips fragments
     * that were removed but are still listed.
     */
    private static <T extends Fragment> T shown(FragmentActivity page, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static <T extends View> T view(Fragment f, String id) {
        // Ids are looked up by resource name at run time; findViewById gives null when no view has
        // the id, and the caller's cast or click then fails.
        return f.requireView().findViewById(CacheKeys.getViewId(f.requireContext(), id));
    }

    private static void click(Fragment f, String id) {
        view(f, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickMenu(MainFragment main, int position) {
        GridView grid = view(main, "gz_main_gv_menu");
        // A null view is passed, and the position doubles as the id; the grid's listener gets the
        // index into the menu adapter.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView web(Fragment f) {
        // Expects the fragment's root to be a ViewGroup whose second child is the WebView.
        return (WebView) ((ViewGroup) f.requireView()).getChildAt(1);
    }

    /** A call of the web page to the page's JS bridge. */
    private static void js(Fragment f, String bridge, String method, Object... args) throws Exception {
        // The shadow keeps the objects added with addJavascriptInterface by name. Every public
        // method with the given name is invoked with the same arguments, so if the argument count
        // or types do not match, invoke throws IllegalArgumentException.
        Object target = shadowOf(web(f)).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.invoke(target, args);
            }
        }
        // Idling lets anything the bridge posted to the main thread run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's address, fetched as the WebView would. */
    private String loadPage(Fragment f) throws Exception {
        // Only the last loaded URL counts; unless it lies under the server's base URL with a path
        // starting with /x, the assertion fails with the URL as its message.
        String url = shadowOf(web(f)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/x"));
        // The page body is fetched with a new OkHttpClient, since the shadowed WebView only
        // records the URL it was given.
        return new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build())
                .execute().body().string();
    }

    private static String toast() {
        // The SDK's toast has a custom view, so its text is read from the gz_toast_txt TextView;
        // getLatestToast is null when no toast has been shown, and this line then throws.
        View v = ShadowToast.getLatestToast().getView();
        return ((TextView) v.findViewById(CacheKeys.getViewId(v.getContext(), "gz_toast_txt"))).getText().toString();
    }

    private static String text(Fragment f, String id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private static MenuItem menuItem(MainFragment main, int position) {
        // Menu entries come from the grid's adapter; getNum is the count that tests compare with
        // the server's badge.
        return (MenuItem) ((GridView) view(main, "gz_main_gv_menu")).getAdapter().getItem(position);
    }

    @Test
    public void accountCentreShowsUserAndMenuOpensPagesAndSwitches() throws Exception {
        // A phone-number name lets the masked account line be checked: "13812345678" shows as
        // "138****5678", keeping the first three and last four digits.
        login("13812345678");
        // The phone is changed only after login, yet the page shows the new number, so it gets the
        // value from the server when it opens.
        server.accounts.get("13812345678").phone = "13900001111";
        server.badge = 2;
        FragmentActivity page = open(30, null);
        MainFragment main = shown(page, MainFragment.class);
        // The badge count arrives asynchronously; the test waits until the first menu item shows 2
        // before checking the header.
        TestSupport.waitFor(() -> menuItem(main, 0).getNum() == 2);
        assertEquals("ID:" + user.optString("user_id"), text(main, "gz_main_tv_usid"));
        assertEquals("账号:138****5678", text(main, "gz_main_tv_user"));
        assertEquals("绑定手机:13900001111", text(main, "gz_main_tv_type"));
        ImageView vip = view(main, "gz_main_iv_vip");
        assertEquals(View.VISIBLE, vip.getVisibility());
        // The drawable is identified by the resource id it was created from.
        assertEquals(CacheKeys.getDrawableId(page, "gz_ic_main_vip_no"), shadowOf(vip.getDrawable()).getCreatedFromResId());
        // The same badge is also kept in memory, as the string "2".
        assertEquals("2", PreferenceCache.CACHE.getMemoryValue("badge_message"));

        // The list order matches the grid positions 0 to 5.
        List<Class<? extends Fragment>> pages = Arrays.asList(AccountFragment.class, AgreementFragment.class,
                SwitchAccountFragment.class, ShareFragment.class, OrderFragment.class, RecordFragment.class);
        for (int i = 0; i < pages.size(); i++) {
            clickMenu(main, i);
            Class<? extends Fragment> type = pages.get(i);
            // Each click replaces the shown fragment, so the test waits for each page in turn.
            TestSupport.waitFor(() -> shown(page, type) != null);
        }
        // 礼包 (replaced by the later pages): the gift page of the server, for this user.
        clickMenu(main, 3);
        TestSupport.waitFor(() -> shown(page, ShareFragment.class) != null);
        // The gift page body must name this user's id, so the address the page loads carries the
        // user.
        String gifts = loadPage(shown(page, ShareFragment.class));
        assertTrue(gifts, gifts.contains("礼包") && gifts.contains(user.optString("user_id")));

        // The switch button finishes the page; its result reaches the game as switchAccountNotify.
        click(main, "gz_main_btn_qh");
        returnToGame(page, 30);
        assertTrue(toGame.toString(), toGame.get(toGame.size() - 1).startsWith("switchAccountNotify"));
    }

    /** Waits until the image at url is in the page's cache and its download's result has run. */
    private static void waitForCached(String url) throws Exception {
        // Reaches into ImageLoader.DISK's DiskLruCache; that cache stores an entry's first value
        // in a file named key plus ".0".
        DiskLruCache cache = (DiskLruCache) TestSupport.getField(ImageLoader.DISK, "diskCache");
        File file = new File(cache.getDirectory(), CacheKeys.toKey(url) + ".0");
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three conditions must hold: the file is written, no AsyncTask worker is running, and
        // the main looper is idle, so the download's result has been posted and handled.
        TestSupport.waitFor(() -> file.exists() && pool.getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static int shownWidth(ImageView view) {
        // Gives 0 when the drawable is not a bitmap, such as the placeholder resource. Otherwise
        // it gives the bitmap width, and since the images are 30+i pixels wide, the width tells
        // which URL is shown.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void imagesShowTheViewsLastUrlWithOrWithoutTheCache() throws Exception {
        ImageLoader.DISK.close();
        login("viewer1");
        FragmentActivity page = open(30, null);
        ImageView avatar = view(shown(page, MainFragment.class), "gz_main_iv_tx");
        int placeholder = CacheKeys.getDrawableId(page, "gz_ic_main_vip_no");
        String[] urls = new String[3];
        for (int i = 0; i < urls.length; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Sizes are 30 by 30 for i=0, 31 by 31 for i=1 and 32 by 32 for i=2.
            ImageIO.write(new BufferedImage(30 + i, 30 + i, BufferedImage.TYPE_INT_RGB), "png", png);
            server.files.put(i + ".png", png.toByteArray());
            urls[i] = server.baseUrl() + "/files/" + i + ".png";
        }
        // A spare view loads urls[1], so it is on disk before the avatar asks for it.
        ImageLoader.DISK.display(new ImageView(page), urls[1], 0);
        waitForCached(urls[1]);

        // A cached image, or an empty URL's placeholder, given while an earlier download runs
        // stays when that download ends.
        ImageLoader.DISK.display(avatar, urls[0], placeholder);
        // urls[0] is still downloading when the cached urls[1] is given; once that download ends,
        // the avatar still shows the 31-pixel image.
        ImageLoader.DISK.display(avatar, urls[1], placeholder);
        waitForCached(urls[0]);
        assertEquals(31, shownWidth(avatar));
        ImageLoader.DISK.display(avatar, urls[2], placeholder);
        // The empty URL shows the placeholder, and the later end of the urls[2] download must not
        // replace it.
        ImageLoader.DISK.display(avatar, "", placeholder);
        waitForCached(urls[2]);
        assertEquals(placeholder, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // With the cache closed (as the page's end does) the download itself is shown.
        ImageLoader.DISK.close();
        // After close, the width of 30 shows that urls[0] was displayed from the download itself.
        ImageLoader.DISK.display(avatar, urls[0], placeholder);
        TestSupport.waitFor(() -> shownWidth(avatar) == 30);
    }

    @Test
    public void payPageSavesOrderOpensAppsAndLinksAndTheResultReachesTheGame() throws Exception {
        login("payer1");
        // Cleared so that the next started activity is the pay page.
        shadowOf(game).clearNextStartedActivities();
        // total_fee is "600" here, and the payNotify later carries total_fee 6, which is 600
        // divided by 100.
        SdkUiManager.getInstance().startPay(game, new JSONObject().put("trade_id", "t9")
                .put("user_id", user.optString("user_id")).put("total_fee", "600").put("body", "60 gems"));
        // The intent the game started is replayed to build the pay page.
        FragmentActivity page = start(shadowOf(game).getNextStartedActivity());
        TestSupport.waitFor(() -> shown(page, PaymentFragment.class) != null);
        PaymentFragment pay = shown(page, PaymentFragment.class);
        assertTrue(loadPage(pay).contains("60 gems"));
        // The single order the server created while the page loaded.
        SdkServer.Order order = server.orders.values().iterator().next();

        js(pay, "GZPay", "saveOrder", order.orderId);
        // saveOrder stores the id in NetworkCache, where the resume check below finds it.
        assertEquals(order.orderId, NetworkCache.getOrderId());
        WebView web = web(pay);
        // A custom-scheme link with no app to open it is consumed, so the call returns true, and a
        // toast is shown.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?order=1"));
        assertEquals("请先安装对应客户端", toast());
        js(pay, "GZPay", "alipay", order.orderId);
        assertEquals("不支持此功能，请联系客服", toast());
        // The WeChat plugin's pay fails while running: it is called once and the page says so.
        ShadowToast.reset();
        // The plugin's call counter is read first, so the single new call can be counted.
        int calls = WeixinSDK.payCalls;
        js(pay, "GZPay", "wxpay", "{}");
        assertEquals("不支持此功能，请联系客服", toast());
        assertEquals(calls + 1, WeixinSDK.payCalls);
        // A link on the server's own pages is not consumed and stays in the WebView, and the page
        // keeps running.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/xea?step=2"));
        assertFalse(page.isFinishing());

        // A link to another site: the game opens it in the browser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://help.pay.example/1"));
        returnToGame(page, 32);
        assertEquals("https://help.pay.example/1", shadowOf(game).getNextStartedActivity().getDataString());

        // Back in the game the saved order is checked; paid, its result reaches the game.
        server.markPaid(order.orderId);
        // onResume checks the saved order; idleFor moves the main looper three seconds ahead, so
        // delayed posts run.
        SdkUiManager.getInstance().onResume(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> toGame.stream().anyMatch(c -> c.startsWith("payNotify")));
        String paid = toGame.stream().filter(c -> c.startsWith("payNotify")).findFirst().get();
        assertTrue(paid, paid.contains("\"order_id\":\"" + order.orderId + "\"") && paid.contains("\"total_fee\":6"));
        // Once the notification has gone out, the saved id is cleared to the empty string.
        assertEquals("", NetworkCache.getOrderId());
    }

    @Test
    public void exitPageReturnsItsCode() throws Exception {
        login("leaver1");
        FragmentActivity page = open(34, null);
        // Tag 34 shows QrLoginFragment; the continue button yields exitGame with -1, and the exit
        // button below yields 0.
        click(shown(page, QrLoginFragment.class), "gz_qr_btn_continue");
        returnToGame(page, 34);
        assertEquals("exitGame [-1]", toGame.get(toGame.size() - 1));
        page = open(34, null);
        click(shown(page, QrLoginFragment.class), "gz_qr_btn_exit");
        returnToGame(page, 34);
        assertEquals("exitGame [0]", toGame.get(toGame.size() - 1));
    }

    @Test
    public void realNamePageSendsNameAndIdAndTellsTheGame() throws Exception {
        login("adult1");
        // Tag 35 with data "1" shows OrderFragment as the form.
        FragmentActivity page = open(35, "1");
        OrderFragment form = shown(page, OrderFragment.class);
        // Both fields empty: the page answers with a toast and does not finish.
        click(form, "gz_order_btn_submit");
        assertEquals("请输入姓名和身份证号", toast());
        ((TextView) view(form, "gz_order_et_name")).setText("张三");
        ((TextView) view(form, "gz_order_et_id")).setText("123");
        click(form, "gz_order_btn_submit");
        // An id of "123" is rejected with a toast, and the page stays open.
        TestSupport.waitFor(() -> "身份证号有误".equals(toast()));
        assertFalse(page.isFinishing());

        ((TextView) view(form, "gz_order_et_id")).setText("110101199001011234");
        click(form, "gz_order_btn_submit");
        TestSupport.waitFor(page::isFinishing);
        // The second request received under "da" carries the user id, the name and the id number,
        // in that order.
        assertEquals("[\"da\",\"" + user.optString("user_id") + "\",\"张三\",\"110101199001011234\"]",
                server.received("da").get(1).toString());
        returnToGame(page, 35);
        String told = toGame.get(toGame.size() - 1);
        // The expected age is the current year minus 1990, the birth year held in the seventh to
        // tenth digits of the id.
        assertTrue(told, told.startsWith("realNameNotify [0, ") && told.contains("\"idcard_age\":\"" + (Year.now().getValue() - 1990) + "\""));
    }

    @Test
    public void readingAMessageUpdatesTheBadge() throws Exception {
        login("reader1");
        // Each message is an id, a title, a body and a fourth field of "0"; such messages are
        // listed with the unread prefix.
        server.messages.add(new String[]{"m1", "维护通知", "今晚停服维护", "0"});
        server.messages.add(new String[]{"m2", "活动", "周末双倍", "0"});
        server.badge = 2;
        FragmentActivity page = open(30, null);
        MainFragment main = shown(page, MainFragment.class);
        TestSupport.waitFor(() -> menuItem(main, 0).getNum() == 2);
        clickMenu(main, 0);
        AccountFragment messages = shown(page, AccountFragment.class);
        ListView list = view(messages, "gz_account_lv");
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("[未读] 维护通知", list.getAdapter().getItem(0));

        // Clicking the first message opens a dialog with its body and marks it read: the badge
        // drops to 1 and the prefix goes.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今晚停服维护", shadowOf(dialog).getMessage().toString());
        TestSupport.waitFor(() -> menuItem(main, 0).getNum() == 1);
        assertEquals("维护通知", list.getAdapter().getItem(0));
        assertEquals("1", PreferenceCache.CACHE.getMemoryValue("badge_message"));
    }

    @Test
    public void settingsLeadToHelpFeedbackAndTheLogPage() throws Exception {
        login("helper1");
        FragmentActivity page = open(30, null);
        // Position 5 of the menu opens RecordFragment.
        clickMenu(shown(page, MainFragment.class), 5);
        RecordFragment settings = shown(page, RecordFragment.class);
        click(settings, "gz_record_btn_help");
        click(shown(page, HelpFragment.class), "gz_help_btn_feedback");
        FeedbackFragment feedback = shown(page, FeedbackFragment.class);
        click(feedback, "gz_feedback_btn_submit");
        assertEquals("请输入反馈内容", toast());
        ((TextView) view(feedback, "gz_feedback_et")).setText("游戏有点卡");
        click(feedback, "gz_feedback_btn_submit");
        // A successful submit removes the feedback fragment from the page.
        TestSupport.waitFor(() -> shown(page, FeedbackFragment.class) == null);
        assertEquals(Arrays.asList("游戏有点卡"), server.uploads);
        assertEquals(user.optString("user_id"), server.received("at").get(0).optString(1));
        assertEquals("反馈已提交，感谢您的意见", toast());

        click(settings, "gz_record_btn_settings");
        click(shown(page, SettingsFragment.class), "gz_settings_btn_log");
        LogFragment log = shown(page, LogFragment.class);
        assertTrue(text(log, "gz_log_tv").contains(user.toString()));
        // It takes five clicks on button a before the toast below appears.
        for (int i = 0; i < 5; i++) {
            click(log, "gz_log_btn_a");
        }
        assertEquals("已开启日志保存，继续点击开测试环境", toast());
        Logger.log("日志页检查");
        // Button b reloads the log text, so it then includes the line just logged.
        click(log, "gz_log_btn_b");
        assertTrue(text(log, "gz_log_tv").contains("日志页检查"));
    }

    @Test
    public void sharePhoneBindingCustomerServiceAndDownloadPages() throws Exception {
        login("sharer1");
        // A red-packet page (tag 40): the page shares the game's address and closes itself.
        FragmentActivity page = open(40, server.baseUrl() + "/xan");
        ShareFragment share = shown(page, ShareFragment.class);
        // A share of type 2 with a JSON array copies its fifth element, the download URL, to the
        // clipboard.
        js(share, "GZShare", "share", 2, "[\"\",\"\",\"\",\"好玩\",\"https://dl.example/game.apk\"]");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://dl.example/game.apk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已将游戏下载地址复制到剪切板", toast());
        // Data that does not parse as JSON ends in the failure toast.
        js(share, "GZShare", "share", 0, "not json");
        assertEquals("获取分享数据失败", toast());
        js(share, "GZShare", "close");
        assertTrue(page.isFinishing());

        page = open(37, null);
        // Tag 37 shows AgreementFragment, whose page carries this user's id.
        String service = loadPage(shown(page, AgreementFragment.class));
        assertTrue(service, service.contains("客服中心") && service.contains(user.optString("user_id")));

        page = open(39, "1");
        BrowserFragment phone = shown(page, BrowserFragment.class);
        assertTrue(loadPage(phone).contains("绑定手机"));
        // bindSuccess shows a toast and finishes the page.
        js(phone, "GZBind", "bindSuccess", "13800001111");
        assertEquals("绑定成功", toast());
        assertTrue(page.isFinishing());
        // An expired session on the page the game opened switches account.
        page = open(39, "1");
        // sessionExpired finishes the page; its result reaches the game as switchAccountNotify.
        js(shown(page, BrowserFragment.class), "GZBind", "sessionExpired", "登录已过期");
        returnToGame(page, 39);
        assertTrue(toGame.toString(), toGame.get(toGame.size() - 1).startsWith("switchAccountNotify"));

        // Tag 313 shows its data as the dialog's message; the negative button leads on to
        // VerifyFragment.
        page = open(313, "本游戏已停止运营");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本游戏已停止运营", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        VerifyFragment games = shown(page, VerifyFragment.class);
        assertNotNull(games);
        assertTrue(loadPage(games).contains("更多游戏"));
    }
}
