/*
 * Runnable for the manager's worker handler. It turns an event name and its parameters into one
 * cache key and counts that key. It then either triggers action 1 immediately or re-arms the
 * delayed flushTask.
 */
package com.elsavia.tagent;

import com.elsavia.tool.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 在工作线程中计数一个事件。事件键为 "ev_key=事件名`" 加上按名排序的 "名=值`"。
 * 缓存满时立即写文件，否则在 uploadInterval 之后写文件。
 */
final class EventTask implements Runnable {

    private final TagentManager manager;
    private final HashMap<String, String> eventValue;
    private final String eventKey;

    EventTask(TagentManager manager, HashMap<String, String> eventValue, String eventKey) {
        this.manager = manager;
        this.eventValue = eventValue;
        this.eventKey = eventKey;
    }

    @Override
    public void run() {
        // Sorting through TreeMap makes equal parameter sets give equal keys. For example, event
        // pay with {ev_ct=gism, amount=600, ev_ac=pay} gives
        // ev_key=pay`amount=600`ev_ac=pay`ev_ct=gism`.
        StringBuilder key = new StringBuilder("ev_key=").append(eventKey).append('`');
        for (Map.Entry<String, String> entry : new TreeMap<>(eventValue).entrySet()) {
            key.append(entry.getKey()).append('=').append(entry.getValue()).append('`');
        }
        manager.cache.add(key.toString());
        LogUtil.d("EventTask", "cache event " + key);
        // The pending flush is removed before deciding. A steady stream of events therefore keeps
        // postponing it until uploadInterval passes with no new event. A full cache skips the
        // delay entirely.
        manager.workerHandler.removeCallbacks(manager.flushTask);
        if (manager.cache.count() >= manager.cacheLimit) {
            manager.handleAction(1);
        } else {
            manager.workerHandler.postDelayed(manager.flushTask, manager.uploadInterval);
        }
    }
}
