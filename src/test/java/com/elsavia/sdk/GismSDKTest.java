/*
 * Drives the analytics path of ReportManager and GismSDK under Robolectric against the local
 * SdkServer, with the UC ad setting placed in the manifest meta-data. setUp resets the shared
 * singletons, installs that setting and reruns the application's onCreate so the plugin comes from
 * it. Each test then launches MainActivity, feeds events, permission results or lifecycle steps,
 * and waits on the requests SdkServer received. Uploads are checked as text of backtick-separated
 * key=value records, and the helpers sync with the main looper clock and the analytics worker
 * thread before files or timers are inspected.
 */
package com.elsavia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elsavia.service.detect.ForegroundTracker;
import com.melrolor.TestSupport;
import com.melrolor.game.web.MainActivity;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.crypto.Crypto;
import com.melrolor.group.report.ReportManager;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stub.SdkServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The UC plugin as the app creates it (ad setting in the manifest meta-data) driving GismSDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elsavia.service.detect.ForegroundTracker")
public class GismSDKTest {

    /**
     * Used both for the permission results and for the grant; its order matches the two entries of
     * each denied array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SdkServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * A process-wide instance, so its plugin list is replaced with a fresh one in setUp.
     */
    private final ReportManager reports = ReportManager.getInstance;

    @Before
    public void setUp() throws Exception {
        // Runs first: it clears the state of earlier tests before the meta-data and onCreate below
        // set up this one's.
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("ad_sdk_setting", "com.melrolor.plugin.ad.UcPlugin,uc_app,Demo");
        // Placed in applicationInfo, where manifest meta-data sits, before onCreate runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        TestSupport.setField(AppHolder.getInstance, "channel", null);
        // A new list, so only plugins added during this setUp remain.
        TestSupport.setField(reports, "plugins", new ArrayList<>());
        TestSupport.setStatic(MainActivity.class, "instance", null);
        // Android creates the manifest's SdkApplication before any page: its start runs again
        // here, now that the ad setting is in place.
        app.onCreate();
    }

    /** The game page, the first page of the app. */
    private void launch() {
        // setup() takes the page through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Drops the ad setting from the preference memory cache so the next test begins without
        // it.
        PreferenceCache.CACHE.removeMemoryValue("ad_sdk_setting");
        TestSupport.stopServer(server);
    }

    @Test
    public void eventsAreCountedAndUploadedAndAFailedUploadKeepsTheFile() throws Exception {
        launch();
        // The login callback with is_register true is what yields the register record below.
        reports.onLoginSuccess(0, new JSONObject().put("is_register", true).put("user_id", "42"));
        reports.init(activity, new JSONObject().put("req_type", "create_role"));
        // The repeated create_role is counted, not listed twice: its record below carries ev_vl=2.
        reports.init(activity, new JSONObject().put("req_type", "create_role"));
        reports.init(activity, new JSONObject().put("req_type", "role_upgrade").put("role_level", 7));
        reports.reportPay(0, new JSONObject().put("total_fee", 600).put("order_id", "o1"));
        // Exit sends everything collected; SdkServer receives it under ta.
        reports.onExit(0);
        TestSupport.waitFor(() -> server.received("ta").size() == 1);
        String upload = server.received("ta").get(0).toString();
        assertTrue(upload, upload.contains("ev_key=register`ev_ac=register`ev_ct=gism`success=1`type=account`ev_vl=1`"));
        assertTrue(upload, upload.contains("ev_key=create_role`ev_ac=create_role`ev_ct=gism`ev_vl=2`"));
        assertTrue(upload, upload.contains("ev_key=upgrade`ev_ac=upgrade`ev_ct=gism`level=7`ev_vl=1`"));
        assertTrue(upload, upload.contains("ev_key=pay`amount=600`ev_ac=pay`ev_ct=gism`success=1`ev_vl=1`"));
        File file = new File(app.getFilesDir(), "tagent_events");
        // A successful upload leaves no events file; waiting for the worker makes sure its file
        // step has run before the check.
        awaitWorker();
        assertFalse(file.exists());

        // With the server down the upload fails and the record is kept encrypted in tagent_events;
        // it starts with the new pay event because the earlier ones went out in the first upload.
        server.up = false;
        reports.reportPay(0, new JSONObject().put("total_fee", 300));
        reports.onExit(0);
        awaitWorker();
        String saved = new String(Files.readAllBytes(file.toPath())).trim();
        assertTrue(Crypto.decrypt(saved).startsWith("ev_key=pay`amount=300`"));
    }

    @Test
    public void trackerRecordsSessionsAndReportsOnceAfterTheLaunchReport() throws Exception {
        launch();
        Robolectric.buildActivity(Activity.class).create();
        // 31 s covers the tracker's tick, which closes the first session piece at 30000 ms after
        // launch.
        idle(Duration.ofSeconds(31));
        controller.pause();
        idle(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> server.received("ac").size() == 1);
        // Without the permissions granted, td is held back until a permission result arrives.
        assertTrue(server.received("td").isEmpty());

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        TYSDK.API.onRequestPermissionsResult(activity, ReportManager.PERMISSION_REQUEST_CODE, PERMISSIONS, denied);
        // The second denial sends ag again but no second td, as the wait below checks.
        TYSDK.API.onRequestPermissionsResult(activity, ReportManager.PERMISSION_REQUEST_CODE, PERMISSIONS, denied);
        TestSupport.waitFor(() -> server.received("ag").size() == 2 && server.received("td").size() == 1);

        controller.resume();
        reports.onExit(0);
        TestSupport.waitFor(() -> server.received("ta").size() == 1);
        String upload = server.received("ta").get(0).toString();
        String page = MainActivity.class.getName();
        assertTrue(upload, upload.contains("dur=30000`ev_ac=session`ev_ct=detect`log=" + page + ":30000:"));
        // the second piece: from the tick to the pause
        assertEquals(upload, 2, upload.split("ev_ac=session`ev_ct=detect`log=" + page + ":").length - 1);
        // Once exit has run, no tick message of what 1 is left queued on the tracker's timer.
        assertFalse(((ForegroundTracker) getStatic("tracker")).timer.hasMessages(1));
    }

    @Test
    public void theLaunchIsReportedOnceAndTheGamePageTimedAcrossSdkPages() throws Exception {
        // Granted before launch, so td goes out right after start instead of waiting for a
        // permission result.
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch();
        TestSupport.waitFor(() -> server.received("td").size() == 1);
        // 600 ms on the looper clock lets the delayed login start the SDK page for result.
        idle(Duration.ofMillis(600));
        TestSupport.waitFor(() -> server.received("ag").size() == 1
                && shadowOf(activity).peekNextStartedActivityForResult() != null);

        // The login page the game asks for opens and closes twice, in Android's order.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        for (int i = 0; i < 2; i++) {
            controller.pause();
            ActivityController<GZYXActivity> page = Robolectric.buildActivity(GZYXActivity.class, login).setup();
            page.pause();
            controller.resume();
            // Stop and destroy come after the game's resume, as when a finished page is torn down
            // behind the returning one.
            page.stop().destroy();
        }
        idle(Duration.ofSeconds(30));
        reports.onExit(0);
        TestSupport.waitFor(() -> server.received("ta").size() == 1);
        // Still one td: the SDK page visits did not count as another launch.
        assertEquals(1, server.received("td").size());
        // after the SDK pages, the game page until the timer's tick (tens of seconds)
        String upload = server.received("ta").get(0).toString();
        // (?s) lets .* cross newlines; a GZYXActivity piece must be followed, after the bar, by
        // the game page's piece with exactly five digits of duration, such as 30000, so between
        // 10000 and 99999 ms.
        assertTrue(upload, upload.matches("(?s).*GZYXActivity:\\d+:\\d+\\|" + MainActivity.class.getName() + ":\\d{5}:.*"));
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Object getStatic(String name) throws Exception {
        // Reads a private static field of GismSDK by reflection.
        Field field = GismSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Waits until the analytics worker thread has run everything posted so far. */
    private static void awaitWorker() throws Exception {
        Object manager = getStatic("manager");
        Field field = manager.getClass().getDeclaredField("workerHandler");
        field.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((Handler) field.get(manager)).post(latch::countDown);
        // The handler runs posts in order, so the latch counts down only after all earlier work;
        // the test fails if that takes more than 10 s.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }
}
