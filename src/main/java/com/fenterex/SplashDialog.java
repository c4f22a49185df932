/*
 * Full-screen, non-cancelable splash dialog that shows a portrait or landscape image, colours the
 * window from game data and dismisses itself after a configured delay. onCreate does all the work:
 * it reads GameData from CoreData, copies the host activity's display cutout mode on API 28 and
 * above, sets the content, then posts a main-looper Runnable. That Runnable dismisses the dialog
 * if it is still showing and then notifies onFinishListener. The listener is read only when the
 * timer fires, so it can be assigned at any point before then.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.model.init.GameData;

public final class SplashDialog extends Dialog {

    /**
     * Invoked after the delay even if the dialog was already dismissed some other way.
     */
    public FinishCallback onFinishListener;

    public SplashDialog(Context context) {
        super(context, ResourceUtil.getResId(context, "style", "LSDialogStyle.Common"));
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果是竖屏
        boolean isPort = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;


        int drawId;
        if (isPort) {
            drawId = ResourceUtil.getResId(getContext(), "drawable", "ls_splash_port");
        } else {
            drawId = ResourceUtil.getResId(getContext(), "drawable", "ls_splash_land");
        }

        GameData gameData = CoreData.getInstance().getGameData(getContext());

        if (getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && CoreData.getInstance().getActivity() != null) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Copies the current activity's cutout mode so the splash covers the same screen
                // area as the game window.
                lp.layoutInDisplayCutoutMode = CoreData.getInstance().getActivity().getWindow().getAttributes().layoutInDisplayCutoutMode;
                getWindow().setAttributes(lp);
            }

            // A missing or unparsable colour string leaves the background black, because
            // parseColor errors are caught and ignored.
            String color = gameData.getProperty("splashBackgroundColor");
            int colorInt = Color.BLACK;
            if (!TextUtils.isEmpty(color)) {
                try {
                    colorInt = Color.parseColor(color);
                } catch (Exception e) {
                }
            }
            getWindow().setBackgroundDrawable(new ColorDrawable(colorInt));

            WindowUtil.adjustWindow(getWindow());

            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(drawId);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setContentView(imageView);
        } else {
            // Without a window the image becomes the background of an empty full-size layout
            // instead of an ImageView.
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            setContentView(linearLayout);
            linearLayout.setBackgroundResource(drawId);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Handler showSplashHandler = new Handler(Looper.getMainLooper());

        // Delay in milliseconds, 3000 when the property is absent; a non-numeric value makes
        // parseInt throw NumberFormatException here.
        int time = Integer.parseInt(gameData.getProperty("splashTime", "3000"));

        showSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish();
                }
            }
        }, time);
    }

    public interface FinishCallback {
        void onFinish();
    }
}
