/*
 * Builds fake installed APK files on disk and checks which refer value the SDK's readers take from
 * them. apk() writes a one-entry zip, can insert a signing block holding a JSON value between the
 * entries and the central directory, and appends a tail as the zip comment. It returns a context
 * whose getPackageCodePath points at that temp file. mcpt() builds such a tail and des() encrypts
 * text with the transform, algorithm and key from HookConstants. ReferReader's static cache is
 * cleared for every new APK and after each test, and tearDown re-inits the SDK with the real
 * application.
 */
package com.fenterex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.fenterex.lib.core.GameCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest {

    /** The installed APK: a zip, with the channel in its signing block and/or an MCPT tail as its comment. */
    private static Context apk(String signingValue, byte[] tail) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        ByteBuffer z = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no comment here, so the end-of-central-directory record is the
        // last 22 bytes, and its offset 16 holds where the central directory starts.
        int eocd = z.capacity() - 22;
        int cd = z.getInt(eocd + 16);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Copies only the local entries, so the signing block can be placed right before the
        // central directory.
        file.write(z.array(), 0, cd);
        if (signingValue != null) {
            byte[] value = signingValue.getBytes(UTF_8);
            // Size is 8 for the leading size field, 12 for the pair's length and id, the value,
            // then 24 for the trailing size and the 16-byte magic; a 10-byte value gives a 54-byte
            // block.
            ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 24).order(ByteOrder.LITTLE_ENDIAN);
            // Both size fields count the block minus the first 8-byte field, and the pair length 4
            // + value covers the 4-byte id plus the value.
            block.putLong(block.capacity() - 8).putLong(4 + value.length).putInt(0x4275944c).put(value)
                    .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes(UTF_8));
            file.write(block.array());
            // The central directory now starts after the block, so its offset in the EOCD is moved
            // forward by the block size; otherwise a reader finds no directory there.
            z.putInt(eocd + 16, cd + block.capacity());
        }
        // Offset 20 is the comment length, so the tail becomes the zip comment and must fit in a
        // short.
        z.putShort(eocd + 20, (short) tail.length);
        // Writes the central directory and the EOCD from the same array, so the patched offset and
        // comment length are included.
        file.write(z.array(), cd, z.capacity() - cd);
        file.write(tail);
        File path = File.createTempFile("channel", ".apk");
        Files.write(path.toPath(), file.toByteArray());
        // A new APK stands for a new process, so the cached refer from the previous file is
        // dropped.
        forgetRefer();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return path.getPath();
            }
        };
    }

    /** The MCPT tail: data, its length, the DES flag, the type "1.1", the type's length, "MCPT". */
    private static byte[] mcpt(byte[] data, boolean des) {
        // The 12 extra bytes are 2 for the length, 1 for the flag, 3 for "1.1", 2 for its length
        // and 4 for "MCPT"; data "77.1" gives a 16-byte tail.
        ByteBuffer tail = ByteBuffer.allocate(data.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        tail.put(data).putShort((short) data.length).put((byte) (des ? 1 : 0)).put("1.1".getBytes(UTF_8))
                .putShort((short) 3).put("MCPT".getBytes(UTF_8));
        return tail.array();
    }

    private static byte[] des(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(HookConstants.cipherTransform);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(HookConstants.desAlgorithm)
                        .generateSecret(new DESKeySpec(HookConstants.desKey.getBytes(UTF_8))),
                new IvParameterSpec(new byte[]{1, 3, 1, 4, 5, 2, 0, 1}));
        return cipher.doFinal(text.getBytes(UTF_8));
    }

    /** ReferReader reads the APK once a process; a new APK is a new process. */
    private static void forgetRefer() throws Exception {
        for (String name : new String[]{"loaded", "cachedJson"}) {
            Field field = ReferReader.class.getDeclaredField(name);
            field.setAccessible(true);
            // loaded goes back to false and cachedJson to null, so the next read opens the file
            // again.
            field.set(null, name.equals("loaded") ? false : null);
        }
    }

    @After
    public void tearDown() throws Exception {
        forgetRefer();
        // Re-inits with the real application so later tests no longer see a refer taken from a
        // temp APK.
        SdkInitializer.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theSigningBlockChannelIsTheReferOfEveryReader() throws Exception {
        // Keys other than refer in the JSON are ignored; init stores the refer in sdkCommonParams,
        // and LoginState reads the same value.
        SdkInitializer.init(apk("{\"refer\":\"12.34\",\"other\":1}", new byte[0]));
        assertEquals("12.34", GameCore.sdkCommonParams.refer);
        assertEquals("12.34", LoginState.getRefer(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anMcptTailGivesItsReferPlainOrDesEncrypted() throws Exception {
        assertEquals("77.1", GameCore.getRefer(apk(null, mcpt("77.1".getBytes(UTF_8), false))));
        assertEquals("88.2", GameCore.getRefer(apk(null, mcpt(des("88.2"), true))));
        // the signing block comes first
        assertEquals("12.34", GameCore.getRefer(apk("{\"refer\":\"12.34\"}", mcpt("77.1".getBytes(UTF_8), false))));
    }

    @Test
    public void anApkWithoutAReadableChannelFallsBackToGameCoresRefer() throws Exception {
        // The cases that fall back are: no channel at all, a signing value that is not JSON, JSON
        // without refer, and plain bytes flagged as DES.
        assertEquals("0.0", GameCore.getRefer(apk(null, new byte[0])));
        assertEquals("0.0", GameCore.getRefer(apk("not json", new byte[0])));
        assertEquals("0.0", GameCore.getRefer(apk("{\"other\":1}", new byte[0])));
        assertEquals("0.0", GameCore.getRefer(apk(null, mcpt("77.1".getBytes(UTF_8), true))));
    }
}
