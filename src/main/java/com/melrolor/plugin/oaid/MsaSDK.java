/*
 * Starts OAID retrieval only while TYSDK.API holds no OAID: it initializes JLibrary with the
 * application, then has an OaidInitializer start the identifier SDK and log its result code.
 * Otherwise it only logs; any exception is printed and swallowed.
 */
package com.melrolor.plugin.oaid;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.melrolor.group.api.TYSDK;

public class MsaSDK {

    public void initApp(Application application)  {
        try {
            if (TextUtils.isEmpty(TYSDK.API.getOAID())) {
                JLibrary.InitEntry(application);
                OaidInitializer initializer = new OaidInitializer(
                        application.getApplicationContext());
                initializer.initAndLog(application.getApplicationContext());
            } else {
                Log.d("gzyx_sdk", "-oaid----已成功获取-----");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
