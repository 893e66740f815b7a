package com.melrolor.sdk.api.ui.adapter;

/**
 * 个人中心菜单项：标题、图标、角标数、动作类型（BaseActivity.onMenuItemSelected按类型打开页面）与网页地址
 */
public class MenuItem {
    private String title;
    private int num;
    private int action;
    private int iconRes;
    private String iconUrl;
    private String webUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * 动作类型
     */
    public int getType() {
        return action;
    }

    /**
     * 打开页面时的标签，即菜单标题
     */
    public String getTag() {
        return title;
    }

    /**
     * 网页地址
     */
    public String getSubTag() {
        return webUrl;
    }
}
