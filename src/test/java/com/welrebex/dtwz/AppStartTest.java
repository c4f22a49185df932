package com.welrebex.dtwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsThroughTheConfigToTheGame() throws Exception {
        MainActivity main = GameRun.startGame().get();

        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        assertEquals("http://cdn.game.example/ProjectNet_web/assets/game//index.html", GameRun.game().initializedUrl);
        assertEquals("http://gate.game.example/serverlist/list.php", AppConfigure.SERVERLISTURL);
    }
}
