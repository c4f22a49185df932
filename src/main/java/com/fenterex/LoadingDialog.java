/*
 * Shows a full-screen progress dialog whose theme, layout and message view are looked up by name
 * through ResourceUtil. onCreate inflates the layout and keeps its message TextView. show() wraps
 * the normal show in WindowUtil calls on the same window, in a fixed order: beforeShow, then the
 * show itself, then afterShow, then completeShow.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 显示进度的Dialog
 */
public final class LoadingDialog extends Dialog {
    private Context context;
    TextView messageView;

    public LoadingDialog(Context context) {
        // The public constructor resolves the dialog style by resource name and hands its id to
        // the private constructor, which passes it to Dialog as the theme.
        this(context, ResourceUtil.getIdentifier(context, "style", "LSDialogStyle.Progress"));
        this.context = context;
    }

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setAttributes(getWindow().getAttributes());
        super.onCreate(savedInstanceState);
        View view = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                ResourceUtil.getIdentifier(context, "layout", "ls_progress_dialog"), null);
        // The field stays null until onCreate has run, which happens on the first show(); callers
        // must not set text on it before that.
        messageView = view.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_tv_msg"));
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void show() {
        // beforeShow runs on the window before it is added, and the two later calls run after it
        // is visible.
        WindowUtil.beforeShow(getWindow());
        super.show();
        WindowUtil.afterShow(getWindow());
        WindowUtil.completeShow(getWindow());
    }
}
