package com.fenterex.lib;

/**
 * SDK 回调给游戏的接口
 */
public interface LSListener {

    void init(int statusCode, String data);

    /**
     * statusCode 为 0 时 extension 为 "token,uid,account"
     */
    void login(int statusCode, String extension);

    void logout();

    void paySuccess(int statusCode, String extension);

    void payCancel();

    void exit();
}
