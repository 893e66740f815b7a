package com.elsavia.service.detect;

/**
 * 前台检测的结果：页面停留记录与启动上报的应答。
 */
public interface DetectListener {

    /**
     * @param duration   本段记录的停留总时长（毫秒）
     * @param startTime  本次启动的时间
     * @param sessionLog "页面类名:时长:进入时间|" 的串联
     */
    void onSession(long duration, long startTime, String sessionLog);

    void onReportResult(long amount, boolean nextCreatedEmpty, boolean lastResumedEmpty);
}
