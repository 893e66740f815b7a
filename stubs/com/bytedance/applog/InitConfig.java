/*
 * Stand-in for the ad SDK's (AppLog) init settings. It keeps what it is given, so tests can
 * check how the SDK was set up.
 */
package com.bytedance.applog;

public class InitConfig {

    public final String appId;
    public final String channel;
    public int uriConfig;
    public boolean enablePlay;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }
}
