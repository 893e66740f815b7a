/*
 * Plain holder for one account's positional string fields. Setters store values by position, and a
 * few getters expose them under descriptive names. Nothing is validated or converted; values are
 * kept exactly as set.
 */
package com.melrolor.sdk.api.model;

/**
 * 账号信息，即账号信息接口应答位置1的数组（NetworkCache.getUserInfo按位置填入）：
 * 0 账号，1 区服ID（也是角标接口用的令牌），3 手机号，4 VIP状态（"1"是，"0"否），
 * 9 角色ID，10 角色名，其余位置原样保存
 */
public class Account {
    private String info0;
    private String info1;
    private String info3;
    private String info4;
    /**
     * info5, info7, info8 and info11 to info13 have setters only, so they are stored but cannot be
     * read back through this class.
     */
    private String info5;
    private String info7;
    private String info8;
    private String info9;
    private String info10;
    private String info11;
    private String info12;
    private String info13;

    /**
     * Token and server id both read info1, so these two getters always return the same value.
     */
    public String getToken() {
        return info1;
    }

    public String getServerId() {
        return info1;
    }

    public String getRoleId() {
        return info9;
    }

    public String getPhone() {
        return info3;
    }

    /**
     * The value is returned as stored, with no mapping to a boolean.
     */
    public String getVipStatus() {
        return info4;
    }

    public void setInfo0(String info0) {
        this.info0 = info0;
    }

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public void setInfo3(String info3) {
        this.info3 = info3;
    }

    public void setInfo4(String info4) {
        this.info4 = info4;
    }

    public void setInfo5(String info5) {
        this.info5 = info5;
    }

    public void setInfo7(String info7) {
        this.info7 = info7;
    }

    public void setInfo8(String info8) {
        this.info8 = info8;
    }

    public String getInfo9() {
        return info9;
    }

    public void setInfo9(String info9) {
        this.info9 = info9;
    }

    public String getInfo10() {
        return info10;
    }

    public void setInfo10(String info10) {
        this.info10 = info10;
    }

    public void setInfo11(String info11) {
        this.info11 = info11;
    }

    public void setInfo12(String info12) {
        this.info12 = info12;
    }

    public void setInfo13(String info13) {
        this.info13 = info13;
    }
}
