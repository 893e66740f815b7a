/*
 * Builds the statistics events that GismSDK.onEvent sends. Each static factory fixes the event
 * name. The chained setters add string parameters to one map, and build snapshots that map into an
 * Event. Every map starts with ev_ct and ev_ac, and no setter writes those keys.
 */
package com.elsavia.sdk;

import java.util.HashMap;

/**
 * 统计事件的构造：事件名（ev_ac）加各自的参数，ev_ct 为 "gism"。
 */
public final class GismEventBuilder {

    /**
     * 构造好的事件，交给 GismSDK.onEvent
     */
    public static final class Event {
        final String key;
        final HashMap<String, String> values;

        Event(String key, HashMap<String, String> values) {
            this.key = key;
            this.values = values;
        }
    }

    private final String key;
    private final HashMap<String, String> values = new HashMap<>();

    private GismEventBuilder(String key) {
        this.key = key;
        // ev_ac repeats the event name inside the map, so the name reaches EventTask both as the
        // event key and as a sorted parameter.
        values.put("ev_ct", "gism");
        values.put("ev_ac", key);
    }

    /**
     * 创建角色
     */
    public static GismEventBuilder onRoleEVent() {
        return new GismEventBuilder("create_role");
    }

    public static GismEventBuilder onUpgradeEvent() {
        return new GismEventBuilder("upgrade");
    }

    public static GismEventBuilder onRegisterEvent() {
        return new GismEventBuilder("register");
    }

    public static GismEventBuilder onPayEvent() {
        return new GismEventBuilder("pay");
    }

    public GismEventBuilder level(int level) {
        values.put("level", String.valueOf(level));
        return this;
    }

    public GismEventBuilder isRegisterSuccess(boolean success) {
        // isRegisterSuccess and isPaySuccess write the same "success" key, so calling both keeps
        // only the last one. true becomes "1" and false becomes "0".
        values.put("success", success ? "1" : "0");
        return this;
    }

    public GismEventBuilder registerType(String type) {
        values.put("type", type);
        return this;
    }

    public GismEventBuilder isPaySuccess(boolean success) {
        values.put("success", success ? "1" : "0");
        return this;
    }

    /**
     * 支付金额（分）
     */
    public GismEventBuilder payAmount(int amount) {
        values.put("amount", String.valueOf(amount));
        return this;
    }

    public Event build() {
        // Copies the map, so setters called later on this builder do not affect the returned
        // Event, and one builder can produce several events.
        return new Event(key, new HashMap<>(values));
    }
}
