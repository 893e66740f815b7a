/*
 * Base for a full-screen activity that hosts a web page. onCreate keeps the screen on, installs
 * the subclass content and calls initView and then initData. showWebView clears the container,
 * adds a GameWebView, loads the URL and covers it with a loading fragment until the page reports
 * finished. When a navigation bar is detected, the system bars are hidden on every focus gain and
 * on every layout pass. The web view is destroyed with the activity.
 */
package com.melrolor.game.web;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melrolor.group.core.AppHolder;

public abstract class BaseActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, WebCallback {

    private GameWebView webView;
    private LoadingFragment loadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When createContentView returns null, no content view is set and the window keeps its
        // default content.
        if (createContentView() != null) {
            setContentView(createContentView());
        }
        initView();
        initData();
    }

    protected abstract View createContentView();

    protected abstract void initView();

    protected abstract void initData();

    protected synchronized void showWebView(String url) {
        webView = new GameWebView(this, this);
        // getContainer removes all existing children first, so the new web view replaces the
        // subclass content and any earlier web view.
        getContainer().addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Listening to layout passes lets hideSystemUi reapply immersive mode whenever the layout
        // changes.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        webView.loadUrl(url);
        showLoading();
    }

    public synchronized void showLoading() {
        // Removes any loading fragment already shown, so only one is tracked and the field always
        // points to the current one.
        onPageFinished();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        loadingFragment = LoadingFragment.newInstance();
        // Allowing state loss lets the transaction commit even after the activity state has been
        // saved, where a plain commit would throw.
        transaction.replace(getContainerId(), loadingFragment, "load").commitAllowingStateLoss();
    }

    /**
     * 取消loading
     */
    @Override
    public synchronized void onPageFinished() {
        // The null check makes repeated page-finished calls harmless, since the field is cleared
        // after the first removal.
        if (loadingFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(loadingFragment).commitAllowingStateLoss();
            loadingFragment = null;
        }
    }

    /**
     * Falls back to the decor view when no view has the container id. Every call also clears the
     * container's children, which destroyWebView relies on to detach the view.
     */
    protected FrameLayout getContainer() {
        FrameLayout container = findViewById(getContainerId());
        if (container == null) {
            container = (FrameLayout) getWindow().getDecorView();
        }
        container.removeAllViews();
        return container;
    }

    protected int getContainerId() {
        return android.R.id.content;
    }

    /**
     * Compares the full display size with the size available to the app. For example, a real
     * height of 2400 against a usable 2280 gives 120, which counts as a bar. Before API 17 the
     * real metrics stay at zero, so the differences are negative and the result is false.
     */
    private boolean hasNavigationBar() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
        }
        int realHeight = dm.heightPixels;
        int realWidth = dm.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int widthBounds = realWidth - width;
        int heightBounds = realHeight - height;
        return widthBounds > 0 || heightBounds > 0;
    }

    protected void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!hasNavigationBar()) return;
            // Sticky immersive mode lets the bars reappear briefly on a swipe and hide again by
            // themselves.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public void onGlobalLayout() {
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    /**
     * On Lollipop and later the view is detached from the container before it is destroyed; on
     * older versions it is destroyed first. Clearing the field makes later calls do nothing.
     */
    protected void destroyWebView() {
        if (webView != null) {
            webView.clearCache(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getContainer();
                webView.removeAllViews();
                webView.destroy();
            } else {
                webView.removeAllViews();
                webView.destroy();
                getContainer();
            }
            webView = null;
        }
    }

    @Override
    public void openUrl(String url) {
        AppHolder.getInstance.getWebHelper().openUrl(this, url);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleScheme(String url) {
        AppHolder.getInstance.getWebHelper().openUrl(this, url);
    }
}
