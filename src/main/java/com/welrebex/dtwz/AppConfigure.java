/*
 * Holds fixed addresses, identifiers and flag values as public static constants shared by the app;
 * only the server list address is non-final and starts empty.
 */
package com.welrebex.dtwz;

public class AppConfigure {

	//用户校验地址
	public static final String URLADDRESS = "http://gate.game.example/my/user/checkUser";
	
	//推荐渠道号
	public static final String TPUID = "1";
	
	/**
	 * Both flags are stored as the string "0", not as booleans or numbers.
	 */
	public static final String ALLOPEN = "0";
	public static final String NOGUIDE ="0";
	
	/**
	 * SPID and SPID_SERVER hold different values, so they cannot be swapped for each other.
	 */
	public static final String SPID = "dtk";
	public static final String SPID_SERVER = "dtl";
	
	//服务器列表地址
	public static String SERVERLISTURL = "";
	
	//游戏中心信息
	public static final String XMLJSON = "http://gate.game.example/xml/dtk.json";
	
    //充值信息
    public static final String RECHARGE_LIST_URL = "product.php?language=zh-CN&platform=tang&pt=mt_blr&project=tang";
    
    //SDK获取订单号
	public static final String SDK_GET_ORDER_NUMBER_URL ="http://gate.game.example/getOrderNumber.php";
}
