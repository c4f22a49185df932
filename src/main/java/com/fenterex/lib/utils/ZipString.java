/*
 * Turns a string into Base64 text of its UTF-8 gzip bytes and back again; empty input or any
 * failure gives "".
 */
package com.fenterex.lib.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串 gzip 压缩后再 Base64 编码, 以及还原
 */
public final class ZipString {

    public static String json2ZipString(String json) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(json.getBytes("UTF-8"));
            // Closing first writes the gzip trailer, and without it the bytes would not decode.
            gzip.close();
            // NO_WRAP keeps the result on one line, and decoding with DEFAULT accepts it.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 空串或无法还原的内容返回 ""
     */
    public static String zipString2Json(String zipString) {
        if (TextUtils.isEmpty(zipString)) {
            return "";
        }
        try {
            // Text that isn't Base64 gzip, such as "not zipped", throws here or while reading and
            // falls to the catch.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(zipString, Base64.DEFAULT)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            gzip.close();
            // Read back as UTF-8, matching json2ZipString.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
