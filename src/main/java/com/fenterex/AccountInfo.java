/*
 * Plain record of one saved login: string fields and a last-login time in milliseconds.
 * AccountStore fills and writes every field except token and idcard, and the saved-accounts list
 * reads account, password and loginTime from it.
 */
package com.fenterex;

/**
 * 账号信息
 */
public class AccountInfo {

    /**
     * Strings start empty rather than null, so getAccount on a fresh instance is fine for the
     * equals call in AccountStore.removeFrom; a setter can still store null.
     */
    private String uid = "";
    private String account = "";
    private String password = "";
    private String phone = "";
    private String appname = "";
    private String token = "";
    private String idcard = "";
    /**
     * 最后登录时间(毫秒), 0 表示没有登录记录
     */
    private long loginTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
