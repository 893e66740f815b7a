/*
 * Holds the four settings GismSDK.init reads: the Application, app ID, app name and channel. They
 * are collected through the Builder from newBuilder and then fixed, since every field is final and
 * the constructor is private. Any setter left uncalled leaves its field null.
 */
package com.elsavia.sdk;

import android.app.Application;

/**
 * GismSDK 的初始化配置：应用、应用ID、应用名称、渠道。
 */
public final class GismConfig {

    /**
     * Package-private, so GismSDK.init reads these directly without getters.
     */
    final Application application;
    final String appID;
    final String appName;
    final String appChannel;

    private GismConfig(Builder builder) {
        application = builder.application;
        appID = builder.appID;
        appName = builder.appName;
        appChannel = builder.appChannel;
    }

    public static Builder newBuilder(Application application) {
        return new Builder(application);
    }

    public static final class Builder {

        private final Application application;
        private String appID;
        private String appName;
        private String appChannel;

        private Builder(Application application) {
            this.application = application;
        }

        public Builder appID(String appID) {
            this.appID = appID;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        /**
         * Copies the builder's current values, so setters called on the same Builder afterwards do
         * not change a GismConfig already built.
         */
        public GismConfig build() {
            return new GismConfig(this);
        }
    }
}
