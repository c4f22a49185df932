/*
 * Drives LaunchActivity against config answers that fail in a chosen mode and checks the "网络连接异常"
 * dialog it then shows. The positive button retries the config request. After a good answer the
 * retry goes on to MainActivity with the server list URL. While the answers keep failing, each
 * retry shows another dialog, and the negative button ends the launch.
 */
package com.welrebex.dtwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * The server is started once per JVM, so a failure mode left set here would make later tests
     * in the same process fail their launch.
     */
    @After
    public void configAnswers() throws Exception {
        GameRun.server().setConfigFailure(0);
    }

    /** The 网络连接异常 dialog once it shows. */
    private static AlertDialog errorDialog() throws Exception {
        // The wait is needed because the dialog appears only after the config request has had its
        // answer, not during setup.
        assertTrue("no error dialog", GameRun.until(() -> GameRun.shown(AlertDialog.class) != null));
        AlertDialog dialog = GameRun.shown(AlertDialog.class);
        assertNotNull(GameRun.find(dialog.getWindow().getDecorView(), "网络连接异常"));
        return dialog;
    }

    @Test
    public void configServerErrorAsksAndReconnectGoesOnToTheGame() throws Exception {
        GameRun.server().setConfigFailure(1);
        Activity launch = GameRun.launch().get();
        AlertDialog dialog = errorDialog();
        // Counted before the retry because the shared server keeps requests from every earlier
        // test; the retry must add exactly one.
        int asked = GameRun.requests("config.example /xml/dtk.json").size();

        // Cleared before the click so the retry gets a good answer and goes on to MainActivity.
        GameRun.server().setConfigFailure(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = GameRun.nextStarted();

        assertFalse(dialog.isShowing());
        assertEquals(asked + 1, GameRun.requests("config.example /xml/dtk.json").size());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://gate.game.example/serverlist/list.php", next.getStringExtra("serverListUrl"));
        assertTrue(GameRun.until(launch::isFinishing));
    }

    @Test
    public void configNotJsonAsksAgainUntilClosed() throws Exception {
        // Mode 2 stays set for the whole test, so every retry fails again.
        GameRun.server().setConfigFailure(2);
        Activity launch = GameRun.launch().get();
        AlertDialog first = errorDialog();

        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second condition tells a new dialog from the first one, which stays in the shown
        // list.
        assertTrue("no second dialog", GameRun.until(() -> GameRun.shown(AlertDialog.class) != null
                && GameRun.shown(AlertDialog.class) != first));
        AlertDialog second = GameRun.shown(AlertDialog.class);
        // An open error dialog keeps the launch alive; only the negative button ends it.
        assertFalse(launch.isFinishing());

        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameRun.idle();

        assertFalse(second.isShowing());
        assertTrue(launch.isFinishing());
    }
}
