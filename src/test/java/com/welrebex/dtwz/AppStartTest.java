/*
 * Checks that a launch from MActivity reaches MainActivity with the game loaded from its start URL
 * and the server list URL set. It also checks that after two back presses and a full teardown, a
 * second launch in the same process builds a new EgretNativeAndroid that loads the same URL.
 */
package com.welrebex.dtwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A second time too, in the same process, after the user has left the game with back twice. */
    @Test
    public void launcherLeadsThroughTheConfigToTheGameEachTime() throws Exception {
        ActivityController<MainActivity> game = GameRun.startGame();
        MainActivity main = game.get();

        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        assertEquals("http://cdn.game.example/ProjectNet_web/assets/game//index.html", GameRun.game().initializedUrl);
        assertEquals("http://gate.game.example/serverlist/list.php", AppConfigure.SERVERLISTURL);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The second press comes right after the first, inside the window the back key allows, so
        // MainActivity is asked to finish before it is destroyed.
        main.dispatchKeyEvent(back);
        game.pause().stop().destroy();
        // Kept before the relaunch so the checks below can show that GameRun.game() now returns a
        // different instance carrying the same URL.
        EgretNativeAndroid first = GameRun.game();

        GameRun.startGame();
        assertNotSame(first, GameRun.game());
        assertEquals(first.initializedUrl, GameRun.game().initializedUrl);
    }
}
