/*
 * Tests the floating ball that init adds when the server's init extra lists the welfare page under
 * "ball". Dragging moves it, releasing snaps it to an edge, it half-hides later, and a click opens
 * the page. reset() runs before and after each test. It clears the init extra, sets ballMode to 1
 * and drops the window fields of the FloatWindowManager singleton, so each init builds a new ball.
 * touch() sends one-pointer events at view coordinates.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fenterex.lib.views.weidgets.ProgressWebView;
import com.welrebex.dtwz.GameRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatWelfareViewTest {
    private static final String PAGE = "http://sdk.platform.example/h5/welfare";

    @Before
    @After
    public void reset() throws Exception {
        GameRun.server().setInitExtra(null);
        FeatureFlags.ballMode = 1;
        FloatWindowManager fwm = FloatWindowManager.getInstance();
        fwm.windowManager = null;
        fwm.welfareView = null;
        fwm.layoutParams = null;
    }

    /** A config with "ball" shows the ball; drag moves it, release snaps it to the nearer edge, 2.5 s later it half-hides. */
    @Test
    public void ballDragsSnapsAndHalfHides() throws Exception {
        FloatWelfareView ball = ball();
        WindowManager.LayoutParams params = FloatWindowManager.getInstance().layoutParams;
        Rect frame = new Rect();
        ball.getWindowVisibleDisplayFrame(frame);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, frame.width() - 60, 210);
        // The ball follows the finger minus where it was touched and minus the frame origin: x =
        // (W - 60) - 10 - left, y = 210 - 10 - top.
        assertEquals(frame.width() - 70 - frame.left, params.x);
        assertEquals(200 - frame.top, params.y);
        touch(ball, MotionEvent.ACTION_UP, frame.width() - 60, 210);
        // 700 ms lets the snap animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Released right of the centre, the ball snaps to the right edge, frame width minus its
        // own width, and y stays.
        int edge = frame.width() - ball.getMeasuredWidth();
        assertEquals(edge, params.x);
        assertEquals(200 - frame.top, params.y);
        assertNull("a drag is no click", GameRun.shown(Dialog.class));
        View logo = ball.getChildAt(0);
        assertEquals(1f, logo.getAlpha(), 0f);
        // 2500 ms after the snap the logo fades to 0.5 and the ball moves 0.6 of its width past
        // the edge; a 100-pixel ball goes to edge + 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0.5f, logo.getAlpha(), 0f);
        assertEquals(Math.round(edge + 0.6f * ball.getMeasuredWidth()), params.x);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A new touch brings the logo back to full alpha at once.
        assertEquals(1f, logo.getAlpha(), 0f);
        touch(ball, MotionEvent.ACTION_MOVE, frame.centerX() - 10, 110);
        touch(ball, MotionEvent.ACTION_UP, frame.centerX() - 10, 110);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Released 10 pixels left of the centre, the ball snaps to the left edge at 0, and later
        // hides to -0.6 of its width.
        assertEquals(0, params.x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Math.round(-0.6f * ball.getMeasuredWidth()), params.x);
    }

    /** A click opens the welfare page in a dialog; closing removes the page's bridge. */
    @Test
    public void clickOpensWelfarePage() throws Exception {
        FloatWelfareView ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        // Down and up only 1 pixel apart count as a click, not a drag.
        touch(ball, MotionEvent.ACTION_UP, 11, 301);
        GameRun.idle();
        Dialog page = GameRun.shown(Dialog.class);
        assertNotNull("no welfare page", page);
        ProgressWebView web = GameRun.web(page.getWindow());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The page gets a JavaScript bridge named "mengyou", and onClose removes it.
        assertNotNull(shadowOf(web).getJavascriptInterface("mengyou"));
        ball.clickListener.onClose();
        assertNull(shadowOf(web).getJavascriptInterface("mengyou"));
    }

    private static FloatWelfareView ball() throws Exception {
        GameRun.server().setInitExtra(new JSONObject().put("ball", new JSONArray().put(PAGE)));
        GameRun.initSdk();
        FloatWelfareView ball = FloatWindowManager.getInstance().welfareView;
        assertNotNull("no ball", ball);
        GameRun.idle();
        return ball;
    }

    private static void touch(FloatWelfareView ball, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta keys; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ball.dispatchTouchEvent(event);
        event.recycle();
    }
}
