package com.zaldedor.cac.help;

import java.io.InputStream;
import java.net.URL;

/**
 * Activity to show common help text with version, last mod, title,
 * subtitle and body. Displays only in the language supported by the
 * device. If this language is not supported the text in the file's
 * default language is taken.
 */
public class SmopaHelpActivity extends XMLContentActivity {
	
	/**
	 * Either an asset path or a full http/https URL, checked ignoring case; URLs are streamed from
	 * the network. Static, so it can be set before the screen starts.
	 */
	public static String mHelpXmlFile = "HELP.xml";
	
	@Override
	protected InputStream getXMLInputStream() throws Exception {
		
		// Open local file:
		if(!mHelpXmlFile.toLowerCase().startsWith("http://") && !mHelpXmlFile.toLowerCase().startsWith("https://")) {
			return getApplicationContext().getAssets().open(mHelpXmlFile);
		}
		
		// Open an URL:
		return new URL(mHelpXmlFile).openStream();
		
	}
}
