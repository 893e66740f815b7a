/*
 * Checks three answers of the SDK facade once MainActivity has started it: the minimum length of
 * the OAID and that it persists beyond the in-memory cache, the request signature built from
 * sorted, non-empty parameters, and the permission lists handed to Android at start and at login.
 * Before each test, setUp starts the server and builds a fresh MainActivity, and TestSupport swaps
 * in its dialog channel.
 */
package com.melrolor.group.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.melrolor.TestSupport;
import com.melrolor.game.web.MainActivity;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.util.AppUtils;
import com.melrolor.stub.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** TYSDK's own answers, with the SDK started by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TYSDKTest {

    private SdkServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = TestSupport.useDialogChannel(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    @Test
    public void oaidNeedsTenCharactersAndSurvivesTheMemoryCache() {
        // A value shorter than ten characters is not stored, so the OAID reads back empty.
        TYSDK.API.setOAID("short");
        assertEquals("", TYSDK.API.getOAID());
        TYSDK.API.setOAID("0123456789ab");
        // Clearing only the memory copy makes getOAID read the persisted value, which shows that
        // setOAID wrote beyond the cache.
        PreferenceCache.CACHE.removeMemoryValue("device_oaid");
        assertEquals("0123456789ab", TYSDK.API.getOAID());
    }

    @Test
    public void signSortsKeysSkipsEmptyValuesAndAppendsTheKey() throws Exception {
        JSONObject params = new JSONObject().put("b", "2").put("a", "1").put("c", "");
        // Expected input is a=1&b=2, with c skipped for its empty value and secret=1700000000
        // appended; that text is digested and upper-cased.
        assertEquals(AppUtils.digest("a=1&b=2&secret=1700000000").toUpperCase(),
                TYSDK.API.getSign(params, "1700000000"));
    }

    @Test
    public void loginAsksAndroidForTheGamesPermissions() {
        // Half a second of main-looper time lets the start-up permission request be made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, first.requestedPermissions);

        // The first non-empty list is kept and the empty one passed next leaves it in place, so
        // login asks for CAMERA and RECORD_AUDIO.
        TYSDK.API.setResultPermissions(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO});
        TYSDK.API.setResultPermissions(activity, new String[0]);
        TYSDK.API.login(activity);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
