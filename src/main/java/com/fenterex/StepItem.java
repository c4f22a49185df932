package com.fenterex;

import android.view.View;

/**
 * The line from one step to the next: the right half of its own cell and the left half of the
 * next cell. Coloured once the step is passed.
 */
public class StepItem {
    private final View outLine;
    View inLine;
    private final int passedColor;
    private final int normalColor;

    public StepItem(View outLine, int passedColor, int normalColor) {
        this.outLine = outLine;
        this.passedColor = passedColor;
        this.normalColor = normalColor;
    }

    public void setPassed(boolean passed) {
        int color = passed ? passedColor : normalColor;
        outLine.setBackgroundColor(color);
        if (inLine != null) {
            inLine.setBackgroundColor(color);
        }
    }
}
