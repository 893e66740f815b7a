/*
 * Drives the app-update path on Robolectric. MainActivity's start sends an "ad" request, and the
 * reply, set beforehand through server.update, decides whether a new-version dialog appears. The
 * tests press that dialog's buttons and then check what follows: the Range headers the server
 * received, the per-range records CacheDirs keeps for the URL, toasts, and the ACTION_VIEW install
 * intent the app starts. The helpers start(), offer(), install() and waitForInstall() are shared
 * by the tests, and each test sets server.update before calling start() because the reply is read
 * during start-up.
 */
package com.melrolor.group.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melrolor.TestSupport;
import com.melrolor.game.web.MainActivity;
import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.util.CacheDirs;
import com.melrolor.stub.SdkServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update offer that follows the config fetch at start, the three-range download and the
 * install request.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHandlerTest {

    /**
     * The file has 30001 bytes, so the three ranges are 0-9999, 10000-19999 and 20000-30000, with
     * the last range taking the odd byte.
     */
    private final byte[] apk = new byte[30001];
    private SdkServer server;
    private Application app;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // A fixed seed gives the same file content on every run, so the byte-for-byte comparison
        // after install can be repeated.
        new Random(6).nextBytes(apk);
        // The file is served at /files/game.apk, and url is what the update reply names as the
        // download address.
        server.files.put("game.apk", apk);
        url = server.baseUrl() + "/files/game.apk";
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /** Starts the app and waits until the update answer is handled; returns the offer shown. */
    private AlertDialog start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the start-up work posted on the main looper before the test waits on the server
        // side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waits until the server has received the single "ad" request whose reply carries the
        // update answer.
        TestSupport.waitFor(() -> server.received("ad").size() == 1);
        // When there is no update, no dialog ever appears, so the wait is capped at 300 ms and
        // start() then returns null.
        long end = System.currentTimeMillis() + 300;
        TestSupport.waitFor(() -> offer() != null || System.currentTimeMillis() > end);
        return offer();
    }

    private static AlertDialog offer() {
        AlertDialog found = null;
        // Keeps the last dialog that is still showing and whose title has the new-version prefix,
        // so a fresh offer made after a failure is chosen over the old dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && String.valueOf(shadowOf((AlertDialog) dialog).getTitle())
                    .startsWith("发现新版本")) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** The next install request among the started activities, or null. */
    private Intent install() {
        Intent intent;
        // Drains the recorded started activities and skips any that are not ACTION_VIEW; each call
        // consumes what it passes over, so a later call sees only later starts.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent waitForInstall() {
        // A one-element array lets the lambda hand the found intent out, because captured locals
        // must be effectively final.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> (found[0] = install()) != null);
        return found[0];
    }

    private void assertInstalled(Intent intent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's data path is resolved against the cache directory, and that file must equal
        // the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                intent.getData().getPath()).toPath()));
    }

    @Test
    public void updateIsOfferedDownloadedInThreeRangesAndInstalled() throws Exception {
        // Slot 0 "0" marks a non-forced offer; the other slots give the download URL, the message
        // and the version shown in the title.
        server.update = new String[]{"0", url, "修复若干问题", "2.6"};
        AlertDialog dialog = start();
        assertEquals("发现新版本 2.6", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        // A non-forced offer can be dismissed; its positive button starts the download.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalled(waitForInstall());
        List<String> ranges = new ArrayList<>(server.ranges);
        // The three ranges may arrive in any order, so they are sorted before the comparison.
        ranges.sort(null);
        assertEquals(List.of("bytes=0-9999", "bytes=10000-19999", "bytes=20000-30000"), ranges);
        // Once the download has finished, no range records remain for the URL.
        assertNull(CacheDirs.loadEntities(url));
    }

    @Test
    public void cancelledDownloadStopsAndResumesFromItsRecords() throws Exception {
        server.update = new String[]{"0", url, "", "2.6"};
        // A slow server keeps the download part-way through, so it can be cancelled after some
        // progress.
        server.slow = true;
        start().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 0);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        // After the cancel, the byte count is read, then read again 500 ms later; equal values
        // show the download has stopped and not merely slowed.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        long done = downloaded();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Some, but not all, of the file must be recorded, so that the resume below has work left
        // to do.
        assertTrue(done > 0 && done < apk.length);
        assertEquals(done, downloaded());
        assertNull(install());

        // Offered again, the download continues where each range stopped.
        server.slow = false;
        // Offers the update again by calling the handler directly with only download_url and
        // version, then accepts that offer.
        AppHolder.getInstance.getUpdateHandler().handleUpdate(null, new JSONObject()
                .put("download_url", url).put("version", "2.6"));
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalled(waitForInstall());
        // Three ranges come from the cancelled run and three from the resume.
        assertEquals(6, server.ranges.size());
        long requested = 0;
        for (String range : server.ranges.subList(3, 6)) {
            // substring(6) drops the "bytes=" prefix; each length is end minus start plus one, so
            // 0-9999 counts 10000 bytes.
            String[] bounds = range.substring(6).split("-");
            requested += Long.parseLong(bounds[1]) - Long.parseLong(bounds[0]) + 1;
        }
        // Together, the resumed ranges cover exactly the bytes that were still missing after the
        // cancel.
        assertEquals(apk.length - done, requested);
    }

    private long downloaded() {
        long bytes = 0;
        // Adds up the downloaded byte counts stored for each range record of the URL.
        for (DownloadEntity entity : CacheDirs.loadEntities(url)) {
            bytes += entity.getDownloadedBytes();
        }
        return bytes;
    }

    @Test
    public void forcedUpdateOfMissingFileReportsErrorAndOffersAgain() {
        // Slot 0 "1" forces the update, and the URL names a file the server does not have.
        server.update = new String[]{"1", server.baseUrl() + "/files/missing.apk", "", "3.0"};
        AlertDialog dialog = start();
        assertFalse(shadowOf(dialog).isCancelable());
        // A forced offer cannot be cancelled and hides its negative button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast a new offer replaces the old dialog, and no install is started.
        assertTrue(offer() != dialog && offer() != null);
        assertNull(install());
    }

    @Test
    public void noUpdateMeansNoDialog() {
        // With server.update left unset, no offer appears within the wait in start().
        assertNull(start());
    }
}
