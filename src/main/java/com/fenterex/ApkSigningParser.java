/*
 * Locates the APK Signing Block in an APK file and splits it into ID-value entries.
 * findSigningBlock finds the ZIP End of Central Directory record from the file tail, takes the
 * central directory offset from it, reads the 24-byte footer just before that offset, checks its
 * magic, then reads the whole block and checks that the header size matches the footer size.
 * parseIdValues then walks the returned pair buffer into a map keyed by ID in file order. A
 * malformed layout ends in a ReaderException and a short read in an IOException.
 */
package com.fenterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 读取 APK Signing Block: 它紧挨在 ZIP 中央目录之前, 内容是一串 ID-value 对。
 * <p>
 * 格式: size(8) + 若干 [length(8) + id(4) + value] + size(8) + magic "APK Sig Block 42"(16), 均为小端。
 * </p>
 */
final class ApkSigningParser {

    /**
     * The 16-byte magic is compared as two little-endian longs: the low one holds its first eight
     * bytes, the high one its last eight.
     */
    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;
    /**
     * Smallest possible block: leading size, trailing size and magic, with no entries.
     */
    private static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    /**
     * Offsets inside the EOCD record: central directory offset at 16, comment length at 20, in a
     * 22-byte fixed part.
     */
    private static final int EOCD_CD_OFFSET = 16;
    private static final int EOCD_COMMENT_LENGTH = 20;

    /**
     * buffer 只含 ID-value 对(去掉头尾的 size 和 magic), 以堆内数组为底
     */
    static final class SigningBlock {
        final ByteBuffer buffer;

        SigningBlock(ByteBuffer buffer) {
            this.buffer = buffer;
        }
    }

    static SigningBlock findSigningBlock(FileChannel channel) throws IOException, ReaderException {
        long centralDirOffset = findCentralDirectoryOffset(channel);
        if (centralDirOffset < APK_SIG_BLOCK_MIN_SIZE) {
            throw new ReaderException("APK too small for APK Signing Block");
        }
        ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        readFully(channel, footer, centralDirOffset - footer.capacity());
        if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI) {
            throw new ReaderException("No APK Signing Block before ZIP Central Directory");
        }
        long sizeInFooter = footer.getLong(0);
        // The footer size counts everything but the leading 8-byte size field, so it can't be
        // below the 24-byte footer; the upper bound keeps size plus 8 within an int for one heap
        // buffer.
        if (sizeInFooter < footer.capacity() || sizeInFooter > Integer.MAX_VALUE - 8) {
            throw new ReaderException("APK Signing Block size out of range: " + sizeInFooter);
        }
        // Example: a footer size of 4096 gives a 4104-byte block starting 4104 bytes before the
        // central directory.
        int totalSize = (int) (sizeInFooter + 8);
        long blockOffset = centralDirOffset - totalSize;
        if (blockOffset < 0) {
            throw new ReaderException("APK Signing Block offset out of range: " + blockOffset);
        }
        ByteBuffer block = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
        readFully(channel, block, blockOffset);
        long sizeInHeader = block.getLong(0);
        if (sizeInHeader != sizeInFooter) {
            throw new ReaderException("APK Signing Block sizes in header and footer do not match: "
                    + sizeInHeader + " vs " + sizeInFooter);
        }
        // The pairs lie between the 8-byte leading size and the 24-byte footer: for a 4104-byte
        // block, bytes 8 up to 4080.
        return new SigningBlock(slice(block, 8, totalSize - 24));
    }

    static Map<Integer, ByteBuffer> parseIdValues(ByteBuffer pairs) throws ReaderException {
        // A duplicate leaves the caller's position and limit untouched; each value stored is a
        // slice sharing the block's bytes.
        ByteBuffer in = pairs.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        int entryCount = 0;
        while (in.hasRemaining()) {
            entryCount++;
            if (in.remaining() < 8) {
                throw new ReaderException("Insufficient data to read size of APK Signing Block entry #" + entryCount);
            }
            long length = in.getLong();
            // The entry length covers the 4-byte ID plus the value, so anything under 4 cannot
            // hold an ID.
            if (length < 4 || length > Integer.MAX_VALUE) {
                throw new ReaderException("APK Signing Block entry #" + entryCount + " size out of range: " + length);
            }
            if (length > in.remaining()) {
                throw new ReaderException("APK Signing Block entry #" + entryCount + " size out of range: " + length
                        + ", available: " + in.remaining());
            }
            int nextEntryPos = in.position() + (int) length;
            int id = in.getInt();
            // A repeated ID replaces the earlier value but keeps the position it first had in the
            // map's order.
            idValues.put(id, slice(in, in.position(), nextEntryPos));
            // Jumps past the value so the next loop reads the following length field.
            in.position(nextEntryPos);
        }
        return idValues;
    }

    /**
     * ZIP 注释最长 65535 字节, 从文件尾向前找 End of Central Directory 记录
     */
    private static long findCentralDirectoryOffset(FileChannel channel) throws IOException, ReaderException {
        long fileSize = channel.size();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new ReaderException("APK too small for ZIP End of Central Directory record");
        }
        // Example: a 100-byte file allows comments up to 78 bytes and reads all 100 bytes; a
        // larger file reads its last 65557 bytes.
        int maxCommentLength = (int) Math.min(0xffff, fileSize - EOCD_MIN_SIZE);
        ByteBuffer tail = ByteBuffer.allocate(maxCommentLength + EOCD_MIN_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        readFully(channel, tail, fileSize - tail.capacity());
        // Trying comment length 0 upward checks the candidate nearest the end first; a match also
        // needs the stored comment length to equal the distance to the end, so signature bytes
        // inside a comment are passed over unless they line up.
        for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
            int eocd = tail.capacity() - EOCD_MIN_SIZE - commentLength;
            if (tail.getInt(eocd) == EOCD_SIGNATURE
                    && (tail.getShort(eocd + EOCD_COMMENT_LENGTH) & 0xffff) == commentLength) {
                // Masked so the 32-bit offset is read as unsigned.
                long centralDirOffset = tail.getInt(eocd + EOCD_CD_OFFSET) & 0xffffffffL;
                // The central directory has to start no later than the EOCD record itself.
                if (centralDirOffset > fileSize - EOCD_MIN_SIZE - commentLength) {
                    throw new ReaderException("ZIP Central Directory offset out of range: " + centralDirOffset);
                }
                return centralDirOffset;
            }
        }
        throw new ReaderException("ZIP End of Central Directory record not found");
    }

    private static void readFully(FileChannel channel, ByteBuffer dst, long position) throws IOException {
        dst.clear();
        // A positional read may return fewer bytes than asked, so it repeats from the buffer's
        // position; the channel's own position is not moved. flip then exposes the filled bytes
        // from index 0.
        while (dst.hasRemaining()) {
            int read = channel.read(dst, position + dst.position());
            if (read < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        dst.flip();
    }

    private static ByteBuffer slice(ByteBuffer source, int start, int end) {
        ByteBuffer dup = source.duplicate();
        dup.limit(end);
        dup.position(start);
        // Order is set again because slice returns a big-endian buffer.
        return dup.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
