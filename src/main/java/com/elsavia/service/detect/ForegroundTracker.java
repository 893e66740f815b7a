/*
 * Measures how long the app's activities stay in front and hands the totals to a listener. Each
 * resumed activity gets a record, keyed by its hashCode. A main-looper timer tick closes the
 * current record and reopens it, adding the elapsed time to a running total and a text log. flush
 * then passes the total, the start time and the log to the listener and clears them. The first
 * activity created also triggers a one-time report through Reporter. When the last activity is
 * destroyed, stop flushes and resets all state.
 */
package com.elsavia.service.detect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.elsavia.tool.LogUtil;

/**
 * 前台检测器
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks, Reporter.Callback, TimerHandler.Callback {

    private Context context;
    private Reporter reporter;
    /**
     * Count of activities created minus those destroyed. It rises in onActivityCreated and falls
     * in onActivityDestroyed, and reaching zero on destroy ends the session.
     */
    public int activityCount = 0;
    /**
     * Holds one entry per measured interval in the form name:duration:recordStart|. clearRecords
     * replaces it after each flush.
     */
    private StringBuffer sessionLog;
    /**
     * Moment the report window opened. tryReport sets it once, and later retries reuse the same
     * value; only reset puts it back to zero.
     */
    private long startTime = 0;
    /**
     * Records keyed by activity hashCode. The same activity resumed again overwrites its entry.
     */
    private SparseArray<ActivityRecord> activities = new SparseArray<>();
    /**
     * Set once the report has been handed to Reporter, so later tryReport calls return at once
     * until reset.
     */
    private volatile boolean reported = false;

    public DetectListener listener;
    /**
     * hashCode of the most recently resumed activity. onTick measures this record only.
     */
    public volatile int currentActivityId = 0;
    /**
     * Sum of the measured durations since the last flush. flush sends it only when it is above
     * zero.
     */
    private long totalDuration;
    public TimerHandler timer;

    /**
     * Per-activity timing state. startTime is the first resume and stays fixed across reopenings;
     * expireTime is the last checkpoint from which the next duration is measured.
     */
    final class ActivityRecord {

        String activityName;
        int resumeCount;
        long startTime;
        long expireTime;

        public ActivityRecord(String activityName, int resumeCount, long startTime, long expireTime) {
            this.activityName = activityName;
            this.resumeCount = resumeCount;
            this.startTime = startTime;
            this.expireTime = expireTime;
        }

    }

    public ForegroundTracker(Application application) {
        context = application.getApplicationContext();
        reporter = new Reporter(context);
        // The timer runs on the main looper, so onTick runs on the same thread as the lifecycle
        // callbacks.
        timer = new TimerHandler(Looper.getMainLooper(), this);
        // Registration makes this tracker see every activity of the application from now on.
        application.registerActivityLifecycleCallbacks(this);
        reset();
    }

    private void reset() {
        currentActivityId = 0;
        activities.clear();
        clearRecords();
        reported = false;
        startTime = 0;
    }

    private void clearRecords() {
        totalDuration = 0;
        sessionLog = new StringBuffer();
    }

    /**
     * Emits only when some time was measured, but always clears the total and the log, so an empty
     * session produces no callback.
     */
    private void flush() {
        if (listener != null && totalDuration > 0) {
            listener.onSession(totalDuration, startTime, sessionLog.toString());
        }

        clearRecords();
    }

    /**
     * reopen parameter: true means this activity not close
     */
    public boolean closeActivity(int activityHashCode, boolean reopen) {
        long now = System.currentTimeMillis();
        ActivityRecord record = activities.get(activityHashCode);

        // The check is strict. A record whose checkpoint is in the current millisecond is not
        // closed, and the method returns false.
        if (record != null && record.expireTime < now) {
            activities.remove(activityHashCode);
            if (reopen) {
                // Reopening keeps the name and the first start, bumps resumeCount and moves the
                // checkpoint to now. For example, a record resumed at 1000 and ticked at 6000 adds
                // 5000 and restarts measuring from 6000.
                activities.append(activityHashCode, new ActivityRecord(record.activityName, record.resumeCount+1, record.startTime, now));
            }

            // The duration runs from the last checkpoint, not from the first resume. The log entry
            // pairs it with the fixed first start, such as Name:5000:1000|.
            long duration = now - record.expireTime;
            totalDuration += duration;
            sessionLog.append(record.activityName).append(":").append(duration).append(":")
                    .append(record.startTime).append("|");

            return true;
        }

        return false;
    }

    /**
     * 接口Reporter.Callback
     */
    @Override
    public void onReportResult(long amount, boolean nextCreatedEmpty, boolean lastResumedEmpty) {
        if (listener != null) listener.onReportResult(amount, nextCreatedEmpty, lastResumedEmpty);
    }

    /**
     * 接口ActivityLifecycleCallbacks，进入前台
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Tried before the increment, so only the transition from zero activities triggers a
        // report attempt.
        if (activityCount == 0) tryReport(true);
        activityCount++;
        LogUtil.d("onActivityCreated: " + activityCount);
    }

    /**
     * 接口ActivityLifecycleCallbacks，离开前台
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
        // The last activity leaving ends the session: the timer stops, the remaining time is
        // flushed and all state is reset.
        if (activityCount == 0) stop();
        LogUtil.d("onActivityDestroyed: " + activityCount);
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {

        long now = System.currentTimeMillis();
        currentActivityId = activity.hashCode();
        // The checkpoint starts equal to the resume time, so the first tick or pause measures from
        // the moment of resume.
        activities.append(currentActivityId, new ActivityRecord(activity.getClass().getName(), 0, now, now));
        // The running flag is set here before the first delayed message, so further resumes do not
        // queue a second start.
        if (!timer.running) {
            LogUtil.d("TimerHandler", "start");
            timer.running = true;
            timer.sendEmptyMessageDelayed(1, timer.interval);
        }
        LogUtil.d("onActivityResumed: " + activities.size());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause closes the record without reopening it. The time since the last checkpoint is
        // added, and the entry leaves the array.
        closeActivity(activity.hashCode(), false);
        LogUtil.d("onActivityPaused: " + activities.size());
    }

    /**
     * 接口TimerHandler.Callback
     */
    @Override
    public void onTick() {
        // A false result means the current activity has no open record, as after a pause, or was
        // just checkpointed, so the timer is stopped.
        if (!closeActivity(currentActivityId, true)) {
            timer.stop();
        }
        // Each tick flushes, so the listener receives one batch per interval.
        flush();
    }

    public void stop() {
        timer.stop();
        flush();
        reset();
    }

    // try report if allowed, confirm startTime
    void tryReport(boolean checkPermission) {
        if (reported) return;
        // The start time is fixed even when the permission check then fails. A later retry
        // therefore reports the original start.
        if (startTime == 0) startTime = System.currentTimeMillis();
        // Without the phone-state permission, the method returns before the reported flag is set,
        // so a later call can still report.
        if (checkPermission && !hasPhoneStatePermission()) {
            return;
        }
        reported = true;
        reporter.report(startTime, this);
    }

    private boolean hasPhoneStatePermission() {
        // Before Android M, permissions are granted at install, so the check counts as passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

}
