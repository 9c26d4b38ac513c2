/*
 * Displays one customer: loadData reads the party whose id comes as a string extra, plus its phone
 * numbers and e-mail addresses through SmopaSqlQuery, into three fields. refresh writes the name,
 * birth date and the two lists into the views that initGui bound, and the SMS button opens
 * SmopaMessageAddActivity for that party. refresh and the button both read the fields that
 * loadData filled, so they rely on loadData having succeeded.
 */
package com.zaldedor.cac.customer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.SmopaMessageAddActivity;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.utils.date.DateFormats;

import java.util.List;

/**
 * Shows the customer of the "id" extra with its phone numbers and e-mail addresses, and opens the
 * SMS screen for the default number.
 */
public class CustomerInfoActivity extends SmopaCustomerInfoActivity {

	private TextView customerNameView;
	private TextView birthDateView;
	private TextView phonesView;
	private TextView emailsView;

	private CacParty partyItem;
	private List<CacPhonenumber> phones;
	private List<CacEmailaddress> emails;

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_customer_info_activity);
		customerNameView = (TextView) findViewById(R.id.customerName);
		birthDateView = (TextView) findViewById(R.id.birthDate);
		phonesView = (TextView) findViewById(R.id.phoneNumbers);
		emailsView = (TextView) findViewById(R.id.emailAddresses);
	}

	@Override
	protected void loadData() throws Exception {
		// A missing or non-numeric extra makes parseInt throw NumberFormatException, so loadData
		// fails just as it does for an unknown id.
		int partyId = Integer.parseInt(getIntent().getStringExtra(ARG_CUSTOMER_ID));
		partyItem = CASConf.getDbHelper().getClientDao(CacParty.class).get(partyId);
		// An unknown customer closes the screen
		if (partyItem == null) {
			throw new Exception();
		}
		// The default number and address come first
		phones = SmopaSqlQuery.getPartyPhoneNumbers(this, partyId);
		emails = SmopaSqlQuery.getPartyEmailAddresses(this, partyId);
	}

	@Override
	public void refresh() {
		customerNameView.setText(partyItem.getLastName() + ", " + partyItem.getFirstName());
		// Without a birth date the view keeps the text its layout gives it.
		if (partyItem.getDateOfBirth() != null) {
			birthDateView.setText(DateFormats.formatDate(this, partyItem.getDateOfBirth()));
		}
		StringBuilder text = new StringBuilder();
		for (CacPhonenumber phone : phones) {
			text.append(phone.getNumber()).append('\n');
		}
		// trim drops the trailing newline, so two numbers give two lines and no numbers give an
		// empty text.
		phonesView.setText(text.toString().trim());
		text = new StringBuilder();
		for (CacEmailaddress email : emails) {
			text.append(email.getEmail()).append('\n');
		}
		emailsView.setText(text.toString().trim());
	}

	public void onWriteSmsButtonClicked(View target) {
		Intent i = new Intent(this, SmopaMessageAddActivity.class);
		i.putExtra("party_id", partyItem.getId().intValue());
		// With no numbers the extra is null, and only the party id identifies the recipient.
		String number = phones.isEmpty() ? null : phones.get(0).getNumber();
		i.putExtra("phonenumber", number);
		startActivity(i);
	}
}
