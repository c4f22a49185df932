/*
 * Checks how AccountStore keeps saved accounts and how LoginPrefs stores the last password zipped.
 * It runs under Robolectric, with GameRun for the full sign-in case.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.utils.ZipString;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists entries as account:password in store order, so one string compare checks both order
     * and passwords.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (AccountInfo info : AccountStore.getAccounts()) {
            names.add(info.getAccount() + ":" + info.getPassword());
        }
        return names;
    }

    private static void save(String account, String password) {
        AccountInfo info = new AccountInfo();
        info.setAccount(account);
        info.setPassword(password);
        AccountStore.saveAccount(info);
    }

    @Test
    public void aSignedInAccountIsSavedAndOfferedForFastLogin() throws Exception {
        MainActivity main = GameRun.initSdk();
        // The nanoTime suffix, at most eight digits, keeps the account new on each run.
        String account = "saved" + System.nanoTime() % 100000000;
        GameRun.signIn(account, "pass123");

        assertEquals("[" + account + ":pass123]", names().toString());
        assertEquals(account, LoginPrefs.getLastAccount(app));
        assertEquals("pass123", LoginPrefs.getUnzippedPassword(app));

        // A second login offers FastLoginDialog filled with the saved account and password.
        LSCore.getInstance().login(main);
        FastLoginDialog fast = GameRun.shown(FastLoginDialog.class);
        assertNotNull(fast);
        assertEquals(account, fast.account);
        assertEquals("pass123", fast.password);
    }

    @Test
    public void accountsKeepLoginOrderWithoutDuplicatesAndCanBeRemoved() {
        save("a1", "p1");
        save("b2", "p2");
        // Saving a1 again replaces its password and moves it to the end: [b2:p2, a1:p3].
        save("a1", "p3");
        assertEquals("[b2:p2, a1:p3]", names().toString());

        // Removing an unknown account changes nothing.
        AccountStore.removeAccount("nobody");
        AccountStore.removeAccount("b2");
        assertEquals("[a1:p3]", names().toString());
    }

    @Test
    public void zippedPreferencesReadBackAsWritten() {
        String json = "{\"account\":\"玩家一号\",\"password\":\"p@ss word\"}";
        LoginPrefs.setZippedPassword(app, json);
        // The stored preference must not hold the plain text, yet it reads back unchanged.
        assertFalse(PreferenceUtils.getString(app, SdkConstants.loginCodeKey, "").contains("玩家"));
        assertEquals(json, LoginPrefs.getUnzippedPassword(app));

        // An empty password reads back as "", and so does text that was never zipped.
        LoginPrefs.setZippedPassword(app, "");
        assertEquals("", LoginPrefs.getUnzippedPassword(app));
        assertEquals("", ZipString.zipString2Json("not zipped"));
    }
}
