/*
 * Builds a horizontal step indicator entirely in the constructor. Each title gets an equal-width
 * column: a marker cell stacks two line halves, a grey numbered circle and a coloured circle, with
 * the title text below. A Step record ties together the coloured circle, the connector to the next
 * step and the title. nextStep and StepBackRunnable move through the steps by changing the shared
 * currentStep and animating fields and recolouring these views.
 */
package com.fenterex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of numbered step markers joined by lines, each with its title below. The first step starts
 * as the current one.
 */
public class StepFlowView extends LinearLayout {
    /**
     * Holds one entry per title, in title order, so an index here is the same as a value of
     * currentStep.
     */
    public List<Step> steps = new ArrayList<>();
    /**
     * Starts at 0. nextStep raises it and StepBackRunnable lowers it.
     */
    public int currentStep;
    /**
     * Set true when a marker starts growing and cleared by the animation's end action or by
     * StepBackRunnable.
     */
    public boolean animating;
    /**
     * These colours are package-private so that StepBackRunnable can reuse normalColor when it
     * greys a title.
     */
    final int passedColor;
    final int normalColor;

    public static class Step {
        public StepEntry entry;
        public StepItem item;
        public TextView title;
    }

    public StepFlowView(Context context, String... titles) {
        super(context);
        setOrientation(HORIZONTAL);
        passedColor = ResourceUtil.getColor(context, "ls_theme_color_1");
        normalColor = ResourceUtil.getColor(context, "ls_text_gray_light");
        // The same size is used for each circle and for the marker cell's height, so each circle
        // fills the cell vertically.
        int markerSize = DensityUtil.dp2px(context, 20);
        int lineHeight = DensityUtil.dp2px(context, 2);

        StepItem previous = null;
        for (int i = 0; i < titles.length; i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);

            FrameLayout markerCell = new FrameLayout(context);
            LinearLayout lines = new LinearLayout(context);
            lines.setOrientation(HORIZONTAL);
            View inLine = new View(context);
            inLine.setBackgroundColor(normalColor);
            View outLine = new View(context);
            outLine.setBackgroundColor(normalColor);
            // Hiding the first column's left half and the last column's right half keeps the line
            // between the outer markers. With three titles, the visible halves are column 0 right,
            // column 1 both and column 2 left.
            if (i == 0) {
                inLine.setVisibility(INVISIBLE);
            }
            if (i == titles.length - 1) {
                outLine.setVisibility(INVISIBLE);
            }
            lines.addView(inLine, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            lines.addView(outLine, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            markerCell.addView(lines, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight, Gravity.CENTER_VERTICAL));
            // The grey circle is added before the coloured one, so the coloured circle is drawn on
            // top and covers it once it is scaled up.
            markerCell.addView(createMarker(context, i + 1, normalColor), new FrameLayout.LayoutParams(markerSize, markerSize, Gravity.CENTER));
            View reached = createMarker(context, i + 1, passedColor);
            // Only the first step starts fully reached. Every other coloured circle is shrunk to
            // zero, and nextStep grows it later.
            if (i != 0) {
                reached.setScaleX(0f);
                reached.setScaleY(0f);
            }
            markerCell.addView(reached, new FrameLayout.LayoutParams(markerSize, markerSize, Gravity.CENTER));
            column.addView(markerCell, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, markerSize));

            TextView title = new TextView(context);
            title.setText(titles[i]);
            title.setTextSize(12);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(i == 0 ? passedColor : normalColor);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = DensityUtil.dp2px(context, 6);
            column.addView(title, titleParams);

            // A zero width with weight 1 gives every column the same share of the row.
            addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            Step step = new Step();
            step.entry = new StepEntry(reached);
            // This item owns this column's right half. The next loop pass attaches that column's
            // left half as inLine, so one item colours the whole connector between two markers.
            // The last item keeps inLine null.
            step.item = new StepItem(outLine, passedColor, normalColor);
            step.title = title;
            if (previous != null) {
                previous.inLine = inLine;
            }
            previous = step.item;
            steps.add(step);
        }
    }

    /**
     * Returns a white number centred on an oval filled with the given colour. It is used for both
     * the grey and the reached circle.
     */
    private static TextView createMarker(Context context, int number, int color) {
        TextView marker = new TextView(context);
        marker.setText(String.valueOf(number));
        marker.setTextSize(11);
        marker.setTextColor(Color.WHITE);
        marker.setGravity(Gravity.CENTER);
        marker.setIncludeFontPadding(false);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        marker.setBackground(circle);
        return marker;
    }

    /**
     * Moves on to the next step: the line to it is coloured and its marker grows in. At the last
     * step nothing changes.
     */
    public void nextStep() {
        // Guards both the last step and an empty view. With no titles the size is 0, so 0 >= -1
        // and the method returns.
        if (currentStep >= steps.size() - 1) {
            return;
        }
        // The connector leaving the current step is coloured before the index moves on.
        steps.get(currentStep).item.setPassed(true);
        currentStep++;
        Step step = steps.get(currentStep);
        step.title.setTextColor(passedColor);
        animating = true;
        // Grows the next coloured circle from scale 0 to 1. Only the end action resets the
        // animating flag.
        step.entry.view.animate().scaleX(1f).scaleY(1f).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        });
    }
}
