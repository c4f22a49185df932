package com.fenterex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

    /** The platform's exit asks first: 取消 closes it and the game goes on; 确定 ends in the game's exit() callback. */
    @Test
    public void exitAsksThenEndsTheGame() throws Exception {
        MainActivity main = GameRun.initSdk();
        GameCore.sdkapi.exit(main);
        GameRun.idle();
        AlertDialog dialog = GameRun.shown(AlertDialog.class);
        assertNotNull("no exit dialog", dialog);
        assertNotNull(GameRun.find(dialog.getWindow().getDecorView(), "您确定退出游戏吗？"));
        GameRun.click(dialog.getWindow().getDecorView(), "取消");
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        GameCore.sdkapi.exit(main);
        GameRun.idle();
        assertSame(dialog, GameRun.shown(AlertDialog.class));
        GameRun.click(dialog.getWindow().getDecorView(), "确定");
        assertTrue(main.isFinishing());
    }

    /** 100 ignores what is no Context; 102 goes through the platform, or asks itself without one. */
    @Test
    public void handlerMessages() throws Exception {
        MainActivity main = GameRun.initSdk();
        ExitDialog exit = ExitDialog.getInstance();
        exit.handler.obtainMessage(100, "no context").sendToTarget();
        GameRun.idle();
        assertNull(GameRun.shown(AlertDialog.class));

        exit.handler.obtainMessage(102, main).sendToTarget();
        GameRun.idle();
        AlertDialog dialog = GameRun.shown(AlertDialog.class);
        assertNotNull("no exit dialog", dialog);
        GameRun.click(dialog.getWindow().getDecorView(), "取消");

        BasePlatform platform = GameCore.sdkapi;
        try {
            GameCore.sdkapi = null;
            exit.handler.obtainMessage(102, main).sendToTarget();
            GameRun.idle();
            assertSame(dialog, GameRun.shown(AlertDialog.class));
            GameRun.click(dialog.getWindow().getDecorView(), "确定");
            assertTrue(main.isFinishing());
        } finally {
            GameCore.sdkapi = platform;
        }
    }
}
