/*
 * Hosts an Egret native game view and links it to the LSCore SDK through named external
 * interfaces. The game calls in by name (SDK_INIT, SDK_LOGIN, SDK_PAY, SDK_REPORT and others), and
 * the activity answers by calling back into the game with OC_* messages. Login flows from the
 * LSCore listener into post(), which checks the token over HTTP on a worker thread and stores the
 * returned uid. PaycallBack later puts that uid into an order-number request and then starts an
 * LSCore payment. Lifecycle callbacks from onStart to onDestroy, plus activity results, permission
 * results and new intents, are passed on to LSCore after the superclass handles them.
 */
package com.welrebex.dtwz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenterex.lib.LSListener;
import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.model.LSEventData;
import com.fenterex.lib.model.order.LSOrder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    private String checkUserUrl;
    private String postParams;
    private String appkey = "YOUR_APP_KEY";
    private String[] tokens;
    /**
     * Stays empty until a token check succeeds in post(). PaycallBack reads it for the order
     * request and the pass-through string, so a payment made before login sends an empty user id.
     */
    private String uid = "";
    /**
     * Splash image that onCreate places over the game view. It stays until the game sends
     * LOAD_COMPLETE, whose handler removes it from its parent FrameLayout.
     */
    private ImageView imgView = null;


    /**
     * Builds comma-separated name#value pairs and sends them to the game as OC_SYNC_CONFIG. The
     * recharge URL is SERVERLISTURL cut at its last slash with product.php appended, so
     * a/b/list.php gives a/b/product.php?... SERVERLISTURL must be set and contain a slash.
     * onCreate sets it from the intent, and lastIndexOf on null or substring(0, -1) would throw.
     */
    private void getConfig() {
        int index = AppConfigure.SERVERLISTURL.lastIndexOf('/');
        String url = AppConfigure.SERVERLISTURL.substring(0, index);
        String rechargeListUrl = url + "/product.php?language=zh-CN&platform=tang&pt=mt_blr&project=tang";
        // The version entry is the installed versionCode from packageCode(), or 0 if the package
        // lookup fails.
        String configParam = "serverListUrl#" + AppConfigure.SERVERLISTURL + "?spid=dtk" +
                ",rechargeListUrl#" + rechargeListUrl +
                ",spid#dtk" +
                ",tpuid#1" +
                ",version#" + packageCode() +
                ",noGuide#0" +
                ",allOpen#0";
        Log.d("getConfig", configParam);
        nativeAndroid.callExternalInterface("OC_SYNC_CONFIG", configParam);
    }

    /**
     * Adds the listener before calling init, so the listener is registered when init reports its
     * status. The listener tells the game when init succeeds, passes the login extension to
     * post(), and finishes the activity on logout or exit.
     */
    private void InitSDK() {
        //初始化SDK
        LSCore.getInstance().addCallback(new LSListener() {
            //sdk初始化完成回调
            @Override
            public void init(int statusCode, String data) {
                // Only status 0 counts as success. Other codes are ignored, so the game gets no
                // OC_CallBack_Inited for them.
                if (statusCode == 0) {
                    nativeAndroid.callExternalInterface("OC_CallBack_Inited", "初始化完成");
                    Log.d(TAG, "初始化完成");
                }
            }

            //登录回调
            @Override
            public void login(int statusCode, String extension) {
                // Only status 0 starts the token check. post() takes the text before the first
                // comma of the extension as the token.
                if (statusCode == 0) {
                    //登录成功
                    post(extension);
                }
            }

            //注销回调
            @Override
            public void logout() {
                //退出游戏
                finish();
                // After finish(), the process ends with status 1, so nothing else in this process
                // runs after logout.
                System.exit(1);
            }

            //支付成功回调
            @Override
            public void paySuccess(int statusCode, String extension) {
            }

            //取消支付
            @Override
            public void payCancel() {
            }

            //退出界面回调
            @Override
            public void exit() {
                //退出游戏完成
                finish();
            }

        });
        //初始化SDK
        LSCore.getInstance().init(this);
    }


    /**
     * Parses the game's role JSON and maps its Type to an SDK event id (1 gives 31, 2 gives 32, 3
     * gives 35), then reports the server and role fields. For example, {"Type":"2",...} is
     * reported with eid 32. Returns null for any other Type and an empty map otherwise. A
     * JSONException is caught here and only printed. A non-numeric Type throws
     * NumberFormatException, which neither this method nor the SDK_REPORT handler catches.
     */
    private HashMap reportRoleData(String extension) throws JSONException {
        HashMap data = new HashMap();
        try {
            JSONObject json = new JSONObject(extension);
            int eventType = Integer.parseInt(json.getString("Type"));
            String serverName = json.getString("serverName");
            String roleName = json.getString("roleName");
            String roleLevel = json.getString("roleLevel");
            // balance, partyName and vipLevel are read but not used. A missing key still throws
            // JSONException and skips the report, and the SDK gets empty strings for these fields.
            json.getString("balance");
            json.getString("partyName");
            json.getString("vipLevel");
            String serverId = json.getString("serverId");
            String roleId = json.getString("roleId");
            int eid = 0;
            switch (eventType) {
                case 1:
                    //选择服务器
                    eid = 31;
                    break;
                case 2:
                    //创建角色
                    eid = 32;
                    break;
                case 3:
                    //在线
                    eid = 35;
                    break;
                // Unknown types return before anything is reported. The caller ignores the return
                // value either way.
                default:
                    return null;
            }
            LSCore.getInstance().reportData(new LSEventData.Build()
                    .setEid(eid)//上报
                    .setDsid(serverId)//区服id
                    .setDsname(serverName)//区服名称
                    .setDrid(roleId)//角色id
                    .setDrname(roleName)//角色姓名
                    .setDrlevel(roleLevel)//角色等级
                    .setDrbalance("")//角色余额.可选
                    .setDrvip("")//角色vip等级.可选
                    .setDcountry("")//可选
                    .setDparty("")//可选
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Registers each name the game may call. onCreate runs this before nativeAndroid.initialize,
     * so the handlers are in place before the game page loads.
     */
    private void setExternalInterfaces() {

        nativeAndroid.setExternalInterface("LOAD_COMPLETE", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The cast relies on addContentView having placed the splash inside a FrameLayout.
                FrameLayout frameLayout = (FrameLayout) (imgView.getParent());
                frameLayout.removeView(imgView);
            }
        });

        //SDK初始化
        nativeAndroid.setExternalInterface("SDK_INIT", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret初始化请求: " + message);
                // The config is pushed right after InitSDK returns. OC_CallBack_Inited comes
                // separately, whenever the listener reports status 0.
                InitSDK();
                getConfig();
            }
        });
        //SDK登录
        nativeAndroid.setExternalInterface("SDK_LOGIN", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret登录请求: " + message);
                LogincallBack();
            }
        });
        //SDK切换账号
        nativeAndroid.setExternalInterface("SDK_CHANGE", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret切换账号请求: " + message);
                ChangeSelf();
            }
        });

        //SDK支付
        nativeAndroid.setExternalInterface("SDK_PAY", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret支付请求: " + message);
                PaycallBack(message);
            }
        });
        //退出登录
        nativeAndroid.setExternalInterface("SDK_LOGOUT", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret退出游戏请求: " + message);

            }
        });
        //SDK退出前调用
        nativeAndroid.setExternalInterface("SDK_EXIT", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret退出游戏请求: " + message);
                ExitcallBack();

            }
        });

        //SDK提交信息
        nativeAndroid.setExternalInterface("SDK_REPORT", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret提交角色信息请求: " + message);
                try {
                    // The returned map is discarded. Only the report made inside reportRoleData
                    // has an effect.
                    reportRoleData(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //游戏中获取配置
        nativeAndroid.setExternalInterface("SDK_GETCONFIG", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret获取配置请求: " + message);
                getConfig();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        // If the GL ES version check fails, onCreate returns early and sets up no handlers and no
        // content view.
        if (nativeAndroid.checkGlEsVersion()) {
        }
        else
        {
            return;
        }

        /**
         * 引擎配置:
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        /**
         * 设置运行时数据
         */
        String initJsPath = null;

        // Intent extras supply the preload path, the directory that holds index.html, and the
        // server list URL that getConfig later reads. Any exception here stops setup before the
        // handlers are registered.
        try {
            Intent intent = getIntent();
            nativeAndroid.config.preloadPath = intent.getStringExtra("preloadPath");
            initJsPath = intent.getStringExtra("initPath");
            AppConfigure.SERVERLISTURL = intent.getStringExtra("serverListUrl");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        setExternalInterfaces();

        /**
         * 初始启动
         */
        if (!nativeAndroid.initialize(initJsPath + "/index.html")) {
            return;
        }

        // The splash is added after the engine's root layout, so it draws on top of the game until
        // LOAD_COMPLETE removes it.
        setContentView(nativeAndroid.getRootFrameLayout());
        imgView = new ImageView(this);
        imgView.setImageResource(R.drawable.jiazaibeijing1);
        addContentView(imgView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * True for two seconds after a first Back press. A second press inside that window finishes
     * the activity.
     */
    private boolean isExit;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit) {
                finish();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                isExit = true;
                // The Handler uses the main thread's looper, because onKeyDown runs there. It
                // clears the flag after 2000 ms, so a press after that shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            // Returning true consumes Back, so the default handling does not finish the activity
            // on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the installed versionCode, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    public int packageCode() {
        PackageManager manager = this.getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }
     /*
      * 游戏退出触发
      * egret
      * */

    public void ExitcallBack() {
        // Exit is handed to LSCore. The listener's exit() method is what finishes the activity.
        LSCore.getInstance().exit(MainActivity.this);
    }

    /*
     * 切换账号触发
     * egret
     * */
    public void ChangeSelf() {
    }

    /*
     * 登录触发
     * egret
     * */
    public void LogincallBack() {
        // The result comes back through the listener's login method, which passes the extension to
        // post().
        LSCore.getInstance().login(MainActivity.this);
    }

    /**
     * Reads the payment fields from the game's JSON on the calling thread. A worker thread then
     * requests an order number and, if the reply parses, calls LSCore.pay on the UI thread.
     * Balance and RoleLevel are read but not used. A missing key throws before the thread starts
     * and is caught by the outer handler.
     */
    public void PaycallBack(String obj) {
        try {
            JSONObject json = new JSONObject(obj);
            String serverId = json.getString("serverId");
            String serverName = json.getString("serverName");
            json.getString("Balance");
            final String RoleId = json.getString("RoleId");
            final String RoleName = json.getString("RoleName");
            json.getString("RoleLevel");
            String ProductName = json.getString("ProductName");
            final String Price = json.getString("Price");
            String payType = json.getString("payType");

              new Thread(new Runnable() {
                @Override
                public void run(){
                    URL url = null;
                    String  spid = "dtl";         //平台id
                    String  gmUrl   = "http://gate.game.example";
                    // uid is the value post() last stored, so it is empty before a successful
                    // login. serverId and Price come straight from the game's JSON.
                    String  param = "?spid="+spid+"&userid="+uid+"&price="+Price+"&pt=dtl" + "&serverId=" + serverId;
                    String  urlPath = gmUrl + "/getOrderNumber.php";

                    try {
                        url = new URL(urlPath+param);
                        Log.d("验证POST链接",urlPath+param);
                        // 得到请求特定URL的HttpURLConnection对象
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setUseCaches(false);

                        con.setRequestMethod("GET");
                        con.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        con.setRequestProperty("Connection", "Keep-Alive");
                        con.setRequestProperty("Charset", "UTF-8");
                        con.connect();

                        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                        dos.writeBytes(param);
                        dos.flush();
                        dos.close();

                        // Replies other than HTTP 200 are dropped, and the game is not told.
                        if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
                            StringBuffer buffer = new StringBuffer();
                            String urlString = "";
                            String line = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    con.getInputStream(), "UTF-8"));
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                                buffer.append("\n");
                            }
                            reader.close();
                            Log.d("PaycallBack", buffer.toString());
                            try{
                                JSONObject json = new JSONObject(buffer.toString());
                                LSOrder order = new LSOrder();       // LSOrder类初始化订单
                                // The reply must be JSON with an orderId string. Otherwise the
                                // exception is printed below and pay is never called.
                                order.setDoid(json.getString("orderId"));
                                order.setDpid("yueka001");
                                order.setDpname(ProductName);
                                order.setDpdesc(ProductName);
                                order.setDradio(10);
                                // Price is multiplied by 100, so a Price of 6 gives 600. A Price
                                // that is not an integer throws NumberFormatException, which is
                                // caught below, so no payment starts.
                                order.setDmoney(Integer.parseInt(Price)*100);
                                order.setDsid(serverId);
                                order.setDsname(serverName);
                                order.setDrid(RoleId);
                                order.setDrname(RoleName);
                                order.setDrLevel(1);
                                // Joins the literal dtl, the server id, the uid and the pay type
                                // with _@@_. For example, server 5, uid 123 and pay type 2 give
                                // dtl_@@_5_@@_123_@@_2.
                                order.setDext("dtl_@@_"+serverId + "_@@_"+uid+"_@@_"+payType);//透传参数,该参数会在支付成功后返回
                                // pay is posted to the UI thread because this code runs on the
                                // worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LSCore.getInstance().pay(MainActivity.this, order);
                                    }
                                });
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        con.disconnect();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each of these overrides calls super first, then passes the same arguments to LSCore, so the
     * SDK sees activity results, permission results, intents and lifecycle changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LSCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LSCore.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LSCore.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LSCore.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LSCore.getInstance().onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LSCore.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LSCore.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LSCore.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LSCore.getInstance().onDestroy();
    }


    /*
     * token验证POST请求
     * egret
     * */
    public void post(final String data) {
        // Takes the text before the first comma as the token, so abc,xyz gives abc. A string with
        // no comma is used whole.
        tokens = data.split(",");
        final String token = tokens[0];
        checkUserUrl = "http://gate.game.example/my/user/checkUser";//login地址
        postParams = "token=" + token;
        // The request runs on a worker thread because Android forbids network I/O on the main
        // thread. checkUserUrl and postParams are fields set just before the thread starts and
        // read from inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                URL url = null;

                try {
                    url = new URL(checkUserUrl);
                    String param = postParams;
                    // 只记录地址，不记录token
                    Log.d("验证POST链接", checkUserUrl);
                    // 得到请求特定URL的HttpURLConnection对象
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);

                    // Sends the form body token=<token>, written through the output stream below.
                    con.setRequestMethod("POST"); // 以Post方式提交表单
                    con.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.connect();

                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    dos.writeBytes(param);
                    dos.flush();
                    dos.close();

                    // Replies other than HTTP 200 are dropped, and the game gets no login message.
                    if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {

                        StringBuffer buffer = new StringBuffer();
                        String urlString = "";
                        String line = "";
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                con.getInputStream(), "UTF-8"));
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                            buffer.append("\n");
                        }
                        reader.close();
                        Log.d("Msg-POST", buffer.toString());
                        try{
                            JSONObject json = new JSONObject(buffer.toString());
                            String code = json.getString("code");
                            // Success means the string code equals 1. The data value is then
                            // parsed again from its string form to get uid, and the full reply
                            // text goes to the game as OC_CallBack_Logined.
                            if(code.equals("1")){
                                JSONObject dataObj = new JSONObject(json.getString("data"));
                                // Written on this worker thread and read later from PaycallBack's
                                // thread.
                                uid = dataObj.getString("uid");
                                nativeAndroid.callExternalInterface("OC_CallBack_Logined", buffer.toString());
                            }else{
                                // Any other code only logs the URL. The game receives no login
                                // callback.
                                Log.d("urlPath", checkUserUrl);
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    con.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
