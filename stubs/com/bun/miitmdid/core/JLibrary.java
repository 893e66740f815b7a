/*
 * Stand-in for the device OAID service's loader (MSA). There is no such service on this machine;
 * loading needs no work here.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
