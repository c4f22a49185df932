/*
 * Checks how the device id and the Android ID are made and kept. The id is 32 lowercase hex
 * characters. It is kept in preferences under giftSwitchKey and in DevInfoStore's file, and later
 * calls reuse it. kept() and stored() read those two copies. clearPrefs() empties the preference
 * file named by loginIsAutoKey. setUp marks external storage as mounted before each test.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.model.SDKCommonParams;
import com.welrebex.dtwz.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String kept() {
        return PreferenceUtils.getString(app, ParamKeys.giftSwitchKey, "");
    }

    private static String stored() {
        List<DevInfo> list = DevInfoStore.readDevInfoList();
        // null when the store is missing or empty, otherwise the dev of the first entry.
        return list == null || list.isEmpty() ? null : list.get(0).getDev();
    }

    private void clearPrefs() {
        app.getSharedPreferences(ParamKeys.loginIsAutoKey, 0).edit().clear().commit();
    }

    @Test
    public void theDeviceIdIsComputedOnceAndKept() throws Exception {
        GameRun.initSdk();
        String id = DeviceInfoUtil.getDeviceId(app);
        // The id is the failure message, so a wrong format shows the value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, DeviceInfoUtil.getDeviceId(app));
        assertEquals(id, kept());
        assertEquals(id, stored());
    }

    @Test
    public void theStoredIdOutlivesThePreferencesAndNothingIsKeptBeforeTheSdkStarts() throws Exception {
        SDKCommonParams params = GameCore.sdkCommonParams;
        try {
            // With no sdkCommonParams the id is still computed, but neither copy is written.
            GameCore.sdkCommonParams = null;
            assertTrue(DeviceInfoUtil.getDeviceId(app).matches("[0-9a-f]{32}"));
            assertEquals("", kept());
            assertNull(stored());

            // an id stored by an earlier install is taken up again
            DevInfo earlier = new DevInfo();
            earlier.setDev("0123456789abcdef0123456789abcdef");
            // An id already in the store takes the place of a new one and is copied into the
            // preferences.
            DevInfoStore.saveDevInfo(earlier);
            assertEquals("0123456789abcdef0123456789abcdef", DeviceInfoUtil.getDeviceId(app));
            assertEquals("0123456789abcdef0123456789abcdef", kept());

            // a store that cannot be read is written anew
            try (FileWriter writer = new FileWriter(new File(DevInfoStore.getGameInfoDir(), "devinfo.txt"))) {
                // Text that is not zipped makes the store unreadable.
                writer.write("not zipped");
            }
            // Without the preferences copy and with an unreadable store, init makes a new id and
            // writes it to both places.
            clearPrefs();
            SdkInitializer.init(app);
            String again = DeviceInfoUtil.getDeviceId(app);
            assertEquals(again, stored());
            assertEquals(again, kept());
        } finally {
            // sdkCommonParams is static and shared, so it is restored even when an assertion
            // fails.
            GameCore.sdkCommonParams = params;
        }
    }

    @Test
    public void theAndroidIdIsCachedAndQueriedAtMostTwice() {
        // No ANDROID_ID is set yet, so the result is empty.
        assertEquals("", DeviceInfoUtil.getAndroidId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceInfoUtil.getAndroidId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        // The first value read is cached, so a changed setting is not seen.
        assertEquals("a1b2c3", DeviceInfoUtil.getAndroidId(app));

        app.getSharedPreferences(ParamKeys.loginIsAutoKey, 0).edit().remove(ParamKeys.devAndroidIdKey).commit();
        // With the cache removed the result is "" and not "d4e5f6": the setting has already been
        // read twice.
        assertEquals("", DeviceInfoUtil.getAndroidId(app));
    }

    @Test
    public void oaidProvidersReportAnErrorWhereThePlatformHasNone() {
        StringBuilder results = new StringBuilder();
        OaidCallback listener = new OaidCallback() {
            public void onSuccess(String oaid) {
                results.append("oaid ").append(oaid);
            }

            public void onError(Exception e) {
                results.append(e.getMessage()).append(';');
            }
        };
        // Neither provider is active here; each reports through onError, in array order.
        for (OaidProvider provider : new OaidProvider[]{new XiaomiIdProvider(app), new UnsupportedOaidProvider()}) {
            assertFalse(provider.isActive());
            provider.requestOaid(listener);
        }
        assertEquals("Xiaomi IdProvider not exists;Unsupported;", results.toString());
    }
}
