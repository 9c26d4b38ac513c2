/*
 * Lets the user write an SMS to one party, shows that party's earlier messages, and stores the
 * text as one or more message records. loadData reads the party from the intent extras and fills
 * the template spinner, and refresh rebuilds the history list. Choosing a template copies its text
 * into the editor. Each edit recomputes the shared characterCount and messageCount fields, which
 * saveMessage later uses to cut the text into parts. The send button validates, saves and closes
 * the activity on success.
 */
package com.zaldedor.cac.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.adapter.IdTitleAdapter;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.DbDateFormat;

import java.util.List;

public class SmopaMessageAddActivity extends SmopaServiceActivity {

	private Spinner templateSpinner;
	private TextView customerNameView;
	private TextView customerPhoneView;
	private EditText editTextView;
	private TextView characterMessageView;

	private ListView listView;
	private PhoneMessagesAdapter adapter;
	private IdTitleAdapter templateAdapter;

	private ClientDaoIfc<CacMessage> messagesDao;
	private ClientDaoIfc<CacParty> partyDao;

	/**
	 * Part size used both for the counter shown to the user and for splitting the text on save.
	 */
	public static final int MESSAGE_LENGTH = 124;
	/**
	 * Both counts are written only by the text watcher, so they describe the editor's latest text
	 * when saveMessage reads them.
	 */
	private int characterCount = 0;
	private int messageCount = 0;

	private CacParty partyItem = null;

	/**
	 * When true, sending is allowed without a selected template.
	 */
	public static boolean mIgnoreDeviceTemplates = false;

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_message_add_activity);
		customerNameView = (TextView) findViewById(R.id.customerName);
		customerPhoneView = (TextView) findViewById(R.id.customerPhone);
		templateSpinner = (Spinner) findViewById(R.id.templateSpinner);
		listView = (ListView) findViewById(R.id.listView);
		editTextView = (EditText) findViewById(R.id.editText);
		characterMessageView = (TextView) findViewById(R.id.characterMessage);
		templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Column 2 of the selected template row is its text, and it replaces whatever the
				// user had typed.
				editTextView.setText(templateAdapter.getItem(position)[2]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Stacking from the bottom with always-scroll keeps the newest history entry in view, like
		// a chat transcript.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		editTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				characterCount = editTextView.getText().toString().length();
				// Ceiling division by MESSAGE_LENGTH: 124 characters give 1 + 123/124 = 1 part,
				// and 125 give 1 + 124/124 = 2. For an empty text Java truncates -1/124 to 0, so
				// the result is still 1, matching the initial "0/1" label.
				messageCount = 1 + ((characterCount - 1) / MESSAGE_LENGTH);
				characterMessageView.setText(characterCount + "/" + messageCount);
			}
		});
		characterMessageView.setText("0/1");
	}

	@Override
	protected void loadData() throws Exception {
		messagesDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
		partyDao = CASConf.getDbHelper().getClientDao(CacParty.class);
		// Without a party_id extra, -1 is looked up, and a null result aborts loading with an
		// exception.
		int partyId = getIntent().getIntExtra("party_id", -1);
		partyItem = partyDao.get(partyId);
		if (partyItem == null){
			throw new Exception();
		}
		// The phone number is only displayed here and is not stored on the saved messages.
		String phonenumber = getIntent().getStringExtra("phonenumber");

		customerNameView.setText(partyItem.getLastName() + ", " + partyItem.getFirstName());
		customerPhoneView.setText(phonenumber);
		templateAdapter = new IdTitleAdapter(this, SmopaSqlQuery.getDeviceTemplates(this));
		templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		templateSpinner.setAdapter(templateAdapter);
	}

	@Override
	public void refresh() {
		getMessagesList();
	}

	private void getMessagesList() {
		// Every refresh builds a new adapter from a fresh query rather than updating the old one.
		adapter = new PhoneMessagesAdapter(this, SmopaSqlQuery.getMessagesList(this, partyItem));
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Checks run in order and stop at the first failure: the template check comes first (unless
	 * ignored) and reports through a dialog, then empty text is reported as an inline field error.
	 * Because empty text is rejected, saveMessage always sees at least one character.
	 */
	private boolean isValid() {
		if (!mIgnoreDeviceTemplates && templateSpinner.getSelectedItem() == null) {
			SmopaSimpleAlert.showError(R.string.dialogError,
					R.string.messageAddChooseTemplate, this);
			return false;
		}
		if (editTextView.getText().toString().equals("")) {
			SmopaUtils.setViewError(editTextView, R.string.messageAddMessageEmpty);
			return false;
		}
		return true;
	}

	private void saveMessage() {
		// messageCount parts are allocated, so 250 characters give 3 parts covering 0-124, 124-248
		// and 248-250.
		CacMessage[] messages = new CacMessage[messageCount];
		String entireMessage = editTextView.getText().toString();
		// Split the text into parts of at most MESSAGE_LENGTH characters
		for (int i = 0; i < messages.length; i++) {
			int startIndex = i * MESSAGE_LENGTH;
			int endIndex = startIndex + MESSAGE_LENGTH;
			// Clamps the last part to the text length so that substring does not run past the end.
			if (endIndex > characterCount){
				endIndex = characterCount;
			}
			CasStatus statusItem = new CasStatus();
			// The status id is looked up from its server id on each iteration, and only that id is
			// set on a new CasStatus object.
			statusItem.setId(SmopaSqlQuery.getStatusIdByServerId(SmopaMessageAddActivity.this, "107"));
			messages[i] = new CacMessage();
			messages[i].setAStatus(statusItem);
			messages[i].setIsRead(false);
			messages[i].setMessageSubject("");
			messages[i].setMessageText(entireMessage.substring(startIndex, endIndex));
			messages[i].setMessageType("sms");
			messages[i].setParty(partyItem);
			// The sender name uses the logged-in user's "last, first" form, the same format used
			// for the customer header.
			messages[i].setSenderFname(UserManager.getUser().getLastName() + ", " + UserManager.getUser().getFirstName());
			messages[i].setUser(UserManager.getUser());
		}

		try {
			// Parts are created in order. The first exception stops the loop, shows a failure
			// toast and leaves the activity open.
			for (CacMessage message : messages) {
				messagesDao.create(message, UserManager.getUser());
			}

			SmopaSimpleAlert.showToast(this, R.string.messageAddSaved);
			SmopaMessageAddActivity.this.finish();
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(SmopaMessageAddActivity.this);
			SLog.e(e);
		}
	}

	/**
	 * Each row is a String array: index 1 holds a date string (null for a message not yet sent)
	 * and index 2 holds the text.
	 */
	private class PhoneMessagesAdapter extends ArrayAdapter<String[]> {

		public PhoneMessagesAdapter(Context context, List<String[]> objects) {
			super(context, R.layout.cac_message_add_list_item, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.cac_message_add_list_item, null);
			} else {
				row = convertView;
			}
			String[] item = getItem(position);

			TextView dateView = (TextView) row.findViewById(R.id.date);
			TextView textView = (TextView) row.findViewById(R.id.text);

			// The background is set on every call because a recycled row keeps the colour of its
			// previous position.
			if (position % 2 == 0) {
				row.setBackgroundResource(R.color.rowEvenBackground);
			} else {
				row.setBackgroundResource(R.color.rowOddBackground);
			}

			if (item[1] != null) {
				try {
					dateView.setText(DateFormats.getTimestamp(getContext(),
							DbDateFormat.parseDateFromDb(item[1])));
				} catch (TechnicalException e) {
					dateView.setText("");
				}
			} else {
				dateView.setText(R.string.messageAddToBeSent);
			}

			textView.setText(item[2]);
			return row;
		}

	}

	@Override
	public void onBackPressed() {
		// Leaving needs confirmation, and the normal back handling runs only from the dialog's
		// click listener.
		SmopaSimpleAlert.showAlert(this, R.string.messageAddLeave,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SmopaMessageAddActivity.super.onBackPressed();
					}
				});
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Bound as a click handler by name, and nothing is saved unless validation passes.
	 */
	public void onSendButtonClicked(View target) {
		if (isValid()) {
			saveMessage();
		}
	}

}
