/*
 * Opens Help and About under Robolectric. It checks that Help shows the device language, that
 * About falls back to its file's default language, and that an unreadable file closes the screen
 * with the failure toast.
 */
package com.zaldedor.cac.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Help and About from the assets HELP.xml and ABOUT.xml (the licence dialog of onStart is left open). */
public class HelpAboutTest extends AppTestCase {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	@Config(qualifiers = "de")
	public void helpShowsTheDeviceLanguage() {
		// The de qualifier selects the German texts of HELP.xml; the version and last-modified
		// fields are also filled.
		SmopaHelpActivity help = open(SmopaHelpActivity.class, null);
		assertEquals("Hilfe", text(help, R.id.ActivityTitle));
		assertEquals("So arbeiten Sie mit der App", text(help, R.id.ActivityTitleDetail));
		assertTrue(text(help, R.id.body).startsWith("Anmelden:"));
		assertEquals("1.0", text(help, R.id.version));
		assertFalse("<none>".equals(text(help, R.id.lastMod)));
	}

	@Test
	@Config(qualifiers = "de")
	public void aboutFallsBackToTheFilesDefaultLanguage() {
		SmopaAboutActivity about = open(SmopaAboutActivity.class, null);
		assertEquals("Smopa", text(about, R.id.ActivityTitle));
		assertFalse(about.isFinishing());
	}

	@Test
	public void aBrokenFileClosesTheScreenWithTheFailureToast() {
		// mHelpXmlFile is static, so finally restores it for the other tests; a missing asset
		// makes the screen finish at once.
		SmopaHelpActivity.mHelpXmlFile = "MISSING.xml";
		try {
			SmopaHelpActivity help = open(SmopaHelpActivity.class, null);
			assertTrue(help.isFinishing());
			assertEquals(app.getString(R.string.actionFailed), ShadowToast.getTextOfLatestToast());
		} finally {
			SmopaHelpActivity.mHelpXmlFile = "HELP.xml";
		}
	}
}
