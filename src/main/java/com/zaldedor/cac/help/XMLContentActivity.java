package com.zaldedor.cac.help;

import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.date.DateFormats;

import java.io.InputStream;
import java.util.Date;

/**
 * Activity to show common content with version, last mod, title,
 * subtitle and body. Displays only in the language supported by the
 * device. If this language is not supported the text in the file's
 * default language is taken.
 */
abstract class XMLContentActivity extends SmopaBaseActivity {
	
	private TextView activityTitle;
	private TextView activityTitleDetail;
	private TextView bodyView ;
	private TextView versionView, lastModView;
	
	
	@Override
	protected void initGui() {
		setContentView(R.layout.cac_xml_content_activity);
		activityTitle = (TextView) findViewById(R.id.ActivityTitle);
		activityTitleDetail = (TextView) findViewById(R.id.ActivityTitleDetail);
		bodyView = (TextView)findViewById(R.id.body); 
		versionView = (TextView) findViewById(R.id.version);
		lastModView = (TextView) findViewById(R.id.lastMod);
	}
	
	@Override
	protected void loadData() throws Exception {

		String[] content;

		try {
			content = HelpAboutXMLUtil.parseXml(this,getXMLInputStream());
			// A null result is turned into an exception so every failure shows the same toast, is
			// logged and closes the screen.
			if (content == null) throw new Exception();
		} catch(Exception ex) {
			SmopaSimpleAlert.showToastActionFailed(this);
			SLog.e(ex);
			finish();
			return;
		}
		
		activityTitle.setText(content[0]);
		activityTitleDetail.setText(content[1]);
		
		bodyView.setText(content[2]);
		
		versionView.setText(content[3]);
		
		// Last modification timestamp, formatted in human readable format:
		String lastMod = "<none>";
		try {
			long timestamp = Long.parseLong(content[4]);
			lastMod = DateFormats.getTimestamp(this, new Date(timestamp));
		} catch(Throwable ex) {
			SLog.w(ex);
		}

		lastModView.setText(lastMod);
	}

	/**
	 * Content is loaded once; there is nothing to reload.
	 */
	@Override
	public void refresh() {
	}
	
	/**
	 * Subclasses choose where the XML comes from.
	 */
	protected abstract InputStream getXMLInputStream() throws Exception;
}
