/*
 * Shows a full-screen loading screen, fetches a remote JSON config on a worker thread to set the
 * resource base URL, server-list URL and cache path, then hands those to MainActivity as intent
 * extras. A failure in that fetch raises a retry-or-close dialog that restarts the same sequence.
 * A resource-update path compares version numbers from the remote list, the cached version.json
 * and the bundled asset copy. It then downloads changed files one at a time through a static
 * queue, reports percent progress and extracts Code.zip. Static counters and the IsExit flag are
 * shared by worker threads and the UI thread, and startGame does its work at most once.
 */
package com.welrebex.dtwz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    /**
     * Count of completed or skipped files in the current update; reset at the start of each list
     * comparison and compared against totalDownloads to decide when the update is done.
     */
    private static int finishedDownloads=0;
    /**
     * Number of files queued for download, incremented once per new or changed entry; together
     * with finishedDownloads it gives the percentage shown on the progress bar.
     */
    private static  int totalDownloads=0;
    /**
     * Set once the game is being launched or the update has finished, so startGame and the
     * completion check each do their work at most once.
     */
    private boolean IsExit=false;
    /**
     * Compile-time switch: when true, startLoading wipes the cache directory and launches directly
     * instead of fetching the config.
     */
    private static final boolean HOT_UPDATE = false;
    /**
     * Permission requested at runtime on API 23 and later in onCreate.
     */
    private static String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Pending downloads stored as flat triples of URL, target directory and file name; they must
     * be offered and polled in that same order.
     */
    private static Queue<String> m_DownloadQueue = new LinkedList<>(); // 下载队列
    /**
     * True while a download thread is running; new requests are queued instead of starting a
     * second transfer.
     */
    private static boolean m_IsDownloading = false;
    /**
     * Raw text of the last remote version list, written to version.json by WriteVersion once all
     * downloads finish; an empty value means there is nothing to write.
     */
    private static String versionStr = "";
    /**
     * Local cache root; replaced in onCreate with the app's external files directory, then by
     * StartVersionCheck with a path built from the config's cdnurl.
     */
    private String preloadPath = "/sdcard/egretGame/";
    /**
     * Base URL from the config's cdnurl field, prefixed to every resource and version-list
     * request.
     */
    private String preUrl = "";
    private RelativeLayout layout_launch;
    private  TextView text_Loading;
    private  ProgressBar progressBar_Loading;
    private  ImageView progress_bar_bg;
    public Intent intent;
    /**
     * Buffer reused by getFromAssets to build the asset text.
     */
    private String Result = "";
    /**
     * Response body of the version-list request, handed to CheckRESList.
     */
    private String versionMsg;

    /**
     * URL built by get() and read by its worker thread.
     */
    private String getUrl="";

    /**
     * Compares a local list (resList) with the remote list (sourceList), both JSON objects mapping
     * resource path to a version key, and queues a download for each scanned remote path that is
     * missing locally or has a different key. For a path such as "x/game/img/a.png", the part
     * after the first "/game/" ("img/a.png") is appended to preUrl for the URL and to the cache's
     * game folder for the target.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void CheckFileByListAndDownload(boolean cover, JSONObject resList,
                                            JSONObject sourceList) throws Exception {
        // Starts the completion count from zero before the new downloads are counted.
        finishedDownloads = 0;
        int reslen = resList.length();
        int sorlen = sourceList.length();
        versionObj[] rObj ;
        versionObj[] sObj ;
        // One slot per remote entry; slots left without a URL are skipped when downloads are
        // started.
        DownloadObj[] obj=new DownloadObj[sorlen];
        for(int j=0;j<sorlen;j++){
            obj[j]=new DownloadObj();
        }

        rObj = returnVersionObj(resList,reslen);
        sObj = returnVersionObj(sourceList,sorlen);

        // The scan stops before the last slot, which returnVersionObj leaves unfilled when the
        // object contains its "version" key.
        for(int j=0;j<sorlen-1;j++){
            // Looks the remote path up among the local names, giving its index or -1.
            int i=CheckIsIn(0,sObj[j].getName(),rObj);
            String[] strList = sObj[j].getName().split("/game/", 2);
            String name = "";
            // Without "/game/" in the path, name stays empty and the whole path becomes the file
            // name below.
            if(strList.length>1) name = strList[1];
            // A path absent from the local list is fetched whatever the cover flag says.
            if (i==-1) {
                if (cover) {
                    totalDownloads++;
                    obj[j].setUrl(preUrl+name);
                    obj[j].setKey(preloadPath + "http/game.com/game/" + name);
                    obj[j].setName(strList[strList.length-1]);
                } else {
                    totalDownloads++;
                    obj[j].setUrl(preUrl+name);
                    obj[j].setKey(preloadPath + "http/game.com/game/" + name);
                    obj[j].setName(strList[strList.length-1]);
                }
            }else{
                // The path is in both lists but its key differs, so the file changed and is
                // fetched again.
                if(!rObj[i].getKey().equals(sObj[j].getKey())){
                    if (cover) {
                        totalDownloads++;
                        obj[j].setUrl(preUrl+name);
                        obj[j].setKey(preloadPath + "http/game.com/game/" + name);
                        obj[j].setName(strList[strList.length-1]);
                    } else {
                        totalDownloads++;
                        obj[j].setUrl(preUrl+name);
                        obj[j].setKey(preloadPath + "http/game.com/game/" + name);
                        obj[j].setName(strList[strList.length-1]);
                    }
                }
            }
        }
        // Downloads start only after the whole list is compared, so totalDownloads is complete
        // before any progress is reported.
        for(int j=0;j<obj.length-1;j++){
            if(obj[j].getUrl()!=null){
                downloadGameRes(obj[j].getUrl(), obj[j].getKey(), obj[j].getName());
            }
        }
    }

    /**
     * Linear search returning the index of the first entry whose name (mode 0) or key (any other
     * mode) equals str, or -1 when nothing matches in the scanned range.
     */
    private int CheckIsIn(int mode,String str,versionObj[] ver){
        int Result =-1;
        for(int i=0;i<ver.length-1;i++){
            if(mode==0){
                if(ver[i].getName().equals(str)){
                    Result=i;
                    break;
                }
            }else{
                if(ver[i].getKey().equals(str)){
                    Result=i;
                    break;
                }
            }
        }
        return Result;
    }

    /**
     * Chooses between launching and updating by comparing three numeric versions, each parsed with
     * Long.valueOf: the remote list in com, the cached version.json and the bundled asset
     * version.json. Example: asset 100, cached 90, remote 120 gives diff3 = -10, so the stale
     * cache is deleted; since diff2 = 20 > 0, files are compared against the asset list. With
     * cached 110 instead, diff3 = 10 and diff1 = 10, so files are compared against the cached
     * list.
     */
    private void CheckRESList(String com) {
        // Kept so WriteVersion can persist this list after the downloads complete.
        versionStr = com;

        try {
            JSONObject JsonO1 = new JSONObject(com);
            String newVer = JsonO1.getString("version");

            String oldStr = GetFileByName(preloadPath + "http/game.com/game/", "version.json");
            String assetStr = this.getFromAssets("version.json");
            JSONObject assetO = new JSONObject(assetStr);
            String assetVer = assetO.getString("version");
            if (oldStr != "") {
                JSONObject JsonO2 = new JSONObject(oldStr);
                String oldVer = JsonO2.getString("version");
                Long diff1 = Long.valueOf(newVer) - Long.valueOf(oldVer);
                Long diff2 = Long.valueOf(newVer) - Long.valueOf(assetVer);
                Long diff3 = Long.valueOf(oldVer) - Long.valueOf(assetVer);
                //assets->old->new 按此逻辑抉择
                if (diff3 < 0) {
                    // A cache older than the bundled assets is discarded before anything is
                    // fetched.
                    deleteDirWihtFile(new File(preloadPath + "http/game.com/game/"));
                    if (diff2 > 0) {
                        this.CheckFileByListAndDownload(false,assetO,JsonO1);
                    }else{
                        startGame();
                    }
                }else{
                    if (diff1 > 0) {
                        this.CheckFileByListAndDownload(false, JsonO2, JsonO1);
                    } else {
                        startGame();
                    }
                }
            } else {
                // With no cached version file, the cache folder is cleared and the asset list
                // becomes the baseline.
                deleteDirWihtFile(new File(preloadPath + "http/game.com/game/"));
                Long diff2 = Long.valueOf(newVer) - Long.valueOf(assetVer);
                if (diff2 > 0) {
                    this.CheckFileByListAndDownload(true,assetO,JsonO1);
                } else {
                    startGame();
                }
            }
        }catch(Exception ex){
            // A parse or number error is only logged; no branch after the failing statement runs.
            ex.printStackTrace();
        }
    }

    /**
     * Deletes sPath only when it is an existing regular file and returns deleteFile's result; a
     * directory or a missing path yields false.
     */
    private boolean DeleteFolder(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists()) { // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) { // 为文件时调用删除文件方法
                return deleteFile(file,sPath);
            }
        }
        return flag;
    }

    /**
     * Returns the text of the first regular file named fileName directly inside pathName, read by
     * readTxt, or an empty string if the directory can't be listed or holds no such file.
     */
    private String GetFileByName(String pathName,String fileName){
        String Result = "";
        File file = new File(pathName);
        File[] tempList = file.listFiles();
        if(tempList==null){
            return  Result;
        }

        for (int i = 0; i < tempList.length; i++) {
            if (!tempList[i].isDirectory()) {
                String name = tempList[i].getName();
                if(name.equals(fileName)){
                    Result = readTxt(tempList[i].toString());
                    break;
                }
            }
        }
        return  Result;
    }
    /**
     * Fetches the config JSON on a worker thread with 10-second connect and read timeouts, stores
     * cdnurl and url, derives preloadPath from cdnurl and launches the game. A non-200 status, an
     * I/O error or a missing field shows the reconnect dialog instead.
     */
    private void StartVersionCheck() {
        Log.d("xmlJson","http://config.example/xml/dtk.json");
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("http://config.example/xml/dtk.json");//创建URL对象
                    HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();//打开网络连接
                    urlconn.setConnectTimeout(10000);//超时设置
                    urlconn.setReadTimeout(10000);//读取超时设置
                    urlconn.connect();//连接
                    int code = urlconn.getResponseCode();//获取请求状态结果
                    if (code == HttpURLConnection.HTTP_OK) {//如果请求成功
                        InputStream is = urlconn.getInputStream();//获取URLConnection输入流将要访问的资源作为字节处理
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));//转换为BuffereReader流
                        StringBuffer sb = new StringBuffer();
                        String temp = null;
                        while ((temp = br.readLine()) != null) {
                            // Lines are joined without separators, which the JSON parser
                            // tolerates.
                            sb.append(temp);
                        }// 将每一行放进循环当中,直至末尾
                        is.close();
                        br.close();
                        urlconn.disconnect();
                        try {
                            JSONObject item = new JSONObject(sb.toString());
                            preUrl = item.getString("cdnurl");
                            AppConfigure.SERVERLISTURL = item.getString("url");
                            // From here preloadPath is built from the cdnurl base, replacing the
                            // local directory set in onCreate.
                            preloadPath = preUrl+"/ProjectNet_web/assets/game/";
                            // startGame runs on this worker thread, so its sleeps don't block the
                            // UI.
                            startGame();
                        } catch (Exception e) {
                            e.printStackTrace();
                            XMLRequestError();
                        }
                    } else {
                        Log.d("TAG", "ERROR CONNECTED");
                        urlconn.disconnect();
                        XMLRequestError();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    XMLRequestError();
                } catch (IOException e) {
                    e.printStackTrace();
                    XMLRequestError();
                }
            }
        }).start();
    }

    /**
     * Replaces version.json in the cache's game folder with versionStr as UTF-8, creating missing
     * parent folders; errors are only logged.
     */
    private void WriteVersion(){
        if(!versionStr.equals("")) {
            String fileName = preloadPath + "http/game.com/game/" + File.separator+"version.json";
            try {
                File file = new File(fileName);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                Writer writer = new BufferedWriter(new OutputStreamWriter(new
                        FileOutputStream(file, false), "UTF-8"));
                writer.write(versionStr);
                writer.flush();
                writer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Recursively deletes files and subfolders, then the folder itself; returns quietly for null,
     * missing or non-directory input, and individual deletion results are not checked.
     */
    private void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    /**
     * 删除目录及目录下的文件
     * @param   dir 要删除的目录的文件路径
     * @return  目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String dir) {
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        // Entries are removed depth-first, and the loop stops at the first failed deletion, so the
        // directory itself is kept while anything inside remains.
        File dirFile = new File(dir);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if ( (!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            }
            //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        //删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Uses only path and ignores dir: returns true when path named an existing regular file and a
     * delete was attempted, false otherwise.
     */
    private boolean deleteFile(File dir,String path) {
        boolean Result = false;
        File Temp=new File(path);
        if(Temp.isFile() && Temp.exists()){
            Temp.delete();
            Result = true;
        }
        return  Result;
    }
    /**
     * Runs one download at a time: while another is running the request is queued, otherwise a
     * worker thread fetches fileUrl + FileName into fileDir + FileName. An empty name is ignored,
     * and the version files are counted as done without being fetched.
     */
    private void downloadGameRes(final String fileUrl,
                                 final String fileDir, final String FileName) {
        if(FileName.equals("")){
            return;
        }else if(FileName.equals("version.json")){
            Log.d("下载数量version.json","version.json");
            // version.json is written locally by WriteVersion, so here it only counts toward
            // completion.
            finishedDownloads++;
            return;
        }else if(FileName.equals("version")) {
            Log.d("下载数量version","1");
            finishedDownloads++;
            return;
        }
        // 游戏资源下载任务
        if (m_IsDownloading) {
            // Three offers per request; the completion handler polls them back in the same order.
            m_DownloadQueue.offer(fileUrl);
            m_DownloadQueue.offer(fileDir);
            m_DownloadQueue.offer(FileName);
            return;
        }

        final String savePath = fileDir + FileName;
        File saveFile = new File(savePath);
        File newFile = new File(saveFile.getParent());
        // A missing folder is created; otherwise any older copy of the file is removed, because
        // the stream below appends.
        if(!newFile.exists()){
            newFile.mkdirs();
        }else{
            DeleteFolder(savePath);
        }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    HttpURLConnection conn = null;
                    boolean needUnzip = false;
                    try {
                        // 创建连接
                        URL url = new URL(fileUrl + FileName);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        // 取得inputStream，并进行读取
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            is = conn.getInputStream();
                            // 生成文件
                            fos = new FileOutputStream(saveFile,true);
                            fos.flush();
                            // Copies the body in 4096-byte chunks.
                            byte[] buffer = new byte[4096];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer,0,len);
                            }
                        }

                        needUnzip = true;

                    } catch (Exception e) {
                        // A failed transfer still counts as finished toward the progress total.
                        finishedDownloads++;
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 更新进度并继续队列中的下载
                    if(needUnzip){
                        finishedDownloads++;
                        // Percentage of queued files done; for example, 3 of 8 gives 100 * 3 / 8.0
                        // = 37.5, cast down to 37.
                        int res = (int)(100 * finishedDownloads / (float)totalDownloads);
                        SetLoadingProgress("正在更新资源(" + res + "%)...",res);
                        Log.d("下载数量", String.valueOf(finishedDownloads)+"下载总数++："+String.valueOf(totalDownloads));
                        // Only the first thread to reach the total writes the version file,
                        // because IsExit is set before anything else runs.
                        if ((finishedDownloads >= totalDownloads) && (!IsExit)) {
                            IsExit=true;
                            WriteVersion();
                            startGame();
                        }
                        // Cleared before polling, so the next queued request starts its own thread
                        // instead of being queued again.
                        m_IsDownloading = false;
                        if (!m_DownloadQueue.isEmpty()) {
                            downloadGameRes(m_DownloadQueue.poll(),m_DownloadQueue.poll(),m_DownloadQueue.poll());
                        }
                    }
                // Code.zip is extracted next to where it was saved.
                if(FileName.equals("Code.zip") && needUnzip){
                    unzip(saveFile);
                }
                }
            };
            new Thread(r).start();
            m_IsDownloading = true;
    }

    /**
     * Builds the version-list URL from preUrl, an optional subpath and fileName, fetches it on a
     * worker thread with 2-second timeouts and passes the body to CheckRESList. An HTTP or I/O
     * failure launches the game without updating.
     */
    private void get(String preloadPath, String fileName){
        getUrl = "";
        if(preloadPath == ""){
            getUrl = preUrl +"/" + fileName;
        }else{
            getUrl = preUrl +preloadPath + "/" + fileName;
        }
        Log.d("验证文件链接",getUrl);
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url =new URL(getUrl);//创建URL对象
                    HttpURLConnection urlconn=(HttpURLConnection) url.openConnection();//打开网络连接
                    urlconn.setConnectTimeout(2000);//超时设置
                    urlconn.setReadTimeout(2000);//读取超时设置
                    urlconn.connect();//连接
                    int code=urlconn.getResponseCode();//获取请求状态结果
                    if (code  == HttpURLConnection.HTTP_OK) {//如果请求成功
                        InputStream is=urlconn.getInputStream();//获取URLConnection输入流将要访问的资源作为字节处理
                        BufferedReader br=new BufferedReader(new InputStreamReader(is));//转换为BuffereReader流
                        StringBuffer sb=new StringBuffer();
                        String temp=null;
                        while ((temp=br.readLine())!=null) {
                            sb.append(temp);
                        }// 将每一行放进循环当中,直至末尾
                        is.close();
                        br.close();
                        urlconn.disconnect();
                        Log.d("Msg", sb.toString());//输入返回结果
                        versionMsg = sb.toString();
                        CheckRESList(versionMsg);
                    } else {
                        Log.d("TAG", "ERROR CONNECTED");
                        startGame();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    startGame();
                } catch (IOException e) {
                    e.printStackTrace();
                    startGame();
                }
            }
        }).start();
    }

    private static String getFileDirByUrl(String fileUrl) {
        String tempUrl = fileUrl.substring(0, fileUrl.lastIndexOf('/') + 1);
        return tempUrl.replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * Reads assets/game/<fileName> line by line into one string without line breaks; returns
     * whatever was read before an error, or an empty string if the file can't be opened.
     */
    private String getFromAssets(String fileName){
        try {
            Result = "";
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("game/"+fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null)
                Result += line;
        } catch(Exception e){
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Reads a UTF-8 file and ends each line with "\n"; on error it returns the text read so far.
     */
    private String readTxt ( String txtPath){
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(txtPath)), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Turns a JSON object into len name/key pairs in key iteration order, skipping the "version"
     * key; when that key is present, the last slot stays an empty versionObj.
     */
    private versionObj[] returnVersionObj(JSONObject jsonV,int len) throws JSONException {
        Iterator it = jsonV.keys();
        versionObj[] Result = new versionObj[len];
        for (int i = 0; i < len; i++) {
            Result[i] = new versionObj();
        }
        int n=0;
        while (it.hasNext()) {
            String keyVal = it.next().toString();
            String value = jsonV.getString(keyVal);
            if(!keyVal.equals("version")) {
                Result[n].setName(keyVal);
                Result[n].setKey(value);
                n++;
            }
        }
        return Result;
    }

    /**
     * Compares canonical paths with a trailing separator, so ".." segments are resolved first and
     * /data/base2/x is not taken to be inside /data/base.
     */
    private static boolean isInsideDir(File target, File base) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Extracts the archive into its own parent folder, creating folders for entries ending in '/'
     * and skipping entries whose resolved path leaves that folder. An error ends extraction early
     * and keeps the archive; the archive is deleted only after a full pass.
     */
    private void unzip(File saveFile) {
        String cpath = saveFile.getParent() + "/";
        File baseDir = new File(cpath);
        try {
            FileInputStream fis = new FileInputStream(saveFile.getAbsolutePath());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    byte[] data = new byte[4096];
                    String zipname = cpath + entry.getName();
                    if (!isInsideDir(new File(zipname), baseDir)) {
                        continue;
                    }
                    if (zipname.endsWith("/")){
                        File fd = new File(zipname);
                        fd.mkdirs();
                        continue;
                    }

                    // Parent folders are created because a file entry can come before its
                    // directory entry.
                    File dir = new File(new File(zipname).getParent());
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(zipname);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
                    while ((count = zis.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        saveFile.delete();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Launches MainActivity with preloadPath passed as both preloadPath and initPath, plus the
     * server-list URL, then finishes this activity. It sleeps on the calling thread, for one
     * second before starting the activity and 100 ms after, so in this class it is called from
     * worker threads. An interruption skips the remaining steps.
     */
    public void startGame(){
        try {
            // IsExit makes every call after the first do nothing.
            if(IsExit==true) return;
            IsExit=true;
            Thread.sleep(1000);

            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            intent.putExtra("preloadPath", preloadPath);
            intent.putExtra("initPath",preloadPath);
            intent.putExtra("serverListUrl", AppConfigure.SERVERLISTURL);

            LaunchActivity.this.startActivity(intent);
            Thread.sleep(100);
            LaunchActivity.this.finish();

        }catch (InterruptedException e){

        }
    }

    /**
     * Posts to the UI thread because callers are download threads; shows the bar and its
     * background, switches the layout background, and sets the text and the value.
     */
    public void SetLoadingProgress(final String info,final int pro){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress_bar_bg.setVisibility(View.VISIBLE);
                progressBar_Loading.setVisibility(View.VISIBLE);
                layout_launch.setBackgroundResource(R.drawable.jiazaibeijing);
                text_Loading.setText(info);
                progressBar_Loading.setProgress(pro);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog on the UI thread: the first button reruns startLoading and the
     * second finishes the activity.
     */
    public void XMLRequestError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                builder.setTitle("网络连接异常");
                builder.setMessage("网络连接失败，请检测网络设置后再次尝试。");
                builder.setCancelable(false);
                builder.setPositiveButton("重连", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startLoading();
                    }
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LaunchActivity.this.finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Entry point of the load sequence, used by onCreate and by the retry button.
     */
    public void startLoading() {
        if (HOT_UPDATE) {
            deleteDirWihtFile(new File(preloadPath));
            startGame();
        } else {
            StartVersionCheck();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
        // 获取文件存储的路径
        preloadPath = getExternalFilesDir(null).getAbsolutePath() + "/";
        // white.txt is used only to get its parent, the cache root, which is created if missing.
        String testPath = preloadPath + "white.txt";
        File testFile = new File(testPath);
        if (!(new File(testFile.getParent())).exists()) {
            new File(testFile.getParent()).mkdirs();
        }

        // Android 6.0权限申请
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Request code 111; startLoading runs right away without waiting for the answer.
            if(this.checkSelfPermission(permissions[0])!= PackageManager.PERMISSION_GRANTED){
                this.requestPermissions(permissions,111);
            }
        }
        startLoading();
    }

    public int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Sets fullscreen and adds the inflated launch layout in a centered frame as wide as the
     * screen and 16:9 tall; for example, a width of 1080 px gives a height of 1080 * 16 / 9 = 1920
     * px.
     */
    public void initUi() {
        // 全屏模式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int screenWith = getScreenWidth(this); // 获取屏幕实际宽度，填充整个屏幕
        int drawWidth = screenWith;
        int drawHeight = screenWith * 16 / 9;
        FrameLayout rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(drawWidth, drawHeight);
        frameLayoutParams.gravity = Gravity.CENTER;

        final View launchGroup = LayoutInflater.from(this)
                .inflate(R.layout.activity_launch, null);
        rootLayout.addView(launchGroup);
        addContentView(rootLayout, frameLayoutParams);

        layout_launch = launchGroup.findViewById(R.id.layout_launch);
        text_Loading = launchGroup.findViewById(R.id.loadingText);
        progressBar_Loading = launchGroup.findViewById(R.id.progress_bar_h);
        progress_bar_bg = launchGroup.findViewById(R.id.progress_bar_bg);
        //字体及大小
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "game/resource/Fonts/simkai.ttf");
        text_Loading.setTypeface(fontFace);
        // The text size is 46 px converted to dp; at density 3.0 that is 46 / 3 + 0.5 = 15.8,
        // truncated to 15. The bottom margin is 80 dp, which is 240 px at that density.
        int textSize = px2dip(46);
        int textMargin = dip2px(80);
        RelativeLayout.LayoutParams mp=(RelativeLayout.LayoutParams)text_Loading.getLayoutParams();
        mp.setMargins(0,0,0,textMargin);
        text_Loading.setLayoutParams(mp);
        text_Loading.setTextSize(textSize);

        text_Loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds 0.5 before the int cast to round positive values to the nearest integer; for example,
     * 45 px at density 2.0 gives 22.5 + 0.5 = 23.
     */
    public int px2dip(float pxValue){
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(pxValue / scale + 0.5f);
    }
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
