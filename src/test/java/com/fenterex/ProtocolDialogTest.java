/*
 * Checks ProtocolDialog's callbacks. show() opens it on a fresh activity with an AgreeCallback
 * that records link taps by index and the agree. tapLink calls whichever span covers a named link
 * in the text that starts with 请先阅读. Agreeing dismisses the dialog and reports, while cancelling
 * only dismisses.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDialogTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void linksReportTheirIndexAndAgreeDismissesAndReports() {
        ProtocolDialog dialog = show();
        TextView text = (TextView) GameRun.find(dialog.getWindow().getDecorView(), "请先阅读");

        tapLink(text, "用户协议");
        tapLink(text, "隐私政策");
        assertTrue(dialog.isShowing());
        GameRun.click(dialog.getWindow().getDecorView(), "同意");

        assertFalse(dialog.isShowing());
        // Links report in the order they were tapped, and agree comes after them.
        assertEquals("[link 0, link 1, agree]", calls.toString());
    }

    @Test
    public void cancelOnlyDismisses() {
        ProtocolDialog dialog = show();

        GameRun.click(dialog.getWindow().getDecorView(), "取消");

        assertFalse(dialog.isShowing());
        assertEquals("[]", calls.toString());
    }

    private ProtocolDialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProtocolDialog dialog = new ProtocolDialog(activity, new ProtocolDialog.AgreeCallback() {
            @Override
            public void onProtocolClick(int index) {
                calls.add("link " + index);
            }

            @Override
            public void onAgree() {
                calls.add("agree");
            }
        });
        dialog.show();
        // Runs work posted during show, so the views are in place before the test looks them up.
        GameRun.idle();
        return dialog;
    }

    /** What LinkMovementMethod does on a tap inside the link's text. */
    private static void tapLink(TextView view, String link) {
        Spanned text = (Spanned) view.getText();
        // Adding one puts the offset inside the link: a link starting at 10 gives 11, and
        // getSpans(11, 11) returns the span covering that character.
        int at = text.toString().indexOf(link) + 1;
        for (ClickableSpan span : text.getSpans(at, at, ClickableSpan.class)) {
            span.onClick(view);
        }
        GameRun.idle();
    }
}
