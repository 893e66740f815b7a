/*
 * Runnable that retries the tracker's one-time report while skipping the permission check.
 */
package com.elsavia.service.detect;

public final class TryReportTask implements Runnable {

    final ForegroundTracker tracker;

    public TryReportTask(ForegroundTracker foregroundTracker) {
        tracker = foregroundTracker;
    }

    @Override public void run() {
        tracker.tryReport(false);
    }

}
