/*
 * Holds an integer between minValue and maxValue, edited either by typing into an EditText or with
 * plus and minus buttons. A press on a button schedules a repeating task on mHandler every
 * REPEAT_TIME milliseconds; its first SKIP_TIMES runs only count down, and each later run steps
 * the value, so holding gives auto-repeat while a short tap gives a single step on release. Every
 * change goes through updateValue, which ignores values out of range, and refreshValue, which
 * writes the current value back into the text field. The text watcher is detached during that
 * write so the field's own update does not feed back into updateValue.
 */
package com.zaldedor.cac.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zaldedor.cac.R;

public class NumberPicker extends LinearLayout {

	/**
	 * Runs of the repeat task skipped before auto-repeat begins; with REPEAT_TIME 120 the first
	 * automatic step comes 4 × 120 = 480 ms after the press.
	 */
	private static final int SKIP_TIMES = 3;
	/**
	 * Delay in milliseconds between runs of the repeat task.
	 */
	private static final int REPEAT_TIME = 120;

	private int value = 0;
	private int minValue = 0;
	private int maxValue = 100;

	private TextWatcher textWatcher;
	private EditText editText;
	/**
	 * Per-button countdowns shared by the touch listener and the repeat task; a count above zero
	 * on release means auto-repeat never stepped.
	 */
	private int plusSkipCount = SKIP_TIMES;
	private int minusSkipCount = SKIP_TIMES;

	/**
	 * The current value is not checked against a new bound; only later updates are.
	 */
	public void setMaxValue(int max) {
		this.maxValue = max;
	}
	
	public void setMinValue(int min) {
		this.minValue = min;
	}

	/**
	 * Created during construction, so it posts to the thread that built the view; field
	 * initializers run before init, so it and both tasks already exist there.
	 */
	private Handler mHandler = new Handler();

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberPicker(Context context) {
		super(context);
		init();
	}

	private void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.cac_number_picker, this);

		setOrientation(VERTICAL);

		View buttonPlus = findViewById(R.id.buttonPlus);
		buttonPlus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mHandler.removeCallbacks(incrementTask);
					// The first run comes one REPEAT_TIME after the press; removing earlier
					// callbacks first keeps a single repeat chain.
					mHandler.postAtTime(incrementTask, SystemClock.uptimeMillis() + REPEAT_TIME);
				} else if (action == MotionEvent.ACTION_UP) {
					mHandler.removeCallbacks(incrementTask);
					// A short tap that did not start auto-repeat still counts as one step
					if (plusSkipCount > 0) {
						incrementValue();
					}
					plusSkipCount = SKIP_TIMES;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(incrementTask);
					// A cancelled gesture stops repeating without the tap step.
					plusSkipCount = SKIP_TIMES;
				}
				// Returning false leaves the event to the button's own handling, such as its
				// pressed state.
				return false;
			}

		});

		View buttonMinus = findViewById(R.id.buttonMinus);
		buttonMinus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mHandler.removeCallbacks(decrementTask);
					mHandler.postAtTime(decrementTask, SystemClock.uptimeMillis() + REPEAT_TIME);
				} else if (action == MotionEvent.ACTION_UP) {
					mHandler.removeCallbacks(decrementTask);
					if (minusSkipCount > 0) {
						decrementValue();
					}
					minusSkipCount = SKIP_TIMES;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(decrementTask);
					minusSkipCount = SKIP_TIMES;
				}
				return false;
			}

		});

		editText = (EditText) findViewById(R.id.editText);

		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {

					String valueString = s.toString();

					// Leading zeros are stripped, so "007" becomes "7"; "00" becomes empty and
					// fails to parse, as does empty text, so both set minValue.
					if (valueString.length() > 1) {
						valueString = valueString.replaceFirst("^0+", "");
					}

					// An out-of-range number keeps the old value and refreshValue puts it back in
					// the field; with maxValue 100, typing "150" after "15" reverts the text to
					// "15".
					updateValue(Integer.parseInt(valueString));
				} catch (NumberFormatException e) {
					// Text too large for an int also lands here.
					updateValue(minValue);
				}
			}
		};

		refreshValue();
	}

	private void refreshValue() {

		editText.removeTextChangedListener(textWatcher);
		editText.setText(String.valueOf(value));
		// Keeps the cursor after the last digit so typing continues at the end.
		editText.setSelection(String.valueOf(value).length());
		editText.addTextChangedListener(textWatcher);
	}

	private void incrementValue() {
		updateValue(value + 1);
	}

	private void decrementValue() {
		updateValue(value - 1);
	}

	private void updateValue(int value) {

		// Out-of-range values are dropped silently, but the field is still refreshed.
		if (value >= minValue && value <= maxValue) {
			this.value = value;
		}

		refreshValue();
	}

	public void setValue(int value) {
		updateValue(value);
	}

	public int getValue() {
		return value;
	}

	private Runnable incrementTask = new Runnable() {
		@Override
		public void run() {

			if (plusSkipCount > 0) {
				plusSkipCount--;
			} else {
				incrementValue();
			}

			// The task reposts itself on each run until a release or cancel removes it.
			mHandler.postAtTime(this, SystemClock.uptimeMillis() + REPEAT_TIME);
		}
	};

	private Runnable decrementTask = new Runnable() {
		@Override
		public void run() {

			if (minusSkipCount > 0) {
				minusSkipCount--;
			} else {
				decrementValue();
			}

			mHandler.postAtTime(this, SystemClock.uptimeMillis() + REPEAT_TIME);
		}
	};
}
