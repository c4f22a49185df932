/*
 * Keeps one device-info record in a file named devinfo.txt inside a systemgameinfo folder at the
 * root of external storage. The record list is turned into JSON, passed through ZipString, and
 * written as a single string; reading reverses both steps. getDevInfoFile resolves the path and
 * creates the folder and file when needed. saveDevInfo reads the file first and writes only when
 * nothing usable is stored.
 */
package com.fenterex;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenterex.lib.utils.ZipString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 每一部手机的属性信息，保存在本地
 */
public final class DevInfoStore {

    /**
     * 读取本地保存的设备信息
     *
     * @return 文件内容为空时返回 null，解析失败时返回空列表
     */
    @Nullable
    public static List<DevInfo> readDevInfoList() {
        // The file is created here if it is missing. If that fails, an empty-path File comes back,
        // the reader below throws, the buffer stays empty and the method returns null.
        File file = getDevInfoFile();

        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();

        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                // Lines are joined with no separator, matching the single string saveDevInfo
                // writes. A read error is logged and keeps whatever was read so far.
                buffer.append(tempString);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        String tempString = buffer.toString();
        if (tempString.equals("")) {
            return null;
        } else {
            List<DevInfo> devInfoList = new ArrayList<>();
            try {
                // A decoding or parsing failure falls through to the empty list. So null means an
                // empty file, and an empty list means content that could not be read.
                return JsonUtils.fromJson(ZipString.zipString2Json(buffer.toString()),
                        DevInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return devInfoList;
        }
    }


    public static void saveDevInfo(DevInfo devInfo) {
        List<DevInfo> devInfoList = readDevInfoList();
        File file = getDevInfoFile();
        // Writes only when nothing valid is stored: no content, unreadable content, or a first
        // entry with an empty getDev value. In every other case the call leaves the file
        // unchanged.
        if (devInfoList == null || devInfoList.isEmpty() || TextUtils.isEmpty(devInfoList.get(0).getDev())) {
            List<DevInfo> list = new ArrayList<>();
            list.add(devInfo);
            try {
                String str = JsonUtils.toJson(list);
                // append is false, so the whole file is replaced by a list holding just this
                // record.
                FileWriter writer = new FileWriter(file.getAbsolutePath(), false);
                writer.write(ZipString.json2ZipString(str));
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }



    private static String getExternalDirPath() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mkdirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
            try {
                if (!mkdirFile.exists() || mkdirFile.isDirectory()) {
                    mkdirFile.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mkdirFile.getAbsolutePath();
        }
        return null;
    }

    public static String getGameInfoDir() {
        File mkdirFile = new File(getExternalDirPath() + "/systemgameinfo");
        if (!mkdirFile.exists()) {
            mkdirFile.mkdir();
        }
        // The returned path ends in a slash, and getDevInfoFile adds another before devinfo.txt;
        // java.io.File collapses the doubled separator.
        return getExternalDirPath() + "/systemgameinfo/";
    }


    private static File getDevInfoFile() {
        File file = null;
        try {
            file = new File(getGameInfoDir() + "/devinfo.txt");
            // 判断文件是否存在，如果不存在则新建
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            System.err.println("无SDCard，获取AF失败");
            e.printStackTrace();
            return new File("");
        }
        return file;
    }
}
