/*
 * Drives the customer list, the customer info screen and the SMS screen over a database seeded
 * with four customers. It covers opening a row, writing an SMS that is stored in parts for upload,
 * refusing one without a template or text, and sorting, searching and the alphabet bar. The seed
 * helpers create parties and phone numbers through the ORM's DAOs. The list is read back as a
 * string of last names, each with a mark for its letter header.
 */
package com.zaldedor.cac.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.SmopaMessageAddActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplates;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CustomersTest extends AppTestCase {

	@Test
	public void customerRowOpensInfoWhoseSmsIsSavedInPartsForUpload() throws Exception {
		seed();
		// A device template in the app's language, whose description the SMS screen puts into its
		// text field.
		CasDevicetemplates template = new CasDevicetemplates();
		template.setTitle("Greeting");
		template.setDescription("Hello");
		template.setLang(app.getString(R.string.language));
		CASConf.getDbHelper().getSimpleDao(CasDevicetemplates.class).create(template);
		SmopaCustomersActivity customers = open(SmopaCustomersActivity.class, new Intent());
		ListView list = (ListView) customers.findViewById(R.id.aplhabeticalBarListView);
		// Clicks the first row, the first customer in the sort, which starts the info screen.
		list.performItemClick(null, 0, 0);

		// the info screen the app registers at its start
		Intent row = shadowOf(customers).getNextStartedActivity();
		assertEquals(CustomerInfoActivity.class.getName(), row.getComponent().getClassName());
		CustomerInfoActivity info = open(CustomerInfoActivity.class, row);
		assertEquals("Adams, Anna", text(info, R.id.customerName));
		// Both of the customer's numbers, one per line.
		assertEquals("0911\n0955", text(info, R.id.phoneNumbers));
		assertEquals("anna@example.com", text(info, R.id.emailAddresses));
		info.findViewById(R.id.writeSmsButton).performClick();

		Intent sms = shadowOf(info).getNextStartedActivity();
		// The SMS screen receives the default number of the customer.
		assertEquals("0911", sms.getStringExtra("phonenumber"));
		SmopaMessageAddActivity add = open(SmopaMessageAddActivity.class, sms);
		assertEquals("Hello", text(add, R.id.editText));
		TextView edit = (TextView) add.findViewById(R.id.editText);
		// 124 characters fit one part, so the counter reads 124/1. Four more make 128 and need a
		// second part, so it reads 128/2.
		edit.setText(repeat('x', 124));
		assertEquals("124/1", text(add, R.id.characterMessage));
		edit.setText(repeat('x', 124) + "tail");
		assertEquals("128/2", text(add, R.id.characterMessage));
		add.onSendButtonClicked(null);

		assertTrue(add.isFinishing());
		// The saved parts are the first 124 characters and the 4-character rest. Each is marked as
		// changed by user 2 and typed as an SMS of the info screen's party, which is what the
		// upload picks up.
		CacMessage[] saved = CASConf.getDbHelper().getSimpleDao(CacMessage.class).queryForAll()
				.toArray(new CacMessage[0]);
		assertEquals(2, saved.length);
		assertEquals(repeat('x', 124), saved[0].getMessageText());
		assertEquals("tail", saved[1].getMessageText());
		for (CacMessage m : saved) {
			assertTrue(m.isChanged());
			assertEquals(Integer.valueOf(2), m.getChangedBy());
			assertEquals("sms", m.getMessageType());
			assertEquals(info.getIntent().getStringExtra("id"), m.getParty().getId().toString());
		}
		// Reopening the screen lists both parts in its message list.
		add = open(SmopaMessageAddActivity.class, sms);
		assertEquals(2, ((ListView) add.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void smsWithoutTemplateOrTextIsNotSaved() throws Exception {
		seed();
		Intent intent = new Intent().putExtra("party_id", 1);
		SmopaMessageAddActivity add = open(SmopaMessageAddActivity.class, intent);
		((TextView) add.findViewById(R.id.editText)).setText("Hi");
		// No device template exists in this test, so even a typed text is not saved.
		add.onSendButtonClicked(null);
		SmopaMessageAddActivity.mIgnoreDeviceTemplates = true;
		// With templates ignored, sending an empty text sets an error on the field; the static
		// flag is reset in finally so that other tests still see templates.
		try {
			add = open(SmopaMessageAddActivity.class, intent);
			add.onSendButtonClicked(null);
			assertTrue(((TextView) add.findViewById(R.id.editText)).getError() != null);
		} finally {
			SmopaMessageAddActivity.mIgnoreDeviceTemplates = false;
		}
		assertEquals(0, CASConf.getDbHelper().getSimpleDao(CacMessage.class).countOf());
	}

	@Test
	public void searchOrderLetterHeadersAndAlphabetBar() throws Exception {
		seed();
		SmopaCustomersActivity customers = open(SmopaCustomersActivity.class, new Intent());
		// Phone search with no text lists everyone, customers without a phone too
		assertEquals("Adams+ Baker+ brown- Cole+ ", rows(customers));
		customers.findViewById(R.id.OrderButton).performClick();
		idle();
		// The order button reverses the sort. In both orders the lowercase name shares the B
		// header of the row before it.
		assertEquals("Cole+ Baker+ brown- Adams+ ", rows(customers));

		// Z to A: in descending order the bar runs from Z down
		View bar = customers.findViewById(R.id.aplhabeticalBar);
		// (height - 5) / 26 is one letter cell, computed in int before it becomes a float.
		float letter = (bar.getHeight() - 5) / 26;
		// An ACTION_DOWN at x 1 and y 23.5 cells down, the middle of the 24th cell. Counting from
		// Z, that cell is C.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1, ('Z' - 'C' + 0.5f) * letter, 0));
		assertEquals("C", text(customers, R.id.alphabeticalPopup));

		// Criterion 0 matches last names starting with B, whatever their case.
		search(customers, 0, "B");
		assertEquals("Baker+ brown- ", rows(customers));
		// Criterion 1 matches the first names containing "an", kept in descending order.
		search(customers, 1, "an");
		assertEquals("Cole+ Adams+ ", rows(customers));
		// Criterion 2 searches phone numbers; 0955, a non-default number, finds nobody, while
		// 0922, a default one, finds its customer.
		search(customers, 2, "0955");
		assertEquals("", rows(customers));
		search(customers, 2, "0922");
		assertEquals("Baker+ ", rows(customers));
		// a customer without a last name is listed without an initial
		party("Eve", null, "0944");
		search(customers, 2, "0944");
		assertEquals("+ ", rows(customers));
	}

	private void seed() throws Exception {
		// Agent 2 is also recorded as the changer of the messages saved later.
		agent(2, null);
		CacParty adams = party("Anna", "Adams", "0911");
		party("Bob", "Baker", "0922");
		party("Carl", "brown", null);
		party("Dan", "Cole", "0933");
		phone(adams, "0955", false);
		CacEmailaddress email = new CacEmailaddress();
		email.setEmail("anna@example.com");
		email.setParty(adams);
		CASConf.getDbHelper().getSimpleDao(CacEmailaddress.class).create(email);
	}

	/**
	 * A non-null number is stored as the party's default phone.
	 */
	private CacParty party(String first, String last, String number) throws Exception {
		CacParty party = new CacParty();
		party.setFirstName(first);
		party.setLastName(last);
		CASConf.getDbHelper().getSimpleDao(CacParty.class).create(party);
		if (number != null)
			phone(party, number, true);
		return party;
	}

	private void phone(CacParty party, String number, boolean isDefault) throws Exception {
		CacPhonenumber phone = new CacPhonenumber();
		phone.setNumber(number);
		phone.setIsDefault(isDefault);
		phone.setParty(party);
		CASConf.getDbHelper().getSimpleDao(CacPhonenumber.class).create(phone);
	}

	/** Last names of the list's rows, each with + when its letter header shows. */
	private String rows(SmopaCustomersActivity customers) {
		ListView list = (ListView) customers.findViewById(R.id.aplhabeticalBarListView);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// split(",")[0] keeps the text before the comma, the last name; the label view is the
			// letter header.
			rows.append(((TextView) row.findViewById(R.id.customerName)).getText().toString().split(",")[0])
					.append(row.findViewById(R.id.label).getVisibility() == View.VISIBLE ? "+ " : "- ");
		}
		return rows.toString();
	}

	private void search(SmopaCustomersActivity customers, int criteria, String text) {
		customers.onSearchCriteriaButtonClicked(null);
		// The criterion is picked by its index in the dialog; setting the search text then filters
		// the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(criteria);
		((TextView) customers.findViewById(R.id.SearchBox)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String repeat(char c, int n) {
		// new char[n] holds n NUL characters, and each is replaced by c; for example, repeat('x',
		// 3) gives "xxx".
		return new String(new char[n]).replace('\0', c);
	}
}
