/*
 * Shows an in-app lock screen that the user passes either by typing a PIN on a digit keypad or, if
 * the current user has a stored pattern, by drawing it on a nine-point grid. initGui inflates both
 * input panels and collects the grid's image views. loadData registers a listener that checks each
 * finished pattern. onUnlcokButtonClicked decides which panel the user may open. Pattern and PIN
 * input are hashed with SmopaUtils.getEncryptedPassword before being compared with the user's
 * stored values, and a match finishes the activity. After five wrong patterns, only the PIN panel
 * is offered.
 */
package com.zaldedor.cac.start;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cac.utils.interfaces.PatternListener;
import com.zaldedor.cac.view.PatternLock;
import com.zaldedor.cac.view.PatternSelectionPopup;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;

public class LockScreenActivity extends SmopaServiceActivity {

	/**
	 * On the fifth wrong pattern, patternFinished switches to the PIN panel. From then on,
	 * onUnlcokButtonClicked offers only the PIN.
	 */
	private static final int TRIES_LIMIT = 5;
	private TextView pin;
	private TextView error, errorPass;
	private LinearLayout password, patternLayout;
	private RelativeLayout pattern;
	private PatternLock patternCanvas;

	private ImageView background1, background2, background3, background4, background5, background6, background7,
			background8, background9;
	private ImageView center1, center2, center3, center4, center5, center6, center7, center8, center9;
	private ImageView arrow1, arrow2, arrow3, arrow4, arrow5, arrow6, arrow7, arrow8, arrow9;

	/**
	 * Counts wrong patterns only; wrong PINs leave it unchanged, and nothing in this class resets
	 * it.
	 */
	private int tries = 0;

	/**
	 * Loaded on the first unlock click through UserManager.getUser. Both the pattern listener and
	 * onEnteredPinClicked read it afterwards.
	 */
	private CasUser user = null;
	private PatternListener listener;
	/**
	 * Holds the raw digits typed, while the pin view shows one asterisk per digit. It is capped at
	 * 7 characters.
	 */
	private String pass = "";

	@Override
	protected void initGui() {

		SLog.e("Intent: " + this.getIntent());
		
		// requestWindowFeature has to run before setContentView; Android throws if the content is
		// set first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets this activity show in front of a non-secure system keyguard and dismiss it.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		try {
			this.setContentView(R.layout.cac_lockscreen);

			password = (LinearLayout) this.findViewById(R.id.password);
			// Inflating with the container as root attaches the keypad inside it and returns the
			// container itself, so the field still points at the same layout.
			password = (LinearLayout) this.getLayoutInflater().inflate(R.layout.cac_keyboard, password);

			pattern = (RelativeLayout) this.findViewById(R.id.pattern);
			patternCanvas = (PatternLock) this.findViewById(R.id.patternCanvas);

			patternLayout = (LinearLayout) this.findViewById(R.id.patternLayout);
			patternLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.cac_pattern_lock, patternLayout);

			// Center keyboard in big screen
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// On a 1080x1920 screen, the left and right padding is (1080-400)/2 = 340 each and the
			// bottom padding is 1920-600 = 1320. This squeezes the keypad into roughly a 400 px
			// wide block at the top.
			if (metrics.widthPixels > 900 || metrics.heightPixels > 900) {// big
																			// screen
				password.setPadding((metrics.widthPixels - 400) / 2, 0, (metrics.widthPixels - 400) / 2,
						metrics.heightPixels - 600);
			}

			// Password Field
			pin = (TextView) this.findViewById(R.id.pin);
			error = (TextView) this.findViewById(R.id.errorMessage);
			errorPass = (TextView) this.findViewById(R.id.errorPassMessage);

			// Pattern
			background1 = (ImageView) this.findViewById(R.id.background1);
			center1 = (ImageView) this.findViewById(R.id.center1);
			arrow1 = (ImageView) this.findViewById(R.id.arrow1);

			background2 = (ImageView) this.findViewById(R.id.background2);
			center2 = (ImageView) this.findViewById(R.id.center2);
			arrow2 = (ImageView) this.findViewById(R.id.arrow2);

			background3 = (ImageView) this.findViewById(R.id.background3);
			center3 = (ImageView) this.findViewById(R.id.center3);
			arrow3 = (ImageView) this.findViewById(R.id.arrow3);

			background4 = (ImageView) this.findViewById(R.id.background4);
			center4 = (ImageView) this.findViewById(R.id.center4);
			arrow4 = (ImageView) this.findViewById(R.id.arrow4);

			background5 = (ImageView) this.findViewById(R.id.background5);
			center5 = (ImageView) this.findViewById(R.id.center5);
			arrow5 = (ImageView) this.findViewById(R.id.arrow5);

			background6 = (ImageView) this.findViewById(R.id.background6);
			center6 = (ImageView) this.findViewById(R.id.center6);
			arrow6 = (ImageView) this.findViewById(R.id.arrow6);

			background7 = (ImageView) this.findViewById(R.id.background7);
			center7 = (ImageView) this.findViewById(R.id.center7);
			arrow7 = (ImageView) this.findViewById(R.id.arrow7);

			background8 = (ImageView) this.findViewById(R.id.background8);
			center8 = (ImageView) this.findViewById(R.id.center8);
			arrow8 = (ImageView) this.findViewById(R.id.arrow8);

			background9 = (ImageView) this.findViewById(R.id.background9);
			center9 = (ImageView) this.findViewById(R.id.center9);
			arrow9 = (ImageView) this.findViewById(R.id.arrow9);

			
		} catch (Exception e) {
			// Any view that was not found before the failure stays null; the user only sees a
			// toast.
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(this);
		}
	}

	@Override
	protected void loadData() throws Exception {
		listener = new PatternListener() {

			public void patternFinished() {
				try {
					// Patterns with fewer than 4 points are rejected without counting as a try.
					if (patternCanvas.getPattern().length() < 4) {
						error.setText(R.string.lockPatternNotEnough);
						error.setVisibility(View.VISIBLE);
					} else if (SmopaUtils.getEncryptedPassword(patternCanvas.getPattern()).equals(user.getPattern())) {

						finish();
					} else if (tries == TRIES_LIMIT - 1) {
						tries++;
						pattern.setVisibility(View.GONE);
						password.setVisibility(View.VISIBLE);
						errorPass.setVisibility(View.VISIBLE);
					} else {
						tries++;
						error.setText(R.string.lockPatternInvalid);
						error.setVisibility(View.VISIBLE);
						// Tells the canvas the drawn pattern was wrong, after the error text has
						// been set.
						patternCanvas.patternFinished(false);
					}
				} catch (Exception e) {
					SLog.e(e);
					SmopaSimpleAlert.showToastActionFailed(LockScreenActivity.this);
				}
			}
		};

		patternCanvas.registerListener(listener);
	}

	@Override
	public void refresh() {
		// Marks the app as inside again whenever the lock screen refreshes.
		SmopaBaseActivity.setInsideApp(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		SLog.i("onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SLog.i("onStop");
	}

	@Override
	protected void onStart() {
		super.onStart();
		SLog.i("onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SLog.i("onResume");
	}

	/**
	 * Returns true for every touch, so touches on the activity itself are consumed and only
	 * logged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		SLog.i("onTouchEvent: " + event);
		return true;
	}

	@Override
	protected void onPause() {
		SLog.i("onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		SLog.i("onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		SLog.i("onDestroy");
		// patternCanvas is null if initGui failed before finding it.
		if (patternCanvas != null)
			patternCanvas.closeActivity();
		super.onDestroy();
	}

	/**
	 * Back hides the open panel, PIN first and then the pattern, and returns false. Every other
	 * key returns true, which consumes it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (password.getVisibility() == View.VISIBLE)
				password.setVisibility(View.GONE);
			else if (pattern.getVisibility() == View.VISIBLE)
				pattern.setVisibility(View.GONE);
			return false;
		} else
			return true;
	}

	@Override
	public void onBackPressed() {
		SLog.i("back cought");
		if (password.getVisibility() == View.VISIBLE)
			password.setVisibility(View.GONE);
		else if (pattern.getVisibility() == View.VISIBLE)
			pattern.setVisibility(View.GONE);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true swallows the search request.
		return true;
	}

	@Override
	protected boolean isAutoLoginOutEnabled() {
		// Automatic logout is turned off for this screen.
		return false;
	}

	@Override
	protected boolean onLicenseCheck(boolean showWarnings) {
		// The license check always passes here.
		return true;
	}

	/**
	 * Called when "unlock" button is clicked.
	 */
	public void onUnlcokButtonClicked(View view) {

		SLog.i("Lockscreen unlock");
		// On an unprovisioned device, or while the login screen is showing, the lock screen just
		// closes.
		if (!SmopaSqlQuery.isDeviceProvisioned(this) || LoginActivity.isOnLoginScreen()) {
			finish();
			return;
		}

		if (user == null)
			user = UserManager.getUser();
		// Goes straight to the PIN when tries are used up or the user has no stored pattern;
		// otherwise a popup lets the user pick PIN or pattern.
		if (tries >= TRIES_LIMIT || user.getPattern() == null || user.getPattern().length() <= 0) {
			errorPass.setVisibility(View.GONE);
			password.setVisibility(View.VISIBLE);
		} else {

			PatternSelectionPopup popup = new PatternSelectionPopup(this);
			View contentView = popup.getContentView();

			View pinView = contentView.findViewById(R.id.pinLock);
			View patternView = contentView.findViewById(R.id.patternLock);

			pinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					password.setVisibility(View.VISIBLE);
					popup.dismiss();
				}
			});

			patternView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pattern.setVisibility(View.VISIBLE);
					patternCanvas.showPattern();
					Handler handle = new Handler();
					// The nine background, center and arrow views plus the error view are handed
					// to the canvas 1000 ms after the grid is shown. The popup itself closes at
					// once.
					handle.postDelayed(new Runnable() {

						public void run() {
							try {
								patternCanvas.registerButtons(new ImageView[] { background1, background2, background3,
										background4, background5, background6, background7, background8, background9 },
										new ImageView[] { center1, center2, center3, center4, center5, center6, center7,
												center8, center9 },
										new ImageView[] { arrow1, arrow2, arrow3, arrow4, arrow5, arrow6, arrow7,
												arrow8, arrow9 }, error);

							} catch (Exception e) {
								SLog.e(e);
								SmopaSimpleAlert.showToastActionFailed(LockScreenActivity.this);
							}
						}
					}, 1000);

					popup.dismiss();
				}
			});

			// Shows the popup over the clicked button, so this handler expects to be wired to an
			// ImageButton.
			popup.showOverAnchor((ImageButton) view);
		}
	}

	/**
	 * Called when "enter pass" button is clicked.
	 */
	public void onEnteredPinClicked(View view) {
		// isPasswordValid checks pass against the pin view first. Only input that passes is hashed
		// and compared with the user's stored PIN.
		if (LoginActivity.isPasswordValid(this, pass, pin)) {
			try {
				if (user.getPin().equals(SmopaUtils.getEncryptedPassword(pass)))
					finish();
				else
					SmopaUtils.setViewError(pin, R.string.validationInvalidPassword);
			} catch (Exception e) {
				SLog.e(e);
				SmopaSimpleAlert.showToastActionFailed(this);
			}
		}
	}

	/**
	 * Called when "delete pass" button is clicked.
	 */
	public void onDeletePinClicked(View view) {

		pin.setError(null);
		if (pass.length() > 0) {
			// Drops the last asterisk and the last digit together, keeping the display length
			// equal to pass.
			pin.setText(pin.getText().subSequence(0, pin.length() - 1));
			pass = pass.substring(0, pass.length() - 1);
		}
	}

	/**
	 * Called when any digit button in pin input is clicked.
	 */
	public void onAddPinClicked(View view) {

		pin.setError(null);
		// Each button's tag supplies its digit: a button tagged 3 appends "3" to pass and one
		// asterisk to the display.
		if (pass.length() < 7) {
			pass += view.getTag().toString();
			pin.append("*");
		}
	}
}
