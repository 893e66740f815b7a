/*
 * Lets the SDK call optional Alipay, Weixin and QQ plugins without a compile-time dependency on
 * them. Each public method loads the plugin class by name through reflection. If the class cannot
 * be loaded or created, the caller's Callback2 gets code -1 with a fixed message; otherwise the
 * named plugin method is invoked with the given parameter types. Alipay gets a fresh instance from
 * its no-arg constructor on every call, while Weixin and QQ come from a static getInstance. No
 * state is kept, so each call looks the plugin up again.
 */
package com.melrolor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrolor.group.callback.Callback2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SdkPluginBridge {

    /**
     * Invokes the static no-arg getInstance with a null receiver. getDeclaredMethod only sees
     * methods declared on that class itself, not inherited ones. Any of the four caught failures
     * prints a stack trace and yields null, the same result as a getInstance that returns null.
     */
    private static Object getSingletonInstance(String name) {
        try {
            Class<?> cls = Class.forName(name);
            Method method = cls.getDeclaredMethod("getInstance");
            method.setAccessible(true);
            return method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs a no-arg constructor reachable by reflection; each call builds a new object, and any
     * caught failure yields null.
     */
    private static Object createInstance(String name) {
        try {
            Class<?> cls = Class.forName(name);
            return cls.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The classes array must match the declared parameter types exactly: Integer.class does not
     * match an int parameter. getMethod finds public methods, including inherited ones. The
     * fallback getDeclaredMethod also reaches non-public methods declared on the class itself.
     * Returns null when both lookups fail or the method throws; a Callback2 among the arguments
     * then hears the failure as it does when the plugin is missing.
     */
    private static Object invokeMethod(Object o, String methodName, Class<?>[] classes, Object[] objects) {
        Class<?> cls = o.getClass();
        try {
            Method method = cls.getMethod(methodName, classes);
            method.setAccessible(true);
            return method.invoke(o, objects);
        } catch (NoSuchMethodException e) {
            try {
                Method method = cls.getDeclaredMethod(methodName, classes);
                method.setAccessible(true);
                return method.invoke(o, objects);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when neither invocation succeeded, since a successful call returns early.
        // Every Callback2 argument is notified, and null arguments fail the instanceof test and
        // are skipped.
        for (Object object : objects) {
            if (object instanceof Callback2) {
                ((Callback2) object).onError(-1, "不支持此功能，请联系客服");
            }
        }
        return null;
    }

    /**
     * 如果支付宝插件能用，这样获取，如果不能用返回null
     */
    private static Object getAlipaySdk() {
        return createInstance("com.melrolor.plugin.alipay.AlipaySDK");
    }

    /**
     * 如果微信插件能用，这样获取，如果不能用返回null
     */
    private static Object getWeixinSdk() {
        return getSingletonInstance("com.melrolor.plugin.weixin.WeixinSDK");
    }

    /**
     * 如果qq插件能用，这样获取，如果不能用返回null
     */
    private static Object getQqSdk() {
        return getSingletonInstance("com.melrolor.plugin.qq.QQSDK");
    }


    public static void payAlipay(Activity activity, String orderInfo, Callback2 callback) {
        Object sdk = getAlipaySdk();
        // Checking here reports a missing plugin before any method lookup is tried.
        if (sdk == null) {
            callback.onError(-1, "不支持此功能，请联系客服");
            return;
        }
        // The return value is discarded, so the payment outcome reaches the caller only through
        // the callback.
        invokeMethod(sdk, "pay", new Class<?>[]{Activity.class, String.class, Callback2.class}, new Object[]{activity, orderInfo, callback});
    }

    public static void payWeixin(Context context, JSONObject data, Callback2<String> callback2) {
        Object sdk = getWeixinSdk();
        if (sdk == null) {
            callback2.onError(-1, "不支持此功能，请联系客服");
            return;
        }
        invokeMethod(sdk, "pay", new Class<?>[]{Context.class, JSONObject.class, Callback2.class}, new Object[]{context, data, callback2});
    }

    /**
     * Uses the same Context, JSONObject and Callback2 signature as payWeixin; only the method name
     * differs.
     */
    public static void loginWeixin(Context context, JSONObject data, Callback2<String> callback2) {
        Object sdk = getWeixinSdk();
        if (sdk == null) {
            callback2.onError(-1, "不支持此功能，请联系客服");
            return;
        }
        invokeMethod(sdk, "login", new Class<?>[]{Context.class, JSONObject.class, Callback2.class}, new Object[]{context, data, callback2});
    }

    public static void loginQq(Activity activity, String credential, Callback2<JSONObject> callback2) {
        Object sdk = getQqSdk();
        if (sdk == null) {
            callback2.onError(-1, "不支持此功能，请联系客服");
            return;
        }
        invokeMethod(sdk, "login", new Class<?>[]{Activity.class, String.class, Callback2.class}, new Object[]{activity, credential, callback2});
    }

    public static void onQqActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        Object sdk = getQqSdk();
        // Without a plugin the result is dropped silently, because there is no callback to notify.
        if (sdk == null) return;
        // Because the parameters are declared as Integer, int values passed by callers are
        // autoboxed. No argument is a Callback2, so a failed lookup is only printed.
        invokeMethod(sdk, "onActivityResult", new Class<?>[]{Integer.class, Integer.class, Intent.class}, new Object[]{requestCode, resultCode, data});
    }
}
