/*
 * Looks up a "refer" value for the installed APK once and caches it in static fields. It first
 * tries the channel string from ChannelReader, which must parse as a JSON object. If that string
 * is empty, it reads a tagged block from the end of the APK file, optionally DES-decrypts it, and
 * wraps the text as a refer entry.
 */
package com.fenterex;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public final class ReferReader {

    private static boolean loaded;
    @Nullable
    private static JSONObject cachedJson;

    public static final Charset utf8 = StandardCharsets.UTF_8;

    @Nullable
    public static String getRefer(Context context) {
        if (!loaded) {
            // The flag is set before reading, so a failed attempt is never retried and later calls
            // return null. A channel string that is not valid JSON throws here and does not fall
            // back to the tail block.
            loaded = true;
            try {
                // 定义一个JSONObject对象，用于存储读取到的数据
                JSONObject json = null;
                String channel = ChannelReader.readChannel(new File(context.getPackageCodePath()));
                if (!TextUtils.isEmpty(channel)) {
                    json = new JSONObject(channel);
                } else {
                    json = readReferBlock(new File(context.getPackageCodePath()), HookConstants.desKey);
                }
                // 将数据暂存到变量中
                cachedJson = json;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachedJson != null) {
            // 返回字段 refer
            return cachedJson.optString("refer", null);
        }
        return null;
    }

    @Nullable
    private static JSONObject readReferBlock(File apkFile, String desKey) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(apkFile, "r");

        String tag = "MCPT";
        byte[] tags = new byte[tag.getBytes(utf8).length];
        long pos = raf.length() - tags.length;
        readBytesAt(raf, pos, tags);
        String signingBlockType = null;
        if (Arrays.equals(tags, tag.getBytes(utf8))) {
            byte[] length = new byte[2];
            readBytesAt(raf, pos - length.length, length);
            short blockSize = readShortLE(length);
            byte[] blockTypeBytes = new byte[blockSize];
            pos = pos - length.length - blockSize;
            readBytesAt(raf, pos, blockTypeBytes);
            signingBlockType = new String(blockTypeBytes, utf8);
        }
        byte[] blockBytes = null;
        // A missing tag or any other version leaves blockBytes null, so the method returns null.
        if ("1.1".equals(signingBlockType)) {
            byte[] hasDesKey = new byte[1];
            pos = pos - hasDesKey.length;
            readBytesAt(raf, pos, hasDesKey);
            boolean existsDesKey = hasDesKey[0] == 1;
            byte[] length = new byte[2];
            readBytesAt(raf, pos - length.length, length);
            short blockSize = readShortLE(length);
            blockBytes = new byte[blockSize];
            pos = pos - length.length - blockSize;
            readBytesAt(raf, pos, blockBytes);
            // Decryption runs only when the flag byte is 1 and a non-empty key is supplied;
            // otherwise the payload is used as stored. DESKeySpec uses the first 8 key bytes and
            // throws if the key is shorter.
            if (existsDesKey && desKey != null && desKey.length() > 0) {
                byte[] desKeyBytes = desKey.getBytes(utf8);
                DESKeySpec desKeySpec = new DESKeySpec(desKeyBytes);
                SecretKeyFactory factory = SecretKeyFactory.getInstance(HookConstants.desAlgorithm);
                SecretKey secretKey = factory.generateSecret(desKeySpec);
                Cipher cipher = Cipher.getInstance(HookConstants.cipherTransform);
                IvParameterSpec iv = new IvParameterSpec(new byte[]{01, 03, 01, 04, 05, 02, 00, 01});
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                blockBytes = cipher.doFinal(blockBytes);
            }
        }
        raf.close();
        String jsonString = null;
        if (blockBytes != null) {
            jsonString = new String(blockBytes, utf8);
        }
        // The payload text becomes the refer value as-is; it is not parsed as JSON.
        if (!TextUtils.isEmpty(jsonString)) {
            return new JSONObject().put("refer", jsonString);
        }
        return null;
    }


    /**
     * Example: bytes {0x10, 0x02} give 0x0210 = 528. Values above 32767 come out negative, and the
     * array allocation using them then throws, which getRefer catches.
     */
    private static short readShortLE(byte[] bArray) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bArray[0]);
        buffer.put(bArray[1]);
        return buffer.getShort(0);
    }

    /**
     * readFully throws EOFException when fewer bytes remain, and seek throws on a negative
     * position. Both propagate to getRefer's catch.
     */
    private static void readBytesAt(RandomAccessFile raf, long pos, byte[] bytesOut)
            throws IOException {
        raf.seek(pos);
        raf.readFully(bytesOut);
    }

}
