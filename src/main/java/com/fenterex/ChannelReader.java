/*
 * Reads a channel string embedded in the APK's signing block. readSigningBlocks opens the file,
 * lets ApkSigningParser locate the block and split it into ID-to-buffer pairs, and readChannel
 * picks one ID and decodes its bytes as UTF-8. I/O and parse failures give a null result rather
 * than an exception.
 */
package com.fenterex;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

/**
 * APK 渠道包读取器。
 * <p>
 * 通过解析 APK 的 Signing Block，读取渠道信息。
 * </p>
 */
public final class ChannelReader {

    /**
     * 查找 APK 的 Signing Block 并解析其中的 ID-value 对。
     *
     * @param apkFile 待解析的 APK 文件
     * @return ID 到 value 的 Map；读取或解析失败时返回 {@code null}
     */
    @Nullable
    private static Map<Integer, ByteBuffer> readSigningBlocks(File apkFile) {
        RandomAccessFile raf = null;
        FileChannel channel = null;
        try {
            raf = new RandomAccessFile(apkFile, "r");
            channel = raf.getChannel();
            // The located block's buffer goes straight to parseIdValues. Both IOException and
            // ReaderException fall through to the null return at the end.
            ByteBuffer buffer = ApkSigningParser.findSigningBlock(channel).buffer;
            return ApkSigningParser.parseIdValues(buffer);
        } catch (IOException e) {
            // ignore
        } catch (ReaderException e) {
            // ignore
        } finally {
            // The channel is closed before the file it came from. Each close has its own try, so a
            // failure on one still lets the other run.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 读取渠道码
     *
     * @param file 当前安装的应用 APK（通过 {@link Context#getPackageCodePath()} 获取）
     */
    @Nullable
    public static String readChannel(File file) {
        Map<Integer, ByteBuffer> pairs = readSigningBlocks(file);

        byte[] dataBytes = null;
        if (pairs != null) {
            // 渠道信息使用的是自定义 ID 0x4275944c
            ByteBuffer channelInfoBuffer = pairs.get(0x4275944c);
            if (channelInfoBuffer != null) {
                // Bytes are copied from the backing array between position and limit, shifted by
                // arrayOffset, so only this value's bytes are taken even when the buffer views a
                // larger array. Example: arrayOffset 100, position 8, limit 20 copies array
                // indices 108 to 119, which is 12 bytes.
                byte[] dataArr = channelInfoBuffer.array();
                int dataOffset = channelInfoBuffer.arrayOffset();
                dataBytes = Arrays.copyOfRange(
                        dataArr,
                        dataOffset + channelInfoBuffer.position(),
                        dataOffset + channelInfoBuffer.limit()
                );
            }
        }

        // No pairs, or no entry for the ID, leaves dataBytes null and returns null.
        if (dataBytes == null) {
            return null;
        }
        try {
            return new String(dataBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
