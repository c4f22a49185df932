/*
 * Sends messages straight to ExitDialog's handler on the main looper and checks what the user
 * sees. The sdkapi platform is static and is restored in finally, so other tests keep the one init
 * installed.
 */
package com.fenterex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.platform.BasePlatform;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    /** 100 ignores what is no Context; 102 without a platform asks itself and 确定 ends in the game's exit() callback. */
    @Test
    public void handlerMessages() throws Exception {
        MainActivity main = GameRun.initSdk();
        ExitDialog exit = ExitDialog.getInstance();
        exit.handler.obtainMessage(100, "no context").sendToTarget();
        // Runs the queued message on the main looper before looking for a dialog.
        GameRun.idle();
        assertNull(GameRun.shown(AlertDialog.class));

        BasePlatform platform = GameCore.sdkapi;
        try {
            GameCore.sdkapi = null;
            exit.handler.obtainMessage(102, main).sendToTarget();
            GameRun.idle();
            GameRun.click(GameRun.shown(AlertDialog.class).getWindow().getDecorView(), "确定");
            // The activity finishing shows the exit callback has run.
            assertTrue(main.isFinishing());
        } finally {
            GameCore.sdkapi = platform;
        }
    }
}
