package com.fenterex;

import android.widget.TextView;

/**
 * Runs once the current step's marker has shrunk: greys its title, clears the line into it and
 * makes the previous step current again.
 */
public class StepBackRunnable implements Runnable {
    private final StepFlowView flow;
    private final TextView currentTitle;
    private final StepItem previousItem;

    public StepBackRunnable(StepFlowView flow, TextView currentTitle, StepItem previousItem) {
        this.flow = flow;
        this.currentTitle = currentTitle;
        this.previousItem = previousItem;
    }

    @Override
    public void run() {
        currentTitle.setTextColor(flow.normalColor);
        previousItem.setPassed(false);
        flow.currentStep--;
        flow.animating = false;
    }
}
