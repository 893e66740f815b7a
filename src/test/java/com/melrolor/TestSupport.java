package com.melrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melrolor.game.web.MainActivity;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.lifecycle.DefaultSdk;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.plugin.DialogChannel;
import com.melrolor.group.report.ReportManager;
import com.melrolor.sdk.api.network.download.OkHttpDownloader;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.stub.SdkServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Shared steps of the tests: the server stand-in, waiting for OkHttp's threads, and clearing the
 * process-wide singletons that Robolectric keeps between tests of one class.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server stand-in and clears the SDK's process-wide state of earlier tests. */
    public static SdkServer startServer() throws Exception {
        setStatic(MainActivity.class, "instance", null);
        setField(AppHolder.getInstance, "channel", null);
        setField(PreferenceCache.CACHE, "settingPrefs", null);
        setField(PreferenceCache.CACHE, "loginPrefs", null);
        ((Map<?, ?>) getField(PreferenceCache.CACHE, "memoryCache")).clear();
        ((List<?>) getField(ReportManager.getInstance, "plugins")).clear();
        setField(TYSDK.API, "plugin", new DefaultSdk());
        // FileProvider keeps the first test's cache folder as its root.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        setStatic(SdkUiManager.class, "instance", null);
        SdkServer server = new SdkServer();
        server.start();
        return server;
    }

    /**
     * Stops the server stand-in once the app's HTTP calls and background tasks of the test have
     * ended and their replies have run on the main looper, so that none reaches the next test.
     */
    public static void stopServer(SdkServer server) throws Exception {
        Dispatcher api = ((OkHttpClient) getField(ApiClient.API, "httpClient")).dispatcher();
        Dispatcher download = ((OkHttpClient) getField(OkHttpDownloader.OKHTTP, "client")).dispatcher();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> api.runningCallsCount() + api.queuedCallsCount() + download.runningCallsCount()
                + download.queuedCallsCount() + pool.getActiveCount() + pool.getQueue().size() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /**
     * Swaps the shipped SDK channel for DialogChannel, as a game whose gzyx_config names it would
     * run. Call right after the activity is set up, before its login starts (500 ms).
     */
    public static MainActivity useDialogChannel(MainActivity activity) {
        try {
            DialogChannel channel = new DialogChannel();
            setField(AppHolder.getInstance, "channel", channel);
            channel.init(activity, (SdkCallback) getField(TYSDK.API, "plugin"));
            return activity;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds (replies arrive on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
