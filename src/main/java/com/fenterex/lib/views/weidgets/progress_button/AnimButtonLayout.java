package com.fenterex.lib.views.weidgets.progress_button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The update dialog's button (id ls_btn_dialog_update). It takes the clicks and keeps the state;
 * progressButton draws it. States: 0 start, 1 downloading, 2 busy (verifying), 3 paused, 4 ready
 * to install, 5 restart from scratch.
 */
public class AnimButtonLayout extends FrameLayout {
    public final AnimDownloadProgressButton progressButton;
    private int state;

    public AnimButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressButton = new AnimDownloadProgressButton(context);
        addView(progressButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int getState() {
        return state;
    }

    public AnimButtonLayout changeState(int state) {
        this.state = state;
        progressButton.state = state;
        progressButton.invalidate();
        return this;
    }

    public void setState(int state, String text) {
        changeState(state);
        progressButton.setCurrentText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        progressButton.setEnabled(enabled);
    }
}
