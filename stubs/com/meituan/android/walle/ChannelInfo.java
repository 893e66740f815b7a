/*
 * Stand-in for the packer's channel reader (Walle), which no registry serves here: the channel
 * information that the packer wrote into the APK's signing block.
 */
package com.meituan.android.walle;

import java.util.Map;

public class ChannelInfo {

    private final Map<String, String> extraInfo;

    public ChannelInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
