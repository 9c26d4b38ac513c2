/*
 * Checks that the app's lock screen appears when the screen turns on while the app is on top, and
 * that it unlocks by PIN or by pattern. A shadow surface hands the pattern view a canvas, so draw
 * can enter patterns shorter than all nine discs. screenOnWith fakes the task list before
 * broadcasting screen-on, and unlock and patternScreen open the unlock popup and pick the input
 * mode. The PIN pad is driven by clicking buttons tagged with each digit. Wrong patterns are
 * counted per screen until the pattern view gives way to the PIN pad.
 */
package com.zaldedor.cac.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Installs the shadow below for every SurfaceView the tests create.
 */
@Config(shadows = LockScreenTest.SurfaceWithCanvas.class)
public class LockScreenTest extends AppTestCase {

	/**
	 * The host's part: a device's surface hands the pattern view a canvas, Robolectric's none.
	 * Without one, only a pattern through all nine discs reaches the screen; this test draws shorter ones.
	 */
	@Implements(SurfaceView.class)
	public static class SurfaceWithCanvas extends ShadowSurfaceView {
		/**
		 * Kept in a field so every getHolder call returns the same holder; each lockCanvas gives a
		 * new canvas with no bitmap, so drawing on it has no visible effect.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas();
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void screenOnWhileAppIsOnTopOpensLockScreenThatThePinUnlocks() throws Exception {
		user(null);
		// the app starts the service at its start; Robolectric creates none by itself
		assertEquals(LockScreenService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The test creates the service itself so its screen-on receiver exists.
		Robolectric.buildService(LockScreenService.class).create();
		// With another app on top, screen-on starts no activity; with the app's start screen on
		// top, it starts the lock screen.
		screenOnWith(new ComponentName("other.app", "Other"));
		assertNull(shadowOf(app).getNextStartedActivity());
		screenOnWith(new ComponentName(app, SmopaStartActivity.class));
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());

		LockScreenActivity screen = open(LockScreenActivity.class, lock);
		unlock(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
		// 13578 is refused and the screen stays. Delete removes the last digit, leaving 1357, and
		// typing 9 completes 13579, which finishes the screen.
		pin(screen, "13578");
		screen.onEnteredPinClicked(null);
		assertNotNull(((TextView) screen.findViewById(R.id.pin)).getError());
		assertFalse(screen.isFinishing());
		screen.onDeletePinClicked(null);
		pin(screen, "9");
		screen.onEnteredPinClicked(null);
		assertTrue(screen.isFinishing());

		// the system keyguard, set aside for the app's lock screen, is back once the screen turns off
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("test");
		// While the lock screen is up the keyguard stays disabled; the screen-off broadcast turns
		// it back on.
		assertFalse(shadowOf(keyguard).isEnabled());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void patternUnlocksAndFiveWrongPatternsLeaveOnlyThePin() throws Exception {
		user("1235");
		LockScreenActivity screen = patternScreen();
		View pattern = screen.findViewById(R.id.pattern);
		// Four wrong patterns leave the pattern view in place.
		for (int i = 0; i < 4; i++)
			draw(screen, 1, 4, 7, 8);
		// Too short a pattern costs no try
		draw(screen, 1, 2);
		assertEquals(screen.getString(R.string.lockPatternNotEnough),
				((TextView) screen.findViewById(R.id.errorMessage)).getText().toString());
		assertEquals(View.VISIBLE, pattern.getVisibility());
		// The fifth wrong pattern hides the pattern view and shows the PIN pad with its error
		// message, without closing the screen.
		draw(screen, 1, 4, 7, 8);
		assertEquals(View.GONE, pattern.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.errorPassMessage).getVisibility());
		assertFalse(screen.isFinishing());

		screen = patternScreen();
		// A new screen accepts the stored pattern 1235 drawn as 1, 2, 3, 5.
		draw(screen, 1, 2, 3, 5);
		assertTrue(screen.isFinishing());

		// a jump from 1 to 9 over 5, already drawn, does not take 5 again
		UserManager.getUser().setPattern(SmopaUtils.getEncryptedPassword("5198"));
		screen = patternScreen();
		draw(screen, 5, 1, 9, 8);
		assertTrue(screen.isFinishing());
	}

	/** The agent with PIN 13579 and this pattern (if any), logged in on a provisioned device. */
	private void user(String pattern) throws Exception {
		provisioned();
		// Agent 2 with PIN 13579; the pattern, when given, is set on the user UserManager returns.
		agent(2, "13579");
		if (pattern != null)
			UserManager.getUser().setPattern(SmopaUtils.getEncryptedPassword(pattern));
	}

	private void screenOnWith(ComponentName top) {
		// Builds a single running task whose top activity is the given component, so the service
		// sees it as the app in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
	}

	private void unlock(LockScreenActivity screen) {
		ArrayList<View> button = new ArrayList<View>();
		// Finds the unlock control by its content description rather than by id.
		screen.getWindow().getDecorView().findViewsWithText(button, screen.getString(R.string.unlock),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		button.get(0).performClick();
		idle();
	}

	private void pin(LockScreenActivity screen, String digits) {
		// Each digit button is found by a tag equal to the digit as a string.
		for (char digit : digits.toCharArray())
			screen.findViewById(R.id.password).findViewWithTag(String.valueOf(digit)).performClick();
	}

	/** A new lock screen with the pattern chosen in the unlock popup. */
	private LockScreenActivity patternScreen() {
		LockScreenActivity screen = open(LockScreenActivity.class, new Intent());
		unlock(screen);
		// The pattern option lives in the unlock popup, which must be the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.patternLock).performClick();
		return screen;
	}
}
