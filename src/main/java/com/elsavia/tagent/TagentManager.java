/*
 * Collects counted events and uploads them. Every action runs serially on one worker
 * HandlerThread. onEvent posts an EventTask that feeds EventCache. Action 1 turns a snapshot of
 * the cache into text lines, encrypts them and writes them through FileStore, and clears the cache
 * only if the write succeeds. Action 2 reads everything FileStore holds, packs it and uploads it,
 * guarded by the uploader's uploading flag. init must run once before events or actions are
 * accepted; until then they are dropped silently.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.tagent.monitor.MonitorDump;
import com.elsavia.tagent.monitor.MonitorStats;
import com.elsavia.tool.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 主对外访问入口，包括初始化、事件触发入口。
 */
public class TagentManager implements TagentApi, FileStore.Listener, Uploader.Listener, Uploader.Callback {

    /**
     * cacheLimit and uploadInterval are copied from the config in init.
     */
    int cacheLimit;
    long uploadInterval;
    private boolean initialized = false;
    Handler workerHandler;
    EventCache cache;
    private FileStore fileStore;
    private Uploader uploader;
    /**
     * Runnable form of the flush action, so it can be posted or scheduled like any task.
     */
    Runnable flushTask = new Runnable() {
        @Override public void run() {
            handleAction(1);
        }
    };

    private HandlerThread workerThread = new HandlerThread("TagentManager", Process.THREAD_PRIORITY_DEFAULT);

    /**
     * 构造方法，依赖组件类进行装配。
     */
    public TagentManager(Context context, Encryptor encryptComponent) {

        // The thread must be started before getLooper can hand back its looper for the worker
        // handler.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        cache = new EventCache();
        fileStore = new FileStore(context, encryptComponent);
        uploader = new Uploader(encryptComponent);

        // After an upload, both this manager and the file store receive the uploader's listener
        // calls.
        uploader.addListener(this);
        uploader.addListener(fileStore);
        fileStore.listener = this;
        uploader.callback = this;
    }

    /**
     * 初始化配置，只生效一次。
     */
    @Override
    public final void init(Context context, TagentConfig config) {
        // Repeated init calls return early, so the first config stays in effect.
        if (workerHandler == null || initialized) return;
        if (TagentDebug.enabled) Log.d("TagentManager", config.toString());
        fileStore.storeOption = config.fileStoreOption;
        uploader.uploadOption = config.uploaderOption;
        uploader.context = context;
        CommonParams.init(context);
        CommonParams.setAppKey(config.appKey);
        CommonParams.setAppVersion(config.appVersion);
        CommonParams.setChannel(config.channel);
        CommonParams.setSdkVersion(config.sdkVersion);
        CommonParams.setAppId(config.appId);
        cacheLimit = config.cacheLimit;
        uploadInterval = config.uploadInterval;

        if (TagentDebug.enabled) MonitorStats.init(context);
        initialized = true;
    }

    /**
     * 事件入口，交给工作线程处理。
     */
    @Override
    public final void onEvent(final String eventKey, final HashMap<String, String> eventValue) {
        if (workerHandler == null || !initialized) return;
        // Events are handled on the worker thread in the order they were posted.
        workerHandler.post(new EventTask(this, eventValue, eventKey));
    }

    public final void handleAction(final int action) {
        if (workerHandler == null || !initialized) return;
        // push action to worker
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case 1:
                        if (TagentDebug.enabled) Log.d("TagentManager", "action flush");
                        // Both actions lock the class object, so a flush and an upload never
                        // overlap even if posted from different instances.
                        synchronized (TagentManager.class) {
                            boolean saveResult = false;
                            HashMap<String, Integer> events = cache.snapshot();
                            if (events.isEmpty()) {
                                LogUtil.d("TagentModel", "begin save to file but cache empty, quit");
                            } else {
                                // All lines written in one flush share a single timestamp.
                                String stm = TagentUtil.timestamp();
                                StringBuilder builder = new StringBuilder();
                                // Each line has the form key + ev_vl=count + `stm=timestamp + `
                                // and a newline. For example, key k with count 3 gives
                                // kev_vl=3`stm=T` followed by a newline.
                                for (String key : events.keySet()) {
                                    builder.append(key);
                                    builder.append("ev_vl=");
                                    builder.append(events.get(key));
                                    builder.append("`stm=");
                                    builder.append(stm);
                                    builder.append("`\n");
                                }
                                if (TagentDebug.enabled) Log.d("TagentModel", "save to file " + builder.toString());
                                String encrypted = fileStore.encryptor.encrypt(builder.toString());
                                LogUtil.d("TagentModel", "encrypted upload content: ".concat(String.valueOf(encrypted)));
                                // An empty encryption result skips the write. saveResult stays
                                // false and the cached events remain.
                                if (!TextUtils.isEmpty(encrypted)) {
                                    saveResult = fileStore.write(encrypted.getBytes());
                                    LogUtil.d("TagentModel", "save file result : ".concat(String.valueOf(saveResult)));
                                    if (saveResult && TagentDebug.enabled) MonitorDump.logSavedEvents(events);
                                }
                            }
                            // The cache is cleared only after a successful write, so events whose
                            // write failed are kept for the next flush.
                            if (saveResult) {
                                cache.events.clear();
                            } else {
                                cache.snapshot().isEmpty();
                                if (TagentDebug.enabled) Log.e("TagentManager", "save to file fail!!!");
                            }
                        }
                        break;
                    case 2:
                        if (TagentDebug.enabled) Log.d("TagentManager", "action upload");
                        synchronized (TagentManager.class) {
                            TagentUtil.prepareUpload(uploader.context);
                            // The return exits the posted runnable and releases the lock without
                            // touching the flag set by the upload already running.
                            if (uploader.uploading) {
                                if (TagentDebug.enabled)
                                    Log.d("TagentManager", "limit by time or uploading now");
                                return;
                            }
                            uploader.uploading = true;
                            List<String> uploadList = fileStore.readAll();
                            if (uploadList == null || uploadList.isEmpty()) {
                                if (TagentDebug.enabled) Log.d("TagentManager", "upload list from file is empty");
                            } else {
                                if (TagentDebug.enabled) MonitorDump.logUploadList(uploadList);
                                // Any failure in refresh, pack or upload is caught, so the flag
                                // reset below still runs.
                                try {
                                    CommonParams.refresh();
                                    uploader.upload(uploader.pack(uploadList));
                                } catch (Throwable ignored) {
                                    // 忽略异常，保证uploading标志被复位
                                }
                            }
                            uploader.uploading = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public final void onFinish() {

    }

    @Override
    public final void onUploadSuccess(int size) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("rst", "1");
        hashMap.put("size", String.valueOf(size));
        if (TagentDebug.enabled) {
            int eventCount = MonitorStats.eventCount();
            int saveCount = MonitorStats.saveCount();
            int getCount = MonitorStats.getCount();
            int cacheCount = cache.count();
            Log.d("TagentManager", "event count " + eventCount + " save count " + saveCount + " get count " + getCount + "cache count " + cacheCount);
            if (saveCount >= getCount) {
                hashMap.put("ev_cnt", String.valueOf(eventCount));
                hashMap.put("sv_cnt", String.valueOf(saveCount));
                hashMap.put("get_cnt", String.valueOf(getCount));
                hashMap.put("cch_cnt", String.valueOf(cacheCount));
                MonitorStats.appendLine("upl_suc.log", String.valueOf(eventCount) + "," + saveCount
                        + "," + getCount + "," + cacheCount);
            }

            // 上报cache和文件的情况
            MonitorStats.writeCount("on_event.log", cacheCount);
            MonitorStats.writeCount("save_file.log", 0);
            MonitorStats.writeCount("get_file.log", 0);
        }
        hashMap.put("ev_ct", "monitor");
        hashMap.put("ev_ac", "upSuc");
    }

}
