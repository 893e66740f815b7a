/*
 * Stand-in for the ad SDK's (AppLog) game event reports, which is not part of this project. It
 * sends nothing; each event is recorded as "name:arg,arg..." in events, so tests can check it.
 */
package com.bytedance.applog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameReportHelper {

    public static final List<String> events = new CopyOnWriteArrayList<>();

    private GameReportHelper() {
    }

    public static void onEventCreateGameRole(String roleId) {
        events.add("create_role:" + roleId);
    }

    public static void onEventRegister(String method, boolean success) {
        events.add("register:" + method + "," + success);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId,
                                       int contentNum, String paymentChannel, String currency,
                                       boolean success, int amount) {
        events.add("purchase:" + contentNum + "," + currency + "," + success + "," + amount);
    }
}
