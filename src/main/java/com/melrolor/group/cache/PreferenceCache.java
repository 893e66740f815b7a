/*
 * Keeps SDK values in three layers: an in-memory map, a settings preferences file and a login
 * preferences file that holds saved accounts. Values in the settings file are plain or encrypted
 * with a key taken from DeviceInfo.getAppSign. The single enum constant CACHE owns all of this
 * state, so every caller shares one memory map and one pair of preference handles. init opens both
 * files, then works out debug logging, game id, channel id and ad settings from packaged assets,
 * channel info or the manifest. Reads check memory first and fall back to the decrypted
 * preferences, copying a hit back into memory.
 */
package com.melrolor.group.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.CryptoUtil;
import com.melrolor.group.util.DeviceIdProvider;
import com.melrolor.group.util.DeviceInfo;
import com.melrolor.group.util.Logger;
import com.melrolor.group.util.NetworkUtils;
import com.melrolor.group.util.SystemUtils;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum used as a process-wide singleton; its fields are shared by every caller
 * through CACHE.
 */
public enum PreferenceCache {
    CACHE;
    /**
     * Opened lazily by getSettingPrefs; holds plain settings such as key_sign and key_debug next
     * to encrypted values written by saveValue.
     */
    private SharedPreferences settingPrefs;
    /**
     * Opened lazily by getLoginPrefs; holds the key "all" with every saved account and the key
     * "def" naming the default one.
     */
    private SharedPreferences loginPrefs;
    /**
     * Never holds empty values, because putMemoryValue removes the key instead; ConcurrentHashMap
     * rejects null keys, so every key passed to these methods must be non-null.
     */
    private ConcurrentHashMap<String, String> memoryCache = new ConcurrentHashMap<>();

    /**
     * Opens both preference files, then works out logging, game and channel configuration; calling
     * it again repeats the whole process and overwrites what it found before.
     */
    public void init(Context context) {
        getSettingPrefs();
        getLoginPrefs();
        initChannel(context);
    }

    /******************************内存缓存***************************/

    /**
     * 放入内存缓存，空值则移除
     */
    public void putMemoryValue(String key, String value) {
        // An empty or null value deletes the key, so getters treat a missing key and an empty
        // value alike.
        if (TextUtils.isEmpty(value)) {
            memoryCache.remove(key);
            return;
        }
        memoryCache.put(key, value);
    }

    /**
     * 获取内存缓存
     */
    public String getMemoryValue(String key) {
        return memoryCache.get(key);
    }

    /**
     * 获取内存缓存
     */
    public int getMemoryInt(String key) {
        String value = memoryCache.get(key);
        // Missing or non-numeric text yields 0; for example "12a" throws NumberFormatException and
        // returns 0, which looks the same as a stored "0".
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void removeMemoryValue(String key) {
        memoryCache.remove(key);
    }

    /**
     * 保存当前时间为dev_time
     */
    public void saveDevTime() {
        // Stores the current time as decimal text, which isDevTimeExpired parses back with
        // Long.parseLong.
        CACHE.putMemoryValue("dev_time", AppUtils.currentTimeMillis());
    }


    /**
     * 判断dev_time是否已超过一小时
     */
    public boolean isDevTimeExpired() {
        String value = CACHE.getMemoryValue("dev_time");
        if (!TextUtils.isEmpty(value)) {
            try {
                long time = Long.parseLong(value);
                long elapsed = System.currentTimeMillis() - time;
                // The window is 1000*60*60 = 3,600,000 ms: a time saved at 1,000,000 and checked
                // at 1,900,000 gives 900,000 ms, logs 900 seconds and returns false; a saved time
                // in the future gives a negative elapsed value and also counts as fresh.
                if (elapsed < 1000 * 60 * 60) {
                    Logger.log("*******已过了" + elapsed / 1000 + "秒*******");
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Reached when no time was saved, the text was not a number, or an hour or more has
        // passed.
        Logger.log("*******过期了******");
        return true;
    }

    /******************************配置缓存***************************/

    /**
     * 保存配置数据，同时保存进入内存
     */
    public void saveValue(String key, String value) {
        // Memory is written first, so readers in this process see the value at once while the
        // preference write is applied asynchronously; an empty value clears memory but is stored
        // as is, since encrypt passes empty text through.
        this.putMemoryValue(key, value);
        this.putEncryptedSetting(key, value);
    }

    /**
     * On a memory miss the decrypted preference value is copied into memory, so later reads skip
     * decryption; returns "" rather than null when neither layer has the key, because the
     * preference default is "" and decrypt passes it through.
     */
    public String getValue(String key) {
        String value = this.getMemoryValue(key);
        if (TextUtils.isEmpty(value)) {
            value = getEncryptedSetting(key);
            if (!TextUtils.isEmpty(value)) {
                putMemoryValue(key, value);
            }
        }
        return value;
    }

    /******************************存储的登录信息***************************/

    private SharedPreferences getLoginPrefs() {
        if (loginPrefs == null) {
            loginPrefs = AppHolder.getInstance.getContext().getSharedPreferences("gzsdk_group_pre_login", Context.MODE_PRIVATE);
        }
        return loginPrefs;
    }

    private JSONObject getAllAccounts() {
        // "all" is one JSON object that maps storage keys to encrypted account JSON; null is
        // returned both when it is absent and when it fails to parse.
        String json = getLoginPrefs().getString("all", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects a key already turned into a storage key by AppUtils.toStorageKey; an unknown key
     * gives "" from optString, which decrypt passes through, so null is returned.
     */
    private JSONObject getAccount(String key) {
        JSONObject account_obj = getAllAccounts();
        if (account_obj != null) {
            String value = decrypt(account_obj.optString(key));
            if (!TextUtils.isEmpty(value)) {
                try {
                    Logger.log("获取存储key=" + key);
                    return new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * 获取登录值，按time从新到旧排序
     */
    public ArrayList<JSONObject> getAccountList() {
        ArrayList<JSONObject> account_list = new ArrayList<>();
        JSONObject account_obj = this.getAllAccounts();
        if (account_obj != null) {
            Iterator<String> keys = account_obj.keys();
            while (keys.hasNext()) {
                // Entries that decrypt to empty text or fail to parse are skipped without notice,
                // so the list can be shorter than the stored map.
                String value = decrypt(account_obj.optString(keys.next()));
                if (!TextUtils.isEmpty(value)) {
                    try {
                        account_list.add(new JSONObject(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            //排序处理
            if (account_list.size() > 1) {
                // The format is created on each call and used only inside this sort; a list with a
                // single account is returned unsorted.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
                Collections.sort(account_list, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        return compareTime(o1, o2);
                    }

                   // Parses both "time" strings with the yyyy-MM-dd HH:mm:ss pattern; an entry
                   // stamped one hour after another sorts ahead of it, because
                   // Long.compare(stamp2, stamp1) is then negative.
                   public int compareTime(JSONObject obj1, JSONObject obj2) {
                        String time1 = obj1.optString("time");
                        String time2 = obj2.optString("time");
                        if (!TextUtils.isEmpty(time1) && !TextUtils.isEmpty(time2)) {
                            long stamp1;
                            long stamp2;
                            try {
                                stamp1 = format.parse(time1).getTime();
                                stamp2 = format.parse(time2).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return 0;
                            }
                            // Newest first; equal stamps compare as 0. Entries with a missing or
                            // unparseable "time" compare as 0.
                            return Long.compare(stamp2, stamp1);
                        }
                        return 0;
                    }
                });
            }
        }
        return account_list;
    }

    /**
     * 获取默认登录对象
     */
    public JSONObject getDefaultAccount() {
        // def holds the storage key written by saveAccount, so it goes straight to getAccount
        // without another toStorageKey call.
        String def = getLoginPrefs().getString("def", "");
        if (!TextUtils.isEmpty(def)) {
            return getAccount(def);
        }
        return null;
    }

    /**
     * 移除默认登录信息
     */
    public void removeDefaultAccount() {
        // Drops only the default pointer; the account stays in "all" and still appears in
        // getAccountList.
        Editor editor = getLoginPrefs().edit();
        editor.remove("def");
        editor.apply();
    }

    /**
     * 保存账号信息，并设为默认登录
     */
    public void saveAccount(String key, String value) {
        Logger.log("存储key=" + key);
        // Reads and rewrites the whole "all" blob: the current map is loaded, one entry is added
        // or replaced, and the full JSON is written back.
        JSONObject accounts = getAllAccounts();
        if (accounts == null) {
            accounts = new JSONObject();
        }
        // Saving the same raw key twice overwrites its entry, because the map is keyed by the
        // transformed storage key.
        String accountKey = AppUtils.toStorageKey(key);
        try {
            accounts.put(accountKey, encrypt(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Editor editor = getLoginPrefs().edit();
        // Both keys go through one editor, so "all" and "def" are applied together.
        editor.putString("all", accounts.toString());
        editor.putString("def", accountKey);
        editor.apply();
    }

    public void removeAccount(String key) {
        JSONObject allAccount = getAllAccounts();
        if (allAccount != null) {
            // Takes the raw key and transforms it the same way saveAccount does; def is left as it
            // is, so if it named this account, getDefaultAccount returns null afterwards.
            allAccount.remove(AppUtils.toStorageKey(key));
            Editor editor = getLoginPrefs().edit();
            editor.putString("all", allAccount.toString());
            editor.apply();
        }
    }

    public void removeDefaultPassword() {
        String def = getLoginPrefs().getString("def", "");
        if (TextUtils.isEmpty(def)) {
            return;
        }
        JSONObject account_obj = this.getAllAccounts();
        if (account_obj != null) {
            String value = decrypt(account_obj.optString(def));
            if (!TextUtils.isEmpty(value)) {
                try {
                    JSONObject obj = new JSONObject(value);
                    // Only the user_password field is removed; the rest of the default account is
                    // encrypted again and written back under the same key, and nothing happens
                    // when def is unset or its entry is missing or does not parse.
                    obj.remove("user_password");
                    account_obj.put(def, encrypt(obj.toString()));
                    Editor editor = getLoginPrefs().edit();
                    editor.putString("all", account_obj.toString());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /******************************存储的设置信息***************************/

    private SharedPreferences getSettingPrefs() {
        if (settingPrefs == null) {
            settingPrefs = AppHolder.getInstance.getContext().getSharedPreferences("gzsdk_group_pre_setting", Context.MODE_PRIVATE);
        }
        return settingPrefs;
    }

    /**
     * Stores the value as plain text, unlike putEncryptedSetting.
     */
    public void putSetting(String key, String value) {
        Editor editor = getSettingPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getSetting(String key) {
        // Missing keys return "" rather than null.
        return getSettingPrefs().getString(key, "");
    }

    public void putEncryptedSetting(String key, String value) {
        Editor editor = getSettingPrefs().edit();
        editor.putString(key, encrypt(value));
        editor.apply();
    }

    public String getEncryptedSetting(String key) {
        // Missing keys come back as "", since decrypt passes empty text through.
        return decrypt(getSettingPrefs().getString(key, ""));
    }

    private String getSignKey() {
        // The key is computed once and cached in plain settings under key_sign; an empty result is
        // stored as well, but since the check is for empty text it is computed again on the next
        // call.
        String key = getSetting("key_sign");
        if (TextUtils.isEmpty(key)) {
            key = DeviceInfo.getAppSign(AppHolder.getInstance.getContext());
            putSetting("key_sign", key);
        }
        return key;
    }

    private String encrypt(String value) {
        // Empty values and an empty key both return the input unchanged, so text can be stored in
        // plain form; decrypt makes the same two checks.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        String key = getSignKey();
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        return CryptoUtil.encrypt(key, value);
    }

    private String decrypt(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        String key = getSignKey();
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        return CryptoUtil.decrypt(key, value);
    }

    private void initChannel(Context context) {
        // While key_install is unset, having the package com.melrolor.test.hwj installed turns
        // logging on and stores key_debug=1; once key_install is set, logging follows the stored
        // key_debug flag instead.
        String key_install = CACHE.getSetting("key_install");
        if (TextUtils.isEmpty(key_install)) {
            if (AppUtils.isAppInstalled(context, "com.melrolor.test.hwj")) {
                Logger.setEnabled(true);
                CACHE.putSetting("key_debug", "1");
                Logger.log("----------debug------------");
            }
        } else {
            String key_debug = CACHE.getSetting("key_debug");
            if (!TextUtils.isEmpty(key_debug)) {
                if (key_debug.equals("1")) {
                    Logger.setEnabled(true);
                }
            }
        }
        String channelId = null;
        String adSetting = null;
        // loadGameConfig runs before the channel lookups, so a non-empty channel id found later in
        // the packaged channel info or channel.ini overwrites the one taken from gzyx_config.
        loadGameConfig(context);
        try {
            // Any failure reading the packaged channel info counts as having none, leaving both
            // values null for the fallbacks below.
            ChannelInfo info = WalleChannelReader.getChannelInfo(context);
            if (info != null) {
                Map<String, String> infos = info.getExtraInfo();
                channelId = infos.get("channel_id_value");
                adSetting = infos.get("ad_sdk_setting");
                Logger.log("打包配置参数获取成功");
            } else {
                Logger.log("没有打包配置参数");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("没有打包配置参数");
        }

        // Ad settings come from the packaged channel extra first, then from the manifest meta
        // value; the result is kept in memory only and never saved to preferences.
        if (TextUtils.isEmpty(adSetting)) {
            adSetting = DeviceInfo.getMetaValue(context, "ad_sdk_setting");
        }
        if (!TextUtils.isEmpty(adSetting)) {
            CACHE.putMemoryValue("ad_sdk_setting", adSetting);
        }
        // The channel id comes from the packaged channel extra first, then from the CHANNEL entry
        // of channel.ini; an empty result keeps whatever channel_id was stored before.
        if (TextUtils.isEmpty(channelId)) {
            channelId = readChannelFromAssets(context);
        }
        if (!TextUtils.isEmpty(channelId)) {
            CACHE.saveValue("channel_id", channelId);
        }

    }

    private void loadGameConfig(Context context) {
        InputStream stream = null;
        try {
            // gzyx_config is read as a Java properties asset; a missing file raises IOException,
            // which is ignored so init carries on.
            stream = context.getResources().getAssets().open("gzyx_config");
            Properties properties = new Properties();
            properties.load(stream);
            String game_id = properties.getProperty("game_id", "");
            // game_id is required: without it, nothing about the channel is taken from this file
            // either.
            if (TextUtils.isEmpty(game_id)) {
                Logger.log("初始化异常-----game_id  null");
                return;
            }
            CACHE.saveValue("game_id", game_id);

            String channelId = properties.getProperty("channel_id", "");
            if (TextUtils.isEmpty(channelId)) {
                Logger.log("初始化异常-----channel_id  null");
                return;
            }
            //老的渠道号
            CACHE.putMemoryValue("channel_id_old", channelId);
            if (TextUtils.isEmpty(ApiClient.API.getChannelId())) {
                CACHE.saveValue("channel_id", channelId);
            }
            Logger.log("------使用配置文件初始化game_id成功-----" + game_id + "|" + channelId);
        } catch (IOException ignored) {
            // 没有配置文件
        } finally {
            // The stream is closed on every path, including the early returns for a missing
            // game_id or channel_id.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String readChannelFromAssets(Context context) {
        InputStream stream = null;
        try {
            // Returns "" when the file exists without CHANNEL and null when it cannot be opened;
            // the caller treats both as empty.
            stream = context.getResources().getAssets().open("channel.ini");
            Properties properties = new Properties();
            properties.load(stream);
            return properties.getProperty("CHANNEL", "");

        } catch (IOException e) {
            // 没有渠道文件，返回null
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public JSONArray buildUrlParameters(Context context) {
        // Entries are positional, so receivers read them by index: game id at 0, channel id at 1,
        // package name at 2, app sign at 3, model at 4, OS version at 5, the two literals at 6 and
        // 7, and the SDK version at 8.
        JSONArray array = new JSONArray();
        array.put(ApiClient.API.getGameId());
        array.put(ApiClient.API.getChannelId());
        array.put(context.getPackageName());
        array.put(DeviceInfo.getAppSign(context));
        array.put(DeviceInfo.getModel());
        array.put(DeviceInfo.getOsVersion());
        array.put("android");
        array.put("android_sy");
        array.put(TYSDK.API.getSdkVersionName());

        array.put(DeviceInfo.getChannel(context));
        // Indices 10 and 11 are empty placeholders that keep the later fields at fixed positions,
        // giving 18 entries in all.
        array.put("");
        array.put("");
        array.put(DeviceInfo.getLanguage(context));
        array.put(DeviceIdProvider.getDeviceId(context));
        array.put(String.valueOf(NetworkUtils.getNetworkType(context)));
        array.put(SystemUtils.getSystemName());
        array.put(TYSDK.API.getOAID());
        array.put(DeviceInfo.getIdfa(context));

        // The serialized array is cached in memory under url_parameter and replaced on each call.
        CACHE.putMemoryValue("url_parameter", array.toString());
        return array;
    }

    public JSONArray getDynamicConfig() {
        // Uses the same memory-then-decrypted-preference lookup as getValue, then parses the text
        // as a JSON array; returns null when nothing is stored or the text is not a valid array.
        String value = this.getMemoryValue("key_dynamic");
        if (TextUtils.isEmpty(value)) {
            value = this.getEncryptedSetting("key_dynamic");
            if (!TextUtils.isEmpty(value)) {
                this.putMemoryValue("key_dynamic", value);
            }
        }
        if (!TextUtils.isEmpty(value)) {
            try {
                return new JSONArray(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }



}
