/*
 * Builds a debug panel that fills an EditText with a diagnostic dump and lets buttons swap in the
 * contents of log files. The dump holds the ad setting, the common request params, the dynamic
 * config, the URL passed to newInstance, device info and user info. Repeated presses of one toggle
 * button turn on the logger, then switch log saving on by writing "1" to a flag file, and finally
 * write "0" to it. The press count lives in the instance, so a recreated fragment starts counting
 * from zero again.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.util.DeviceIdProvider;
import com.melrolor.sdk.api.util.CacheDirs;
import com.melrolor.sdk.api.util.DensityUtils;
import com.melrolor.group.util.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFragment extends BaseFragment {
    private Button toggleButton;
    private Button allLogButton;
    private Button crashLogButton;
    private Button subLogButton;
    private Button payLogButton;
    private EditText logView;

    /**
     * Counts toggle presses for this instance and is never reset, so from the 11th press on, every
     * press rewrites "0" to the flag file.
     */
    private int clickCount;

    /**
     * The URL goes into the arguments under WEB_LOAD_URL, the key bindData reads back; a fragment
     * built any other way has no such argument.
     */
    public static LogFragment newInstance(String url) {
        LogFragment f = new LogFragment();
        Bundle data = new Bundle();
        data.putString("WEB_LOAD_URL", url);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        // The layout and view ids are resolved by resource name at runtime, so these strings must
        // match the layout's resources exactly.
        View view = inflateLayout("gz_fragment_log");
        logView = view.findViewById(getIdRes("gz_log_tv"));
        toggleButton = view.findViewById(getIdRes("gz_log_btn_a"));
        allLogButton = view.findViewById(getIdRes("gz_log_btn_b"));
        crashLogButton = view.findViewById(getIdRes("gz_log_btn_c"));
        subLogButton = view.findViewById(getIdRes("gz_log_btn_d"));
        payLogButton = view.findViewById(getIdRes("gz_log_btn_zf"));

        // Every button registers this fragment, and onClick(int) tells them apart by comparing
        // against the same getIdRes lookups.
        payLogButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        allLogButton.setOnClickListener(this);
        crashLogButton.setOnClickListener(this);
        subLogButton.setOnClickListener(this);
        return view;
    }

    @Override
    protected boolean isCancelable() {
        return true;
    }

    @Override
    protected void bindData() {
        // Any exception here is only printed, and logView keeps its layout text. Examples are null
        // arguments when newInstance was bypassed, or null common params.
        try {
            JSONArray commonParams = ApiClient.API.getCommonParams();

            StringBuffer sb = new StringBuffer();
            sb.append("广告ID：" + PreferenceCache.CACHE.getMemoryValue("ad_sdk_setting"));
            sb.append("\n");
            // The common params appear twice in the dump, once after a "*" and once after the
            // phone-params label.
            sb.append("*" + commonParams.toString());
            sb.append("\n");
            sb.append("配置：" + PreferenceCache.CACHE.getDynamicConfig());
            sb.append("\n");
            sb.append(getArguments().getString("WEB_LOAD_URL"));
            sb.append("\n");
            sb.append("手机参数：" + commonParams.toString());
            sb.append("\n");
            sb.append(DensityUtils.getDeviceInfo(getActivity()));
            JSONObject json = TYSDK.API.getUserInfo();
            // User info is appended only when it is non-null, and with no newline before it.
            if (json != null)
                sb.append(json.toString());
            logView.setText(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClick(int id) {
        // Tracing the toggle presses: presses 1 to 3 only enable logView, and press 4 enables the
        // Logger. Each of presses 5 to 8 sets key_debug, writes "1" to .log_set and shows a toast.
        // Presses 9 and 10 change nothing, and press 11 and every later press writes "0".
        if (id == getIdRes("gz_log_btn_a")) {
            clickCount++;
            if (clickCount > 10) {
                DeviceIdProvider.writeFile("0", new File(CacheDirs.getLogDir(), ".log_set"), false);
                actions.showToast("已关闭日志保存");
            } else if (clickCount > 8) {
                // the 9th and 10th clicks change nothing
            } else if (clickCount > 4) {
                PreferenceCache.CACHE.putSetting("key_debug", "1");
                DeviceIdProvider.writeFile("1", new File(CacheDirs.getLogDir(), ".log_set"), false);
                actions.showToast("已开启日志保存，继续点击开测试环境");
            } else if (clickCount > 3) {
                Logger.setEnabled(true);
            }
            // This runs on every toggle press, whatever the count.
            logView.setEnabled(true);
        } else if (id == getIdRes("gz_log_btn_b")) {
            // TextUtils.isEmpty covers both null and "", so a missing or empty log file shows the
            // placeholder text instead.
            String s = DeviceIdProvider.readFile(new File(CacheDirs.getLogDir(), "log_all.log"));
            if (TextUtils.isEmpty(s)) {
                logView.setText("没有日志");
            } else {
                logView.setText(s);
            }
        } else if (id == getIdRes("gz_log_btn_c")) {
            // The crash log path comes from the application context, not from a log-directory file
            // name like the other two buttons use.
            String s = DeviceIdProvider.readFile(CacheDirs.getCrashLogFile(getActivity().getApplicationContext()));
            if (TextUtils.isEmpty(s)) {
                logView.setText("没有异常日志");
            } else {
                logView.setText(s);
            }
        } else if (id == getIdRes("gz_log_btn_d")) {
            String s = DeviceIdProvider.readFile(new File(CacheDirs.getLogDir(), "log_gzyx.log"));
            if (TextUtils.isEmpty(s)) {
                logView.setText("没有厂商日志");
            } else {
                logView.setText(s);
            }
        } else if (id == getIdRes("gz_log_btn_zf")) {
            actions.showToast("paylog");
        }
    }
}
