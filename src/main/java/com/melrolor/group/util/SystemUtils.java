/*
 * Returns the device manufacturer from Build as the system name.
 */
package com.melrolor.group.util;

import android.os.Build;

public class SystemUtils {

    /**
     * 系统(厂商)名称
     */
    public static String getSystemName() {
        return Build.MANUFACTURER;
    }
}
