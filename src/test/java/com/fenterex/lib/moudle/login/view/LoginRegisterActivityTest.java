/*
 * Drives LoginRegisterActivity under Robolectric: quick registration with the protocol box ticked,
 * entry into the game or into binding, back on the first screen, and multi-finger swipes. Whether
 * the game was told of a login is read through GameRun.received or, for back, through a proxy
 * around the game's LSListener. Switches on shared objects are put back in finally blocks:
 * AppLogHelper's enabled flag, the server's binding request and the listener.
 */
package com.fenterex.lib.moudle.login.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bytedance.applog.AppLog;
import com.fenterex.AccountInfo;
import com.fenterex.AppLogHelper;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.ResourceUtil;
import com.fenterex.SecretDialog;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.LSListener;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;
import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {
    private LoginRegisterActivity activity;

    /** 快速游戏 on the phone screen, protocol agreed. */
    private RegisterSuccessView quickRegister() throws Exception {
        ((CheckBox) activity.findViewById(ResourceUtil.getResId(activity, "id", "ls_cb_protocol"))).setChecked(true);
        GameRun.click(activity.contentContainer, "快速游戏");
        // The wait ends only once the success view is attached to contentContainer, not merely
        // created.
        assertTrue(GameRun.until(() -> activity.registerSuccessView != null
                && activity.registerSuccessView.getParent() == activity.contentContainer));
        return activity.registerSuccessView;
    }

    @Test
    public void quickRegistrationShowsTheNewAccountSavesItsPictureAndEntersTheGame() throws Exception {
        activity = GameRun.openLogin();
        // Event logging is switched on so that the AppLog register call can be checked, and
        // switched off again in finally.
        AppLogHelper.getInstance().enabled = true;
        try {
            RegisterSuccessView success = quickRegister();
            AccountInfo user = CoreData.getInstance().getUser();
            // The new account gets a non-empty password, which is shown beside its name.
            assertFalse(user.getPassword().isEmpty());
            assertNotNull(GameRun.find(success, "账号：" + user.getAccount()));
            assertNotNull(GameRun.find(success, "密码：" + user.getPassword()));
            assertNotNull(GameRun.find(success, DeviceInfoUtil.getAppName(activity)));
            assertNotNull(((ImageView) success.findViewById(ResourceUtil.getResId(activity, "id", "ls_iv_icon"))).getDrawable());
            // The toast follows saving the account picture, so it is awaited instead of read at
            // once.
            assertTrue(GameRun.until(() -> "账号信息已截图保存到相册".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(AppLog.calls.contains("onEventRegister(account, true)"));
        } finally {
            AppLogHelper.getInstance().enabled = false;
        }
        activity.onBackPressed();
        // Back on the success view neither closes the activity nor reports a login; only 进入游戏
        // does.
        assertFalse(activity.isFinishing());
        assertFalse(GameRun.received("OC_CallBack_Logined"));

        GameRun.click(activity.registerSuccessView, "进入游戏");
        assertTrue(activity.isFinishing());
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
    }

    @Test
    public void aRegistrationAskingForBindingGoesToBinding() throws Exception {
        activity = GameRun.openLogin();
        // The server asks for a phone binding only, and not forced.
        GameRun.server().askBinding(true, false, false);
        try {
            GameRun.click(quickRegister(), "进入游戏");
        } finally {
            GameRun.server().askBinding(false, false, false);
        }
        assertEquals(LSBindInfoActivity.class.getName(), GameRun.nextStarted().getComponent().getClassName());
        assertFalse(GameRun.received("OC_CallBack_Logined"));
    }

    @Test
    public void backReportsACancelledLogin() throws Exception {
        activity = GameRun.openLogin();
        LSListener game = CoreData.getInstance().getListener();
        List<String> logins = new ArrayList<>();
        // The proxy records the first two arguments of each login call and forwards every call to
        // the game's listener, which finally restores.
        CoreData.getInstance().setListener((LSListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LSListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("login")) {
                        logins.add(args[0] + " " + args[1]);
                    }
                    return method.invoke(game, args);
                }));
        try {
            activity.onBackPressed();
        } finally {
            CoreData.getInstance().setListener(game);
        }
        // Exactly one login report: code 205 with 取消登录.
        assertEquals("[205 取消登录]", logins.toString());
        assertTrue(activity.isFinishing());
    }

    /** Fingers go down one by one at y 100, are held, move to y 900 and lift, the last one down first. */
    private void swipe(int fingers, long holdMillis) throws Exception {
        for (int i = 0; i < fingers; i++) {
            // The i-th down event carries i+1 pointers, so the pointer being added is always the
            // last one.
            activity.dispatchTouchEvent(touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, i + 1, 100));
        }
        Thread.sleep(holdMillis);
        // A single move takes every finger from y 100 to 900 at once.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, fingers, 900));
        for (int i = fingers - 1; i >= 0; i--) {
            activity.dispatchTouchEvent(touch(i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, i, i + 1, 900));
        }
        GameRun.idle();
    }

    private static MotionEvent touch(int action, int index, int fingers, float y) {
        // Pointer i has id i and x 100 + 80*i, so four fingers sit at x 100, 180, 260 and 340.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 80 * i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index goes into the action's index bits: ACTION_POINTER_DOWN for index 2 is
        // that action ORed with 2 shifted by ACTION_POINTER_INDEX_SHIFT. The remaining arguments
        // give no meta or button state, precision 1, and zero device, edge flags, source and
        // flags.
        return MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aLongFourFingerSwipeOpensTheSecretDialog() throws Exception {
        activity = GameRun.openLogin();
        // Four fingers with no hold, and three fingers held 3100 ms, must both fail; only four
        // fingers held 3100 ms open the dialog.
        swipe(4, 0);
        swipe(3, 3100);
        assertNull(GameRun.shown(SecretDialog.class));

        swipe(4, 3100);
        SecretDialog secret = GameRun.shown(SecretDialog.class);
        assertNotNull(GameRun.find(secret.getWindow().getDecorView(), "包名：" + activity.getPackageName()));
    }
}
