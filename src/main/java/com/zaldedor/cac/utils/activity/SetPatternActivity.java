/*
 * Lets the user draw an unlock pattern, draw it again to confirm, and after a PIN check store its
 * hashed form on the current user. initGui sets a full-screen layout and looks up the buttons, the
 * error text and nine background, center and arrow image views. loadData and refresh use those
 * references, so they depend on initGui having run first. loadData loads the user and registers a
 * listener that drives the confirm flow, while refresh shows the canvas and, a second later, hands
 * all the views to the PatternLock. The field pass carries the first drawing between listener
 * calls and the retry and save handlers.
 */
package com.zaldedor.cac.utils.activity;

import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.dialog.UserPinDialog;
import com.zaldedor.cac.utils.interfaces.PatternListener;
import com.zaldedor.cac.view.PatternLock;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;

public class SetPatternActivity extends SmopaBaseActivity {

    private PatternLock patternCanvas;
    private TextView error;
    private Button tryAgain;
    private Button save;
    private ImageView background1;
    private ImageView background2;
    private ImageView background3;
    private ImageView background4;
    private ImageView background5;
    private ImageView background6;
    private ImageView background7;
    private ImageView background8;
    private ImageView background9;
    private ImageView center1;
    private ImageView center2;
    private ImageView center3;
    private ImageView center4;
    private ImageView center5;
    private ImageView center6;
    private ImageView center7;
    private ImageView center8;
    private ImageView center9;
    private ImageView arrow1;
    private ImageView arrow2;
    private ImageView arrow3;
    private ImageView arrow4;
    private ImageView arrow5;
    private ImageView arrow6;
    private ImageView arrow7;
    private ImageView arrow8;
    private ImageView arrow9;

    private LinearLayout patternLayout;
    private PatternListener listener;
    /**
     * The user loaded in loadData; the save path sets its pattern and writes it back.
     */
    private CasUser user;
    /**
     * First accepted drawing. Empty means the next finished drawing is treated as a first attempt;
     * non-empty means it must match this value.
     */
    private String pass = "";

    @Override
    protected void initGui() {
        try {
            // Window features must be requested before setContentView, so this call precedes it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.cac_set_pattern_activity);
            this.patternCanvas = (PatternLock) this.findViewById(R.id.patternCanvas);
            this.patternLayout = (LinearLayout) this.findViewById(R.id.patternLayout);
            // Inflating with a root attaches cac_pattern_lock inside patternLayout and returns
            // that root, so the findViewById calls below can reach views from either layout.
            this.patternLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.cac_pattern_lock, this.patternLayout);
            this.error = (TextView) this.findViewById(R.id.errorMessage);
            this.background1 = (ImageView) this.findViewById(R.id.background1);
            this.center1 = (ImageView) this.findViewById(R.id.center1);
            this.arrow1 = (ImageView) this.findViewById(R.id.arrow1);
            this.background2 = (ImageView) this.findViewById(R.id.background2);
            this.center2 = (ImageView) this.findViewById(R.id.center2);
            this.arrow2 = (ImageView) this.findViewById(R.id.arrow2);
            this.background3 = (ImageView) this.findViewById(R.id.background3);
            this.center3 = (ImageView) this.findViewById(R.id.center3);
            this.arrow3 = (ImageView) this.findViewById(R.id.arrow3);
            this.background4 = (ImageView) this.findViewById(R.id.background4);
            this.center4 = (ImageView) this.findViewById(R.id.center4);
            this.arrow4 = (ImageView) this.findViewById(R.id.arrow4);
            this.background5 = (ImageView) this.findViewById(R.id.background5);
            this.center5 = (ImageView) this.findViewById(R.id.center5);
            this.arrow5 = (ImageView) this.findViewById(R.id.arrow5);
            this.background6 = (ImageView) this.findViewById(R.id.background6);
            this.center6 = (ImageView) this.findViewById(R.id.center6);
            this.arrow6 = (ImageView) this.findViewById(R.id.arrow6);
            this.background7 = (ImageView) this.findViewById(R.id.background7);
            this.center7 = (ImageView) this.findViewById(R.id.center7);
            this.arrow7 = (ImageView) this.findViewById(R.id.arrow7);
            this.background8 = (ImageView) this.findViewById(R.id.background8);
            this.center8 = (ImageView) this.findViewById(R.id.center8);
            this.arrow8 = (ImageView) this.findViewById(R.id.arrow8);
            this.background9 = (ImageView) this.findViewById(R.id.background9);
            this.center9 = (ImageView) this.findViewById(R.id.center9);
            this.arrow9 = (ImageView) this.findViewById(R.id.arrow9);
            this.tryAgain = (Button) this.findViewById(R.id.retryButton);
            this.save = (Button) this.findViewById(R.id.saveButton);
        } catch (Exception e) {
            // Any setup failure is logged and reported by a toast instead of propagating; fields
            // not yet assigned stay null.
            SLog.e(e);
            SmopaSimpleAlert.showToastActionFailed(this);
        }
    }

    @Override
    protected void loadData() throws Exception {
        this.user = UserManager.getUser();

        // A first drawing under four characters is rejected. A longer one is kept in pass and the
        // canvas asks for a repeat. A differing repeat clears pass and disables both buttons,
        // restarting from the first drawing, and a matching repeat enables save. E.g. "1235" then
        // "1253" resets, while "1235" then "1235" allows saving.
        this.listener = new PatternListener() {

            @Override
            public void patternFinished() {
                // The length check applies only while pass is empty; a repeat needs no check
                // because it must equal an accepted first drawing.
                if (SetPatternActivity.this.pass.length() == 0 && SetPatternActivity.this.patternCanvas.getPattern().length() < 4) {
                    SetPatternActivity.this.error.setText(R.string.lockPatternNotEnough);
                    SetPatternActivity.this.error.setVisibility(View.VISIBLE);
                } else if (SetPatternActivity.this.pass.length() == 0) {
                    SetPatternActivity.this.pass = SetPatternActivity.this.patternCanvas.getPattern();
                    SetPatternActivity.this.tryAgain.setEnabled(true);
                    SetPatternActivity.this.patternCanvas.repeatPattern();
                    SetPatternActivity.this.error.setText(R.string.lockPatternRepeat);
                    SetPatternActivity.this.error.setVisibility(View.VISIBLE);
                } else if (!SetPatternActivity.this.pass.equals(SetPatternActivity.this.patternCanvas.getPattern())) {
                    // Clearing pass makes the next drawing a fresh first attempt.
                    SetPatternActivity.this.pass = "";
                    SetPatternActivity.this.error.setText(R.string.lockPatternRepeatInvalid);
                    SetPatternActivity.this.error.setVisibility(View.VISIBLE);
                    // Reports the failed repeat to the canvas.
                    SetPatternActivity.this.patternCanvas.patternFinished(false);
                    SetPatternActivity.this.save.setEnabled(false);
                    SetPatternActivity.this.tryAgain.setEnabled(false);
                } else {
                    SetPatternActivity.this.error.setText(R.string.lockPatternSave);
                    SetPatternActivity.this.error.setVisibility(View.VISIBLE);
                    SetPatternActivity.this.save.setEnabled(true);
                }
            }
        };
        this.patternCanvas.registerListener(this.listener);
    }

    @Override
    public void refresh() {
        this.patternCanvas.showPattern();
        // A no-argument Handler posts to the calling thread's Looper, so the Runnable runs on that
        // thread one second later.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three arrays are parallel: index i of each holds the background, center
                    // and arrow of point i+1, so their order must stay aligned with the layout
                    // ids.
                    SetPatternActivity.this.patternCanvas.registerButtons(new ImageView[] {
                            SetPatternActivity.this.background1, SetPatternActivity.this.background2, SetPatternActivity.this.background3,
                            SetPatternActivity.this.background4, SetPatternActivity.this.background5, SetPatternActivity.this.background6,
                            SetPatternActivity.this.background7, SetPatternActivity.this.background8, SetPatternActivity.this.background9},
                            new ImageView[] {
                                    SetPatternActivity.this.center1, SetPatternActivity.this.center2, SetPatternActivity.this.center3,
                                    SetPatternActivity.this.center4, SetPatternActivity.this.center5, SetPatternActivity.this.center6,
                                    SetPatternActivity.this.center7, SetPatternActivity.this.center8, SetPatternActivity.this.center9},
                            new ImageView[]{
                                    SetPatternActivity.this.arrow1, SetPatternActivity.this.arrow2, SetPatternActivity.this.arrow3,
                                    SetPatternActivity.this.arrow4, SetPatternActivity.this.arrow5, SetPatternActivity.this.arrow6,
                                    SetPatternActivity.this.arrow7, SetPatternActivity.this.arrow8, SetPatternActivity.this.arrow9}
                            , SetPatternActivity.this.error);
                } catch (Exception e) {
                    // A failure while registering is logged and toasted rather than thrown from
                    // the posted Runnable.
                    SLog.e(e);
                    SmopaSimpleAlert.showToastActionFailed(SetPatternActivity.this);
                }
            }
        }, 1000L);
    }

    /**
     * Returns to the first-drawing state: pass is cleared, both buttons are disabled, the error is
     * hidden and repeatPattern is called on the canvas.
     */
    public void onRetryButtonClicked (View target) {
        this.pass = "";
        this.tryAgain.setEnabled(false);
        this.save.setEnabled(false);
        this.error.setVisibility(View.GONE);
        this.patternCanvas.repeatPattern();
    }

    /**
     * The listener enables save after a matching repeat, so pass then holds the confirmed drawing.
     * Nothing is stored until the PIN dialog reports success.
     */
    public void onSaveButtonClicked (View target) {
        UserPinDialog dialog = new UserPinDialog(this) {

            @Override
            public void onPinCheckSuccess() {
                try {
                    // Stores the hashed form from getEncryptedPassword rather than pass itself,
                    // then writes the user through the client DAO; finish runs only if both steps
                    // succeed.
                    SetPatternActivity.this.user.setPattern(SmopaUtils.getEncryptedPassword(SetPatternActivity.this.pass));
                    CASConf.getDbHelper().getClientDao(CasUser.class).update(SetPatternActivity.this.user, SetPatternActivity.this.user);
                    SetPatternActivity.this.finish();
                } catch (Exception e) {
                    // On failure the error is logged and toasted, and the activity stays open.
                    SLog.e(e);
                    SmopaSimpleAlert.showToastActionFailed(SetPatternActivity.this);
                }
            }
        };
            
        dialog.show();
    }

}
