/*
 * A full-screen translucent dialog that shows an inflated layout near the top, animates it in on
 * show and animates it out before it really closes. showOverAnchor toggles it, placing the layout
 * relative to a button's screen position when opening. dismiss starts animOut, whose end listener
 * calls myDismiss to close the dialog. A press outside the layout's visible rectangle dismisses
 * it.
 */
package com.zaldedor.cac.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zaldedor.cac.R;

public class PatternSelectionPopup extends Dialog {

	private FrameLayout windowContentView;
	private View contentView;
	private Animation animIn;
	private Animation animOut;

	public PatternSelectionPopup(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.cac_lockscreen_selection_popup, null);
		// The cast requires the context to be an Activity.
		windowContentView = (FrameLayout) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		// These params are the ones showOverAnchor later reads back and casts to
		// FrameLayout.LayoutParams.
		setContentView(contentView, lp);

		init();
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Only a press is judged here; it is consumed whether or not it dismisses, and other
		// actions go to the layout.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			Rect rect = new Rect();
			// Screen coordinates, to compare with the event's raw position.
			contentView.getGlobalVisibleRect(rect);

			if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {

				dismiss();
			}
			return true;
		}

		return contentView.onTouchEvent(event);
	}

	private void init() {

		animIn = AnimationUtils.loadAnimation(getContext(), R.anim.lock_selection_popup_in);
		animOut = AnimationUtils.loadAnimation(getContext(), R.anim.lock_selection_popup_out);

		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs once the out animation finishes and closes the dialog for real.
				myDismiss();
			}
		});
	}

	@Override
	public void show() {

		// The in animation is started before the dialog appears.
		contentView.startAnimation(animIn);
		super.show();
	}

	// Plays the out animation first; the real dismiss happens when it ends
	@Override
	public void dismiss() {

		// A second call while the out animation runs closes the dialog at once instead of
		// restarting the animation.
		if (animOut.hasStarted() && !animOut.hasEnded()) {
			myDismiss();
		} else {
			contentView.startAnimation(animOut);
		}
	}

	private void myDismiss() {
		// Calls Dialog's own dismiss, skipping the animated override.
		super.dismiss();
	}

	public View getContentView() {
		return contentView;
	}

	public void showOverAnchor(ImageButton anchorButton) {

		// Acts as a toggle: a call while showing dismisses instead.
		if (!isShowing()) {

			int[] anchorLocation = new int[2];

			anchorButton.getLocationOnScreen(anchorLocation);

			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) getContentView().getLayoutParams();

			// Places the layout's top one button height above the button's top; a button at y 800
			// that is 96 high gives a margin of 704.
			flp.topMargin = anchorLocation[1] - anchorButton.getHeight();

			getContentView().setLayoutParams(flp);

			show();

		} else {
			dismiss();
		}
	}
}
