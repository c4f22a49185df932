/*
 * Agreement and privacy page addresses, built from AppConfig.rootUrl when the class is first
 * loaded.
 */
package com.fenterex;

/**
 * 协议页面地址
 */
public class Constants {

    public static String SERVICE_AGREEMENT_URL = AppConfig.rootUrl + "/h5/agreement";

    public static String PRIVACY_POLICY_URL = AppConfig.rootUrl + "/h5/privacy";
}
