/*
 * Counts how often each event key was added. Every method synchronizes on the instance, so the
 * worker thread and readers see consistent counts.
 */
package com.elsavia.tagent;

import java.util.HashMap;

/**
 * 内存中的事件计数：事件键 -> 发生次数。
 */
final class EventCache {

    final HashMap<String, Integer> events = new HashMap<>();

    synchronized void add(String key) {
        Integer count = events.get(key);
        // The first add stores 1 and each repeat adds one, so three identical events give 3.
        events.put(key, count == null ? 1 : count + 1);
    }

    synchronized HashMap<String, Integer> snapshot() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new HashMap<>(events);
    }

    /**
     * 缓存中的事件总数
     */
    synchronized int count() {
        int count = 0;
        for (int value : events.values()) {
            count += value;
        }
        return count;
    }
}
