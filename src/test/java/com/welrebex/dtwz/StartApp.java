/*
 * Runs the app under Robolectric and prints what each screen shows: the local server's port, the
 * launcher activity's visible texts and any dialog still showing, then the same for the activity
 * started next, then the url the game was started from and each message sent to the game, in
 * order.
 */
package com.welrebex.dtwz;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start command (mvn -B -q test -Pstart): runs the app from its launcher and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in on 127.0.0.1:" + GameRun.server().port());
        System.out.println("launcher: " + MActivity.class.getName());
        show(GameRun.launch().get());
        show(GameRun.<MainActivity>start(GameRun.nextStarted()).get());
        System.out.println("game started from " + GameRun.game().initializedUrl);
        for (String[] call : GameRun.game().externalCalls) {
            System.out.println("game received " + call[0] + ": " + call[1]);
        }
    }

    private static void show(Activity activity) {
        System.out.println("activity " + activity.getClass().getName() + " " + texts(activity.getWindow().getDecorView()));
        // This is the latest dialog of the whole run, so one opened by an earlier activity and
        // still showing is printed again here; it is null when no dialog was made.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog " + dialog.getClass().getName() + " " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * Collects non-empty texts depth first, a parent's before its children's; a visible layout
     * holding a TextView "OK" and a gone Button "Cancel" gives [OK].
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree, so nothing under it is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
