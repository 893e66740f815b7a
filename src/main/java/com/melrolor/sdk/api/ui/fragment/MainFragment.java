/*
 * Shows the user-center screen, with account binding, user ID, VIP state and a six-item menu grid,
 * and routes clicks to ActivityActions methods. bindData wires the listeners, fills in user info
 * from NetworkCache, then posts loadMenu so the grid is built after layout. When
 * MenuRefreshListener succeeds, it refreshes the user info and starts a BadgeCallback request.
 * That callback feeds the badge count to setBadgeCount, which stores it in memory and updates the
 * first menu item. Both callbacks hold the fragment weakly and drop late replies once the fragment
 * is gone.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;
import com.melrolor.group.callback.Callback2;
import com.melrolor.sdk.api.model.Account;
import com.melrolor.sdk.api.util.CacheKeys;
import com.melrolor.group.util.Logger;
import com.melrolor.sdk.api.image.cache.ImageLoader;
import com.melrolor.sdk.api.network.NetworkApi;
import com.melrolor.sdk.api.network.NetworkCache;
import com.melrolor.sdk.api.ui.adapter.MenuAdapter;
import com.melrolor.sdk.api.ui.adapter.MenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private TextView tvUserName;
    private TextView tvUserId;
    private TextView tvType;
    private ImageView ivAvatar;
    private Button btnSwitch;
    private GridView gridMenu;
    private ImageView ivVip;
    private MenuAdapter menuAdapter;
    /**
     * Filled by loadMenu in buildMenuItems order, so index 0 is the message item whose count
     * setBadgeCount changes.
     */
    private List<MenuItem> menuItems;

    private LinearLayout llMoreGame;
    private LinearLayout llShareGame;


    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_main");
        tvUserName = view.findViewById(getIdRes("gz_main_tv_user"));
        tvUserId = view.findViewById(getIdRes("gz_main_tv_usid"));
        gridMenu = view.findViewById(getIdRes("gz_main_gv_menu"));
        tvType = view.findViewById(getIdRes("gz_main_tv_type"));
        ivAvatar = view.findViewById(getIdRes("gz_main_iv_tx"));
        ivVip = view.findViewById(getIdRes("gz_main_iv_vip"));
        btnSwitch = view.findViewById(getIdRes("gz_main_btn_qh"));
        llMoreGame = view.findViewById(getIdRes("gz_main_linl_more_game"));
        llShareGame = view.findViewById(getIdRes("gz_main_linl_share_game"));
        return view;
    }

    @Override
    protected void onClick(int id) {
        // Without actions every click is ignored.
        if (actions == null) return;
        // The tag is the binding source set by updateUserInfo. A null tag (no binding shown yet)
        // or "KD" opens browser page "1", and any other source only toasts the text currently
        // shown.
        if (id == getIdRes("gz_main_tv_type")) {
            if (tvType.getTag() == null) {
                actions.showBrowserFragment("1");
            } else {
                String type = (String) tvType.getTag();
                if (!TextUtils.isEmpty(type) && type.equals("KD")) {
                    actions.showBrowserFragment("1");
                } else {
                    actions.showToast(tvType.getText().toString());
                }
            }
        } else if (id == getIdRes("gz_main_iv_vip")) {
            showVipInfo();
        } else if (id == getIdRes("gz_main_btn_qh")) {
            actions.returnSwitchAccount();
        } else if (id == getIdRes("gz_main_linl_more_game")) {
            actions.onDownloadClicked();
        } else if (id == getIdRes("gz_main_linl_share_game")) {
            actions.onNavItemSelected(0);
        } else if (id == getIdRes("gz_main_iv_tx")) {
            showVipInfo();
        }
    }

    /**
     * Needs a cached account with a non-empty token, otherwise only a toast appears. The page URL
     * comes from a string resource, and the signature is built by NetworkApi from the same
     * account.
     */
    private void showVipInfo() {
        Account account = NetworkCache.getUserInfo();
        if (account == null || TextUtils.isEmpty(account.getToken())) {
            actions.showToast("请先创建角色");
            return;
        }
        String url = getString(getStringRes("gz_fragment_main_vip"));
        actions.showShareFragment(url, NetworkApi.fetchSignatureForUser(account), false, false);
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        setTitleRes(getStringRes("gz_fragment_main_title"));
        setBackButtonVisible(true);
    }


    @Override
    protected void bindData() {
        gridMenu.setOnItemClickListener(this);
        tvType.setOnClickListener(this);
        ivVip.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        llMoreGame.setOnClickListener(this);
        llShareGame.setOnClickListener(this);
        updateUserInfo(NetworkCache.getUserInfo());

        // Posting defers loadMenu until the grid has been laid out, so getHeight() returns the
        // real height that loadMenu halves for MenuAdapter.
        gridMenu.post(new Runnable() {
            @Override
            public void run() {
                loadMenu();
            }
        });
    }

    /**
     * The alpha goes from 1 down to 0.2 over 800 ms and then back, forever, so one fade-out-and-in
     * cycle takes 1600 ms.
     */
    private void startBlink(ImageView imageView) {
        Animation animation = new AlphaAnimation(1, 0.2f);
        animation.setDuration(800);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        imageView.setAnimation(animation);
    }

    /**
     * Failure, error and finish are all ignored, so a failed badge request leaves the current
     * count in place.
     */
    private static class BadgeCallback extends ApiTask {
        private WeakReference<MainFragment> badgeRef;

        BadgeCallback(MainFragment fragment, JSONArray... params) {
            super(params);
            badgeRef = new WeakReference<>(fragment);
        }


        @Override
        public void onFailure(String err) {
        }

        @Override
        public void onError(JSONArray response) {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public Object parse(JSONArray response) {
            return asArray(response);
        }

        @Override
        public void onSuccess(Object object) {
            applyBadge((JSONArray) object);
        }

        /**
         * The badge count is index 2 of the response; optInt gives 0 when it is missing or not
         * numeric, so [a, b, 5] sets 5.
         */
        public void applyBadge(JSONArray response) {
            if (badgeRef == null || badgeRef.get() == null) return;
            badgeRef.get().setBadgeCount(response.optInt(2));
        }

        public JSONArray asArray(JSONArray response) {
            return response;
        }
    }

    /**
     * The data passed to onSuccess is not read; success only triggers a refresh and a badge
     * request with params ["ak", token, user id].
     */
    public static class MenuRefreshListener implements Callback2<JSONArray> {
        private WeakReference<MainFragment> outerRef;

        public MenuRefreshListener(MainFragment outerRef) {
            this.outerRef = new WeakReference<MainFragment>(outerRef);
        }

        @Override
        public void onSuccess(JSONArray data) {
            if (outerRef == null || outerRef.get() == null) {
                return;
            }
            MainFragment fragment = outerRef.get();
            // A fragment that is still referenced but detached from its activity is skipped, since
            // updating its views would need that activity.
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.updateUserInfo(NetworkCache.getUserInfo());

            JSONArray params = new JSONArray();
            params.put("ak");
            params.put(NetworkCache.getUserInfo().getToken());
            params.put(TYSDK.API.getUserID());
            ApiClient.API.enqueueRawPostCallback("https://login.vendor.example", new BadgeCallback(fragment, params), params);
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    /**
     * Without SDK user info, the user is sent to switch account and nothing else is updated.
     * Without a default account, the user is also sent to switch account, but tvType is left alone
     * while the VIP and phone parts still run. Each known source picks its own label; the QQ, WX
     * and unknown-source branches hide the user name, while the WX branch also loads a circular
     * avatar when headimgurl is set.
     */
    private void updateUserInfo(Account account) {
        if (getActivity() == null || tvType == null) return;
        JSONObject userInfo = TYSDK.API.getUserInfo();
        if (userInfo == null) {
            Logger.log("--个人中心界面----未登陆---");
            if (actions != null) {
                actions.returnSwitchAccount();
            }
            return;
        }
        String type;
        JSONObject boundInfo = PreferenceCache.CACHE.getDefaultAccount();
        if (boundInfo == null) {
            if (actions != null) {
                Logger.log("--个人中心界面----未获取到登录信息切换账号---");
                actions.returnSwitchAccount();
            }
        } else {
            String source = boundInfo.optString("source");
            if (!TextUtils.isEmpty(source) && source.equals("QQ")) {
                type = "绑定QQ:<u><font color='#ff8338'>" + boundInfo.optString("nickname") + "</font></u>";
                tvUserName.setVisibility(View.GONE);
                tvUserId.setText("ID:" + userInfo.optString("user_id"));
            } else if (!TextUtils.isEmpty(source) && source.equals("WX")) {
                type = "绑定微信:<u><font color='#ff8338'>" + boundInfo.optString("nickname") + "</font></u>";
                tvUserName.setVisibility(View.GONE);
                tvUserId.setText("ID:" + userInfo.optString("user_id"));
                if (!TextUtils.isEmpty(boundInfo.optString("headimgurl"))) {
                    ImageLoader.DISK.displayWithCircle(ivAvatar, boundInfo.optString("headimgurl"), 0, true);
                }
            } else if (!TextUtils.isEmpty(source) && source.equals("KD")) {
                String phone = boundInfo.optString("user_name");
                // Masking keeps the first three and the last four characters of an 11-character
                // number, so "12345678901" becomes "123****8901".
                if (CacheKeys.isPhoneNumber(phone)) {
                    phone = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
                }
                tvUserName.setText("账号:" + phone);
                tvUserName.setVisibility(View.VISIBLE);
                tvUserId.setText("ID:" + userInfo.optString("user_id"));
                type = "绑定手机:<u><font color='#ff8338'>" + "未绑定" + "</font></u>";
            } else {
                type = source + "<u><font color='#ff8338'>" + boundInfo.optString("openid") + "</font></u>";
                tvUserName.setVisibility(View.GONE);
                tvUserId.setText("ID:" + userInfo.optString("user_id"));
            }

            tvType.setTag(source);
            // Html.fromHtml(String, int) exists only from API 24; flag 0 is the legacy mode,
            // matching the older single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvType.setText(Html.fromHtml(type, 0));
            } else {
                tvType.setText(Html.fromHtml(type));
            }
        }

        // A status of "1" shows the VIP icon and makes it blink, "0" shows the non-VIP icon, and
        // any other non-empty value hides it. An empty status leaves the icon untouched.
        String vipStatus = account.getVipStatus();
        if (!TextUtils.isEmpty(vipStatus)) {
            if (vipStatus.equals("1")) {
                ivVip.setImageResource(getDrawableRes("gz_ic_main_vip_yes"));
                ivVip.setVisibility(View.VISIBLE);
                startBlink(ivVip);
            } else if (vipStatus.equals("0")) {
                ivVip.setImageResource(getDrawableRes("gz_ic_main_vip_no"));
                ivVip.setVisibility(View.VISIBLE);
            } else {
                ivVip.setImageResource(getDrawableRes("gz_ic_main_vip_no"));
                ivVip.setVisibility(View.INVISIBLE);
            }
        }

        // A non-empty account phone replaces the binding text just set, but the tag keeps the
        // source, so onClick still branches on the source.
        if (!TextUtils.isEmpty(account.getPhone())) {
            String phoneType = "绑定手机:<u><font color='#ff8338'>" + account.getPhone() + "</font></u>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvType.setText(Html.fromHtml(phoneType, 0));
            } else {
                tvType.setText(Html.fromHtml(phoneType));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (actions != null) {
            actions.onMenuItemSelected((MenuItem) menuAdapter.getItem(position));
        }
    }

    /**
     * The title, num and action fields are required: if one is missing, getString or getInt
     * throws, and that item is skipped. The icon, icon_url and web_url fields were put as null,
     * which leaves the key out, so isNull is true and they stay unset.
     */
    private void loadMenu() {
        JSONArray items = buildMenuItems();
        menuItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                MenuItem menuItem = new MenuItem();
                menuItem.setTitle(item.getString("title"));
                menuItem.setNum(item.getInt("num"));
                menuItem.setAction(item.getInt("action"));
                if (!item.isNull("icon")) {
                    menuItem.setIconRes(getDrawableRes(item.getString("icon")));
                }
                if (!item.isNull("icon_url")) {
                    menuItem.setIconUrl(item.getString("icon_url"));
                }
                if (!item.isNull("web_url")) {
                    menuItem.setWebUrl(item.getString("web_url"));
                }
                menuItems.add(menuItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        menuAdapter = new MenuAdapter(menuItems, getActivity(), gridMenu.getHeight() / 2);
        gridMenu.setAdapter(menuAdapter);
        gridMenu.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * The count is written to the memory cache first, so a later buildMenuItems starts from it
     * even when the adapter does not exist yet.
     */
    public void setBadgeCount(int badgeNum) {
        PreferenceCache.CACHE.putMemoryValue("badge_message", String.valueOf(badgeNum));
        if (menuAdapter != null) {
            ((MenuItem) menuAdapter.getItem(0)).setNum(badgeNum);
            menuAdapter.notifyDataSetChanged();
        }
        Logger.log("设置消息角标---" + badgeNum);
    }

    /**
     * Builds six fixed items whose action equals their position, 0 to 5, and only the fourth item
     * has a web_url. The first item's count starts from the cached badge_message value.
     */
    private JSONArray buildMenuItems() {
        JSONArray items = new JSONArray();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("title", "消息");
            item1.put("icon", "gz_ic_menu_xiaoxi");
            item1.put("icon_url", null);
            item1.put("num", PreferenceCache.CACHE.getMemoryInt("badge_message"));
            item1.put("action", 0);
            item1.put("web_url", null);
            items.put(item1);

            JSONObject item2 = new JSONObject();
            item2.put("title", "客服");
            item2.put("icon", "gz_ic_menu_kefu");
            item2.put("icon_url", null);
            item2.put("num", 0);
            item2.put("action", 1);
            item2.put("web_url", null);
            items.put(item2);

            JSONObject item3 = new JSONObject();
            item3.put("title", "公众号");
            item3.put("icon", "gz_ic_menu_wx");
            item3.put("icon_url", null);
            item3.put("num", 0);
            item3.put("action", 2);
            item3.put("web_url", null);
            items.put(item3);

            JSONObject item4 = new JSONObject();
            item4.put("title", "礼包");
            item4.put("icon", "gz_ic_menu_libao");
            item4.put("icon_url", null);
            item4.put("num", 0);
            item4.put("action", 3);
            item4.put("web_url", "https://app.vendor.example");
            items.put(item4);

            JSONObject item5 = new JSONObject();
            item5.put("title", "实名认证");
            item5.put("icon", "gz_ic_menu_shiming");
            item5.put("icon_url", null);
            item5.put("num", 0);
            item5.put("action", 4);
            item5.put("web_url", null);
            items.put(item5);

            JSONObject item6 = new JSONObject();
            item6.put("title", "设置");
            item6.put("icon", "gz_ic_menu_gengduo");
            item6.put("icon_url", null);
            item6.put("num", 0);
            item6.put("action", 5);
            item6.put("web_url", null);
            items.put(item6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
