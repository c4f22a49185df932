/*
 * Shows the login and registration panels in one activity. A centered ScrollView holds one child,
 * and switchState swaps that child using an integer state read from the launching intent, with 4
 * as the default. States 4 and 5 reuse phone and account views that are built on first use, and
 * state 1 rebuilds the main panel every time. State 3 shows RegisterSuccessView and saves its info
 * layout as an image, asking first for storage permission on API 23 to 28. dispatchTouchEvent
 * watches every touch for a held four-finger swipe that opens a SecretDialog, and back presses and
 * unexpected destroys report a code through CoreData's listener.
 */
package com.fenterex.lib.moudle.login.view;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.LoginContextHolder;
import com.fenterex.LoginWebNavigator;
import com.fenterex.LoginHolder;
import com.fenterex.AccountLoginView;
import com.fenterex.SecretDialog;
import com.fenterex.PhoneLoginView;
import com.fenterex.LoginState;
import com.fenterex.MainPanelView;
import com.fenterex.LoginPrefs;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.ResourceUtil;
import com.fenterex.DensityUtil;
import com.fenterex.ImageSaver;

import java.util.Arrays;

public class LoginRegisterActivity extends Activity {

    /**
     * Intent extra key for the first state. The states handled are 1, 3, 4 and 5, and any other
     * value leaves the container empty.
     */
    public static String KEY_VIEW_STATE = "view_state";

    private MainPanelView mainPanelView;
    private PhoneLoginView phoneLoginView;
    private AccountLoginView accountLoginView;
    public RegisterSuccessView registerSuccessView;

    public ViewGroup contentContainer;
    /**
     * The last state passed to switchState. onBackPressed compares it with 3 to block leaving the
     * success screen.
     */
    private int currentState;
    Animation switchAnimation;

    /**
     * Start Y of each of the four fingers. A nonzero first entry marks a start as already
     * recorded, and the array is cleared only when the last finger lifts.
     */
    private final float[] startYs = {0, 0, 0, 0};
    /**
     * Vertical travel in pixels that every one of the four fingers must exceed.
     */
    private final int gestureThreshold = 500;
    private long touchStartTime;
    /**
     * Largest pointer count in the current gesture. A value above 4, whether from a real fifth
     * finger or set to 5 after a check, stops any more checks until ACTION_UP resets it.
     */
    private int maxPointerCount;
    private SecretDialog secretDialog;
    /**
     * Set by finish() so onDestroy can tell a deliberate close from a destroy the activity did not
     * request.
     */
    private boolean finishing;

    /**
     * Only observes the touch. Every event still goes to super, so child views receive all
     * touches.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        if (maxPointerCount < pointerCount) maxPointerCount = pointerCount;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Records start positions only when exactly four fingers are down, five never
                // were, and no start is already recorded.
                if (maxPointerCount > 4 || pointerCount != 4 || startYs[0] != 0)
                    break;
                touchStartTime = System.currentTimeMillis();
                for (int i = 0; i < 4; i++)
                    try {
                        startYs[i] = ev.getY(ev.getPointerId(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (maxPointerCount > 4)
                    break;
                try {
                    // Example: four fingers go down at t=0 and one lifts at t=3500 ms. If each has
                    // moved more than 500 px, all four flags are true and the dialog shows. A lift
                    // before 3000 ms does nothing.
                    if (pointerCount == 4 && System.currentTimeMillis() - touchStartTime > 3000) {
                        // Marks the gesture as used, so the check runs at most once until every
                        // finger lifts.
                        maxPointerCount = 5;
                        boolean[] succArr = {false, false, false, false};
                        for (int i = 3; i >= 0; i--) {
                            int id = ev.getPointerId(i);
                            succArr[i] = Math.abs(ev.getY(id) - startYs[id]) > gestureThreshold;
                        }
                        if ((succArr[0] && succArr[1] && succArr[2] && succArr[3])) {
                            // Creates the dialog once and reuses it, and skips show() if it is
                            // already visible.
                            if (secretDialog == null)
                                secretDialog = new SecretDialog(this);
                            if (!secretDialog.isShowing())
                                secretDialog.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP://手指全部离开屏幕会执行
                // ACTION_UP with one pointer is the last finger leaving, so the gesture state
                // resets for the next attempt.
                if (pointerCount == 1) {
                    maxPointerCount = 0;
                    Arrays.fill(startYs, 0);//清零
                }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override public void finish() {
        finishing = true;
        super.finish();
        // Zero transition animations make the close instant.
        overridePendingTransition(0, 0);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A ScrollView lets a tall panel scroll. Wrap-content sizing with center gravity keeps the
        // panel in the middle of the full-screen window.
        contentContainer = new ScrollView(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            contentContainer.setElevation(10);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setContentView(contentContainer, lp);

        // Defaults to state 4 when the intent has no extra.
        currentState = getIntent().getIntExtra(KEY_VIEW_STATE, 4);
        switchState(currentState);
    }

    @Override public void onBackPressed() {
        // In state 3 back does nothing, so the user has to leave through the success view's enter
        // button. In any other state the listener gets code 205 and a fixed message before the
        // activity closes.
        if (currentState != 3) {
            CoreData.getInstance().getListener().login(205, "\u53d6\u6d88\u767b\u5f55");
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the phone view's countdown so it does not keep running after the activity is gone.
        if (phoneLoginView != null && phoneLoginView.countDownTimer != null)
            phoneLoginView.countDownTimer.cancel();
        // Runs only when the activity is destroyed without finish() being called and the app's
        // launcher activity uses singleTask launch mode. The listener then gets -1 and "Abnormal
        // shutdown".
        if (!finishing) {
            ActivityInfo activityInfo = DeviceInfoUtil.getLauncherActivityInfo(this);
            if (activityInfo != null)
                if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
                    CoreData.getInstance().getListener().login(-1, "Abnormal shutdown");
        }
    }

    /**
     * Clears the container and adds the view for the given state. The state is recorded even when
     * it matches no case.
     */
    public final void switchState(int state) {
        if (contentContainer == null) return;
        // A width of 0 means the container has not been laid out yet, as on the first call from
        // onCreate.
        if (contentContainer.getWidth() == 0) {
            DensityUtil.ensureMeasured(this);
        }
        contentContainer.removeAllViews();
        switchAnimation = null;
        switch (state) {
            case 4:
                if (phoneLoginView == null) {
                    phoneLoginView = new PhoneLoginView(this);
                    phoneLoginView.setPresenter(new LoginWebNavigator(this));
                }
                // Uses the launch extra, not the state passed in, so the back control shows only
                // when the activity was opened in state 1.
                phoneLoginView.setBackVisible(getIntent().getIntExtra(KEY_VIEW_STATE, 4) == 1);
                contentContainer.addView(phoneLoginView);
                if (switchAnimation != null) phoneLoginView.startAnimation(switchAnimation);
                break;
            case 5:
                if (accountLoginView == null) {
                    accountLoginView = new AccountLoginView(this);
                    accountLoginView.setPresenter(new LoginHolder(this));
                }
                contentContainer.addView(accountLoginView);
                if (switchAnimation != null) accountLoginView.startAnimation(switchAnimation);
                break;
            case 1:
                // Built fresh on every switch. onResume later updates whichever instance is
                // current.
                mainPanelView = new MainPanelView(this);
                mainPanelView.setPresenter(new LoginContextHolder(this, this));
                contentContainer.addView(mainPanelView);
                if (switchAnimation != null) mainPanelView.startAnimation(switchAnimation);
                break;
            case 3:

                if (registerSuccessView == null)
                    registerSuccessView = new RegisterSuccessView(this);
                contentContainer.addView(registerSuccessView);
                // Posting delays the save until after the view has been added and has had a chance
                // to lay out, so the captured layout has content.
                registerSuccessView.post(new Runnable() {
                    @Override public void run() {
                        // The runtime check applies only from API 23 (M) up to 28. From Q on the
                        // save runs without asking. Request code 4387 ties the request to
                        // onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4387);//动态申请权限
                        } else {
                            try {
                                ImageSaver.saveImage(LoginRegisterActivity.this, registerSuccessView.getInfoLayout());
                                ToastUtil.toast(LoginRegisterActivity.this, getString(ResourceUtil.getResId(LoginRegisterActivity.this, "string", "ls_str_register_suc_tis")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                if (switchAnimation != null)
                    registerSuccessView.startAnimation(switchAnimation);
                break;

        }
        currentState = state;
    }

    @Override protected void onResume() {
        super.onResume();
        // A one-shot flag: the main panel is refilled with the stored account and password, then
        // the flag is cleared so the next resume skips this.
        if (LoginState.stateChanged) {
            if (mainPanelView != null) {
                String accName = LoginPrefs.getLastAccount(this);
                String pwd = LoginPrefs.getUnzippedPassword(this);
                mainPanelView.accountText.setText(accName);
                mainPanelView.account = accName;
                mainPanelView.password = pwd;
            }
            LoginState.stateChanged = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4387) {
            try {
                // An empty grantResults array, as with a cancelled request, throws here and is
                // caught, so no toast is shown.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageSaver.saveImage(LoginRegisterActivity.this, registerSuccessView.getInfoLayout());
                    ToastUtil.toast(LoginRegisterActivity.this, getString(ResourceUtil.getResId(LoginRegisterActivity.this, "string", "ls_str_register_suc_tis")));
                } else {
                    ToastUtil.toast(LoginRegisterActivity.this, getString(ResourceUtil.getResId(LoginRegisterActivity.this, "string", "ls_str_register_suc_save_error_tis")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
