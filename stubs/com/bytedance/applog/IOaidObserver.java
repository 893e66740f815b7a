/*
 * Stand-in for the ad SDK's (AppLog) OAID observer. This machine has no OAID provider, so the
 * AppLog stand-in keeps the observer and never calls it.
 */
package com.bytedance.applog;

public interface IOaidObserver {

    void onOaidLoaded(Oaid oaid);

    class Oaid {
        public final String id;

        public Oaid(String id) {
            this.id = id;
        }
    }
}
