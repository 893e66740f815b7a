/*
 * Runs the app once under Robolectric with the shipped SDK channel and prints each screen along
 * the way. It waits for the game to open the SDK register/login page for result, prints that
 * page's texts, registers an account through its fields, hands the page's result back to the game,
 * then prints the user and the game page URL.
 */
package com.melrolor.game.web;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app under Robolectric against the server stand-in on this machine, with the shipped
 * SDK channel, and prints what each screen shows. Not a test: run it with
 * mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        SdkServer server = TestSupport.startServer();
        System.out.println("[app] SDK server stand-in at " + server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login starts 500 ms after the activity is set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A one-element array so the lambda can keep the intent it found.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Each poll consumes one started activity; the wait ends on the one with request code 31.
        TestSupport.waitFor(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && asked[0].requestCode == 31);
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, asked[0].intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder();
        // Views are looked up by resource name through CacheKeys.
        describe(page.findViewById(CacheKeys.getViewId(page, "gz_gzyx_main_fl_login")), screen);
        System.out.println("[screen] SDK register/login page (tag 31):" + screen);

        System.out.println("[user] 注册 as demo");
        ((EditText) page.findViewById(CacheKeys.getViewId(page, "gz_register_et_account"))).setText("demo");
        ((EditText) page.findViewById(CacheKeys.getViewId(page, "gz_register_et_password"))).setText("demo123");
        page.findViewById(CacheKeys.getViewId(page, "gz_register_btn_register")).performClick();
        // The page finishes itself once registration succeeds.
        TestSupport.waitFor(page::isFinishing);
        // Robolectric does not route the finished page's result back, so it is delivered to the
        // game by hand under the same request code 31.
        shadowOf(activity).callOnActivityResult(31, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        TestSupport.waitFor(() -> TYSDK.API.getUserID() != null);
        System.out.println("[sdk] logged in, user " + TYSDK.API.getUserInfo());
        // Only the content view's direct children are checked for the game page.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof GameWebView) {
                System.out.println("[screen] game page " + shadowOf((GameWebView) child).getLastLoadedUrl());
            }
        }
        TestSupport.stopServer(server);
    }

    /** Each text on the page: a field as hint [text], a button as [label]. */
    private static void describe(View view, StringBuilder out) {
        // A hidden view and all its children print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are tested before TextView because both extend TextView and would
        // otherwise print as plain text.
        if (view instanceof EditText) {
            out.append(' ').append(((EditText) view).getHint()).append(" [").append(((EditText) view).getText()).append(']');
        } else if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof TextView) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
