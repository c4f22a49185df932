package com.fenterex;

/**
 * OAID 获取结果
 */
public interface PermissionInfo {

    void onSuccess(String oaid);

    void onError(Exception e);
}
