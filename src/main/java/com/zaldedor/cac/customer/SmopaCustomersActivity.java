/*
 * Lists customers whose last name, first name or phone number matches the search box text, and
 * opens a customer info screen on tap. initGui wires the views, text watcher and criteria dialog;
 * loadData then fetches the DAO and operator and resets the search box, so it needs the views to
 * exist already. Every reload goes through getNewCustomerList, which queries SmopaSqlQuery and
 * installs a fresh CustomerListAdapter, and every trigger skips it when the operator is an admin.
 * searchCriteria is shared by the dialog, the search box setup and the query choice.
 */
package com.zaldedor.cac.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.view.AlphabeticalBarList;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.utils.UserManager;

import java.util.ArrayList;
import java.util.List;

public class SmopaCustomersActivity extends SmopaBaseActivity {
	
	protected ClientDaoIfc<CacParty> partyDao;
	private CheckBox orderButton;
	private AutoCompleteTextView searchBox;
	private ImageButton searchButton;
	protected AlphabeticalBarList listView; 
	protected CustomerListAdapter adapter;
	private AlertDialog searchCriteriaDialog;
	/**
	 * Values 0 to 2 double as positions in the CustomerListSearchCriteria array, since the dialog
	 * passes its clicked position straight to onSearchCriteriaChanged.
	 */
	protected int searchCriteria = CRITERIA_PHONENUMBER;
	protected final static int CRITERIA_LASTNAME = 0;
	protected final static int CRITERIA_FIRSTNAME = 1;
	protected final static int CRITERIA_PHONENUMBER = 2;

	private TextWatcher searchBoxWatcher;
	
	protected CasUser operator;
	
	/**
	 * Static, so one setting applies to every instance and is read each time a new adapter is
	 * built.
	 */
	public static boolean mIsDataOfBirthVisible = true;
	
	@Override
	protected void initGui() {
		setContentView(R.layout.cac_customers_activity);

		orderButton = (CheckBox)findViewById(R.id.OrderButton);
		searchBox = (AutoCompleteTextView)findViewById(R.id.SearchBox);
		searchButton = (ImageButton)findViewById(R.id.SearchButton);
		listView = (AlphabeticalBarList)findViewById(R.id.ListView);
		
		searchBoxWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// operator is set in loadData; setSearchBoxText detaches this watcher, so text set
				// through it never reaches here.
				if(!operator.getIsAdmin())getNewCustomerList();
			}
		};

		searchBox.addTextChangedListener(searchBoxWatcher);

		searchBox.setAdapter((ArrayAdapter)null);
		// Column 2 is the same array slot the adapter uses for row initials.
		listView.setIndexColumn(2);

		listView.setEmptyViewText(R.string.customersAddEmptyList);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Slot 0 of the row's array is sent as the customer id.
				showCustomerInfoActivity(adapter.getItem(position)[0]);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.customersScreenDialogTitle);
		// The checked item is read from searchCriteria once, when the dialog is built, so it
		// always opens at phone number (2).
		builder.setSingleChoiceItems(R.array.CustomerListSearchCriteria, searchCriteria, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int itemPos) {
				onSearchCriteriaChanged(itemPos);
				// The criteria change has just cleared the search box, so this reload runs with an
				// empty filter.
				if(!operator.getIsAdmin())getNewCustomerList();
				searchCriteriaDialog.dismiss();
			}
		});
		searchCriteriaDialog = builder.create();
	}
	
	@Override
	protected void loadData() throws Exception {
		partyDao = CACConf.getDbHelper().getClientDao(CacParty.class);

		operator= UserManager.getUser();
		// Resets to phone search and clears the box first; the optional phonenumber extra is
		// applied afterwards so the reset cannot wipe it.
		onSearchCriteriaChanged(CRITERIA_PHONENUMBER);
		String startPhoneNumberFilter = getIntent().getStringExtra("phonenumber");
		if(startPhoneNumberFilter != null) {
			setSearchBoxText(startPhoneNumberFilter);
		}
	}

	@Override
	public void refresh() {
		if(!operator.getIsAdmin())getNewCustomerList();
	}
	
	// Sets the text without triggering a new search.
	private void setSearchBoxText(String text) {
		searchBox.removeTextChangedListener(searchBoxWatcher);
		searchBox.setText(text);
		// Puts the cursor after the inserted text.
		searchBox.setSelection(text.length());
		searchBox.addTextChangedListener(searchBoxWatcher);
	}
	
	private void onSearchCriteriaChanged(int which) {
		searchCriteria = which;
		// An unknown value is still stored in searchCriteria but changes no view; getCustomerList
		// then runs it as a phone search.
		switch(which) {
			case CRITERIA_LASTNAME: {
				searchBox.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);
				searchBox.setHint(R.string.customersSearchboxHintLast); 
				setSearchBoxText("");
				searchButton.setVisibility(View.GONE);
				}
			break;
			case CRITERIA_FIRSTNAME: {
				searchBox.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);
				searchBox.setHint(R.string.customersSearchboxHintFirst);
				setSearchBoxText("");
				searchButton.setVisibility(View.GONE);
			}
			break;
			case CRITERIA_PHONENUMBER: {
				searchBox.setInputType(EditorInfo.TYPE_CLASS_PHONE);
				searchBox.setHint(R.string.customersSearchboxHintPhone);
				setSearchBoxText("");
				searchButton.setVisibility(View.GONE);
			}	
		}
		
	}
	
	protected void getNewCustomerList() {
		// A checked order button means ascending order, for both the list bar and the query.
		listView.setAsc(orderButton.isChecked());
		// A new adapter is built on every reload rather than the old one's data being updated.
		adapter = new CustomerListAdapter(this, getCustomerList(orderButton.isChecked(), searchBox.getText().toString()), mIsDataOfBirthVisible);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	protected List<String[]> getCustomerList(boolean orderAsc, String searchString){
		List<String[]> list = new ArrayList<String[]>();
		switch(searchCriteria) {
		case CRITERIA_LASTNAME:
			list.addAll(SmopaSqlQuery.getCustomerListItemsByLastname(this, partyDao, searchString, orderAsc));
			break;
		case CRITERIA_FIRSTNAME:
			list.addAll(SmopaSqlQuery.getCustomerListItemsByFirstname(this, partyDao, searchString, orderAsc));
			break;
		default:
			list.addAll(SmopaSqlQuery.getCustomerListItemsByPhonenumber(this, partyDao, searchString, orderAsc));
			break;
		}
		return list;
	}

	@Override
	public boolean onSearchRequested() {
		onSearchCriteriaChanged(CRITERIA_PHONENUMBER);
		if(!operator.getIsAdmin())getNewCustomerList();
		// Returning false tells Android no search UI was started, so this key only switches to
		// phone search.
		return false;
	}

	public void onOrderButtonClicked(View target) {
		if(!operator.getIsAdmin())getNewCustomerList();
		
	}
	public void onSearchCriteriaButtonClicked(View target) {
		searchCriteriaDialog.show();
	}
	public void onSearchButtonClicked(View target) {
			if(!operator.getIsAdmin())getNewCustomerList();
	}

	protected void showCustomerInfoActivity(String customerId) {
		Intent i = new Intent(this, CACConf.getCustomerInfoActivity());
		i.putExtra(SmopaCustomerInfoActivity.ARG_CUSTOMER_ID, customerId);
		// onActivityResult ignores request code 5; any RESULT_OK coming back triggers a reload.
		startActivityForResult(i, 5);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == Activity.RESULT_OK){
			if (!operator.getIsAdmin()) {
				getNewCustomerList();
			}
		}
	}
}
