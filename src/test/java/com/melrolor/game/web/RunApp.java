package com.melrolor.game.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app under Robolectric against the server stand-in on this machine and prints what
 * each screen shows. Not a test: run it with
 * mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        SdkServer server = TestSupport.startServer();
        System.out.println("[app] SDK server stand-in at " + server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        EditText name = (EditText) form.getChildAt(0);
        EditText password = (EditText) form.getChildAt(1);
        System.out.println("[screen] dialog \"" + shadowOf(dialog).getTitle() + "\": "
                + name.getHint() + " [" + name.getText() + "], " + password.getHint()
                + " [******], buttons " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " / " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        name.setText("demo");
        password.setText("demo123");
        System.out.println("[user] 注册 as demo");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> TYSDK.API.getUserID() != null);
        System.out.println("[sdk] logged in, user " + TYSDK.API.getUserInfo());
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof GameWebView) {
                System.out.println("[screen] game page " + shadowOf((GameWebView) child).getLastLoadedUrl());
            }
        }
        server.stop();
    }
}
