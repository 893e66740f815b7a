/*
 * Starts the MdidSdkHelper identifier SDK and receives its answer as the listener. initAndLog
 * passes itself to InitSdk and logs the returned code, and OnSupport later stores a non-empty OAID
 * through TYSDK.API.setOAID, which is what MsaSDK checks to skip retrieval. The constructor's
 * context is only tested for null before storing.
 */
package com.melrolor.plugin.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.melrolor.group.api.TYSDK;

public class OaidInitializer implements IIdentifierListener {

    private Context context;

    public OaidInitializer(Context context) {
        this.context = context;
    }

    public void initAndLog(Context context) {
        int errorCode = initSdk(context);
        Log.d("gzyx_sdk", "-oaid----" + errorCode);
    }

    private int initSdk(Context context) {
        // The returned int is the code that initAndLog logs; OnSupport is called separately with
        // the actual identifiers.
        return MdidSdkHelper.InitSdk(context,true,this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // Nothing is stored when the supplier is null, the OAID is null or empty, or the context
        // is null; isSupport is not consulted.
        if (idSupplier == null) {
            return;
        }
        try {
            // 获取oaid
            String oaid = idSupplier.getOAID();

            if (TextUtils.isEmpty(oaid)) {
                return;
            }
            if (context == null) {
                return;
            }
            Log.d("gzyx_sdk", "oaid="+oaid);
            TYSDK.API.setOAID(oaid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
