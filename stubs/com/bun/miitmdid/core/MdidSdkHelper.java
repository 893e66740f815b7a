/*
 * Stand-in for the device OAID service (MSA). This machine has no OAID provider, so it answers
 * through the listener as such a device does: not supported, no identifier.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        listener.OnSupport(false, new IdSupplier() {
            @Override
            public String getOAID() {
                return "";
            }
        });
        // -1: this device does not support OAID
        return -1;
    }
}
