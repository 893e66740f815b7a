/*
 * Reads values from the dynamic configuration array held by PreferenceCache and from the account
 * info cached in memory. In that config, index 1 holds account credentials and index 2 holds
 * settings switches. Each getter re-reads the config on every call and returns null or a fixed
 * default when a section is missing. Switches are matched against the exact strings "1" or "2".
 * Order IDs are stored and read back as a plain setting, and getUserInfo rebuilds an Account from
 * the response that NetworkApi.fetchAccountInfo cached.
 */
package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.sdk.api.model.Account;
import com.melrolor.group.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class NetworkCache {

    /**
     * 获取缓存配置中的账号部分
     */
    public static JSONArray getAccountSection() {
        JSONArray json = PreferenceCache.CACHE.getDynamicConfig();
        if (json != null) {
            try {
                // getJSONArray throws when index 1 is missing or is not an array, and that case is
                // folded into a null return so callers check only for null.
                json = json.getJSONArray(1);
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }


    /**
     * Same lookup as getAccountSection but for index 2, which each switch method below reads by
     * position.
     */
    public static JSONArray getSettingsSection() {
        JSONArray json = PreferenceCache.CACHE.getDynamicConfig();
        if (json != null) {
            try {
                json = json.getJSONArray(2);
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }

    /**
     * 获取用户id
     */
    public static String getAccountId() {
        String id = null;
        JSONArray info = getAccountSection();
        if (info != null) {
            // optString gives an empty string, not null, for a missing slot, so null here means
            // only that the account section itself is absent.
            id = info.optString(0);// id
        }
        return id;
    }

    /**
     * 获取用户token
     */
    public static String getAccountToken() {
        String token = null;
        JSONArray info = getAccountSection();
        if (info != null) {
            token = info.optString(1);
        }
        return token;
    }

    public static String getAccountSecret() {
        String secret = null;
        JSONArray info = getAccountSection();
        if (info != null) {
            secret = info.optString(2);
        }
        return secret;
    }

    /**
     * 是否显示悬浮球
     *
     * @return true - 显示悬浮球，false - 不显示
     */
    public static boolean shouldShowFloatMenu() {
        boolean need = true;
        String tips = PreferenceCache.CACHE.getSetting("");
        // A stored value of "1" forces the menu on before the server config is consulted.
        if (!TextUtils.isEmpty(tips) && tips.equals("1")) {
            Logger.log("---已确定显示了-----");
            return need;
        }
        JSONArray info = getSettingsSection();
        if (info != null) {
            String switcher = info.optString(2);
            // The menu defaults to shown; only exactly "2" at index 2 hides it, and any other or
            // missing value leaves it on.
            if (!TextUtils.isEmpty(switcher) && switcher.equals("2")) {
                need = false;
            }
        }
        return need;
    }


    public static boolean isRedPacketMenuEnabled() {
        boolean enabled = false;
        JSONArray info = getSettingsSection();
        if (info != null) {
            String switcher = info.optString(3);
            // Opposite default: the menu stays off unless index 3 is exactly "1".
            if (!TextUtils.isEmpty(switcher) && switcher.equals("1")) {
                enabled = true;
            }
        }
        return enabled;
    }

    public static boolean isSocketAllowed() {
        boolean allowed = true;
        JSONArray info = getSettingsSection();
        if (info != null) {
            String switcher = info.optString(4);
            if (!TextUtils.isEmpty(switcher) && switcher.equals("2")) {
                allowed = false;
            }
        }
        return allowed;
    }

    public static String getPhoneVerifyMode() {
        String switcher = null;
        JSONArray info = getSettingsSection();
        if (info != null) {
            // Returned raw: null when the settings section is missing, otherwise the text at index
            // 5.
            switcher = info.optString(5);
        }
        return switcher;
    }

    public static boolean isOption6Enabled() {
        boolean enabled = false;
        JSONArray info = getSettingsSection();
        if (info != null) {
            String switcher = info.optString(6);
            if (!TextUtils.isEmpty(switcher) && switcher.equals("1")) {
                // 该开关当前不生效，始终返回false
            }
        }
        return enabled;
    }

    public static boolean isOption7Enabled() {
        boolean allowed = false;
        JSONArray info = getSettingsSection();
        if (info != null) {
            String switcher = info.optString(7);
            // Inverted sense: the result defaults to false and becomes true only when index 7 is
            // "2".
            if (!TextUtils.isEmpty(switcher) && switcher.equals("2")) {
                allowed = true;
            }
        }
        return allowed;
    }


    public static void saveOrderId(String id) {
        PreferenceCache.CACHE.putSetting("key_pay_orderid", id);
    }

    public static String getOrderId() {
        return PreferenceCache.CACHE.getSetting("key_pay_orderid");
    }

    public static Account getUserInfo() {
        Account account = new Account();
        // This text is the successful response from NetworkApi.fetchAccountInfo; the user fields
        // sit in the nested array at index 1.
        String json = PreferenceCache.CACHE.getMemoryValue("account_userinfo");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                JSONArray u = jsonArray.getJSONArray(1);
                // Indices 2 and 6 of the nested array are not copied.
                account.setInfo0(u.optString(0));
                account.setInfo1(u.optString(1));
                account.setInfo3(u.optString(3));
                account.setInfo4(u.optString(4));
                account.setInfo5(u.optString(5));
                account.setInfo7(u.optString(7));
                account.setInfo8(u.optString(8));
                account.setInfo9(u.optString(9));
                account.setInfo10(u.optString(10));
                account.setInfo11(u.optString(11));
                account.setInfo12(u.optString(12));
                account.setInfo13(u.optString(13));
            } catch (JSONException e) {
                // On malformed JSON, fields copied before the failure stay set, the rest keep
                // Account's defaults, and the account is still returned.
                e.printStackTrace();
            }
        }
        return account;
    }
}
