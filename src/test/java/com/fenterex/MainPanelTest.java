/*
 * Opens the main login panel with two accounts, the second one last, and checks that it shows that
 * account. It goes into the phone login and other-account screens and back, then enters the game.
 * The test then checks that the game gets the login callback, the activity finishes, and the user
 * is that last account. The user's token must also differ from the one held before.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPanelTest {

    @Test
    public void thePanelShowsTheLastAccountLeadsOnAndLogsItIn() throws Exception {
        LoginRegisterActivity activity = GameRun.openMainPanel("5500301", "5500302");
        assertNotNull(GameRun.find(activity.contentContainer, "5500302"));
        GameRun.click(activity.contentContainer, "手机号登录");
        ((CheckBox) activity.findViewById(ResourceUtil.getResId(activity, "id", "ls_cb_protocol"))).setChecked(true);
        GameRun.click(activity.contentContainer, "返回");
        GameRun.click(activity.contentContainer, "其他账号登录");
        GameRun.click(activity.contentContainer, "返回");
        // The token from before entering the game; a new login must replace it.
        String token = CoreData.getInstance().getUser().getToken();
        GameRun.click(activity.contentContainer, "进入游戏");

        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
        assertTrue(activity.isFinishing());
        assertEquals("5500302", CoreData.getInstance().getUser().getAccount());
        assertNotEquals(token, CoreData.getInstance().getUser().getToken());
    }
}
