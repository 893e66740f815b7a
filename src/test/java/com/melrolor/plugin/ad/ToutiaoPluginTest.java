/*
 * Runs the ad plugin named in the ad_sdk_setting meta-data inside a started MainActivity, and
 * checks when it initializes and what it reports. The meta-data string gives the plugin class, an
 * app id and one further value; setUp writes it into the package info before the activity is
 * built, so start-up reads it. Results are checked two ways: the static lists AppLog.inits and
 * GameReportHelper.events record the initializations and events, and the server's "ag" requests,
 * grouped by the type in slot 1, show the reports sent. reset() clears the shared static state
 * both before and after each test, so the tests don't affect each other.
 */
package com.melrolor.plugin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.melrolor.TestSupport;
import com.melrolor.game.web.MainActivity;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.plugin.BaseChannel;
import com.melrolor.group.report.ReportManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Toutiao ad plugin as the app runs it: named by the manifest meta-data ad_sdk_setting. */
@RunWith(RobolectricTestRunner.class)
public class ToutiaoPluginTest {

    /**
     * The permission list passed back to the activity with each result.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    private SdkServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears static state left by an earlier test before anything starts.
        reset();
        server = TestSupport.startServer();
        Bundle meta = new Bundle();
        meta.putString("ad_sdk_setting", "com.melrolor.plugin.ad.ToutiaoPlugin,123456,demo");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data must be in place before MainActivity is built, because the plugin is
        // created from it during start-up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        activity = TestSupport.useDialogChannel(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Lets start-up run, then waits for the channel's dialog to show; the second test later
        // uses that dialog to log in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
        reset();
    }

    private static void reset() throws Exception {
        // Resets the singletons the app keeps across tests: MainActivity's static instance, the
        // channel AppHolder chose, and the report plugins list.
        TestSupport.setStatic(MainActivity.class, "instance", null);
        TestSupport.setField(AppHolder.getInstance, "channel", null);
        TestSupport.setField(ReportManager.getInstance, "plugins", new ArrayList<>());
        AppLog.inits.clear();
        GameReportHelper.events.clear();
    }

    private List<JSONArray> adReports(String type) {
        List<JSONArray> list = new ArrayList<>();
        for (JSONArray report : server.received("ag")) {
            // Slot 1 of each "ag" report holds its type: "1" after init, "3" after login and "4"
            // after pay.
            if (type.equals(report.optString(1))) {
                list.add(report);
            }
        }
        return list;
    }

    @Test
    public void startCreatesPluginAndPermissionResultInitsOnce() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Start-up asks for permissions with the report manager's request code, and initialization
        // waits for the answer.
        assertEquals(ReportManager.PERMISSION_REQUEST_CODE, request.requestCode);
        assertTrue(AppLog.inits.isEmpty());

        // A denied result is followed by a granted one, and only one init is expected across both,
        // with app id 123456 and channel "1".
        activity.onRequestPermissionsResult(request.requestCode, PHONE,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, PHONE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, AppLog.inits.size());
        assertEquals("123456", AppLog.inits.get(0).appId);
        assertEquals("1", AppLog.inits.get(0).channel);
        // Exactly one type-1 report reaches the server, and it is the only "ag" call made.
        TestSupport.waitFor(() -> adReports("1").size() == 1);
        assertEquals(1, server.received("ag").size());
    }

    @Test
    public void roleLoginAndPayReachSdkOnlyAfterInit() throws Exception {
        String role = "{\"req_type\":\"create_role\",\"role_id\":\"r7\"}";
        // Before the permission result the role event is dropped, not queued: after init, the
        // second submit's event is at index 0, and the total at the end is three.
        activity.submitGameInfo(role);
        assertTrue(GameReportHelper.events.isEmpty());

        activity.onRequestPermissionsResult(ReportManager.PERMISSION_REQUEST_CODE, PHONE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.submitGameInfo(role);
        assertEquals("create_role:r7", GameReportHelper.events.get(0));

        // The neutral button of the channel's dialog logs in as tt123; slot 8 of the type-3 report
        // carries that account's user id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> adReports("3").size() == 1);
        assertEquals(server.accounts.get("tt123").userId, adReports("3").get(0).optString(8));
        assertEquals("register:account,true", GameReportHelper.events.get(1));

        // getCallback is not public, so reflection fetches the channel's SdkCallback in order to
        // feed pay results to it directly.
        Method getCallback = BaseChannel.class.getDeclaredMethod("getCallback");
        getCallback.setAccessible(true);
        SdkCallback sdk = (SdkCallback) getCallback.invoke(AppHolder.getInstance.getChannel());
        JSONObject paid = new JSONObject().put("total_fee", 600).put("order_id", "O1");
        // Code -1 produces no report, and code 0 produces one type-4 report with the fee in slot 9
        // and the order id in slot 10.
        sdk.onPayResult(-1, paid);
        sdk.onPayResult(0, paid);
        TestSupport.waitFor(() -> adReports("4").size() == 1);
        JSONArray pay = adReports("4").get(0);
        assertEquals("600", pay.optString(9));
        assertEquals("O1", pay.optString(10));
        assertEquals(3, GameReportHelper.events.size());
    }
}
