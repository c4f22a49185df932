package com.fenterex;

import android.view.View;

/**
 * The coloured marker of a reached step. It is scaled to zero while the step is not reached.
 */
public class StepEntry {
    public final View view;

    public StepEntry(View view) {
        this.view = view;
    }
}
