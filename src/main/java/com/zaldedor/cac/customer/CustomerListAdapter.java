/*
 * Renders each customer row from a String[]: a name line built from slots 2 and 1, a phone line
 * from slots 4 and 3, and an optional birth date from slot 5. A letter header shows on a row when
 * its slot-2 initial differs from the previous row's, so a list not sorted by slot 2 repeats
 * letters.
 */
package com.zaldedor.cac.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cas.utils.date.DateFormats;

import java.util.List;

/**
 * Adapter for customer list.
 * Shows last and first name and mobile number.
 * Shows main headlines with first letter of lastname.
 */
public class CustomerListAdapter extends ArrayAdapter<String[]> {
	private boolean isDateOfBirthVisible = false;
	/**
	 * Stays true with the three-argument constructor; only the four-argument one can turn letter
	 * headers off.
	 */
	private boolean showLetters = true;

	public CustomerListAdapter(Context context, List<String[]> contacts, boolean isDateOfBirthVisible) {
		super(context, R.layout.cac_customer_list_item, contacts);
		this.isDateOfBirthVisible = isDateOfBirthVisible;
	}

	public CustomerListAdapter(Context context, List<String[]> contacts, boolean isDateOfBirthVisible,boolean showLetters) {
		super(context, R.layout.cac_customer_list_item, contacts);
		this.showLetters = showLetters;
		this.isDateOfBirthVisible = isDateOfBirthVisible;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old state, so labelView visibility is set on every path below;
		// birthDate is only ever hidden, which holds because the flag is fixed per adapter.
		View row = convertView;
		if(row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.cac_customer_list_item, null);
		}

		TextView labelView = ((TextView)(row.findViewById(R.id.label)));
		TextView customerNameView = ((TextView)(row.findViewById(R.id.customerName)));
		TextView phoneView = ((TextView)(row.findViewById(R.id.phone)));
		TextView birthDate = ((TextView)(row.findViewById(R.id.birthDate)));
		
		if(birthDate != null)
		{
			if(!isDateOfBirthVisible){
				birthDate.setVisibility(View.GONE);
			}
		}

		String[] itemPrev = null;
		if(position > 0)
			itemPrev = getItem(position-1);

		String[] item = getItem(position);
			
		// Empty last names become null in the list's own arrays, so the charAt(0) calls below
		// never run on an empty string, and the change stays in the data.
		if(item[2]  != null && item[2].length() == 0) item[2] = null;
		if(itemPrev  != null && itemPrev[2] != null && itemPrev[2].length() == 0) itemPrev[2] = null;
		
		if(showLetters){
			if(itemPrev != null)
			{
				// Case is ignored: 'Able' after 'adams' gives A == A and hides the header, while
				// 'Baker' after 'Adams' shows it; a null last name on either row hides it too.
				if(item[2] != null && itemPrev[2] != null && Character.toUpperCase(item[2].charAt(0)) != Character.toUpperCase(itemPrev[2].charAt(0)))
				{
					labelView.setVisibility(View.VISIBLE);
				}
				else
				{
					labelView.setVisibility(View.GONE);
				}
			}
			else
			{
				// The first row always gets a header, even if its last name is null and the label
				// text is empty.
				labelView.setVisibility(View.VISIBLE);
			}
		}else{
			labelView.setVisibility(View.GONE);
		}

		// A row without a last name has no initial.
		labelView.setText(item[2] == null ? "" : String.valueOf(Character.toUpperCase(item[2].charAt(0))));
		customerNameView.setText(SmopaUtils.ifNotNull(item[2]) + ", " + SmopaUtils.ifNotNull(item[1]));
		phoneView.setText(SmopaUtils.ifNotNull(item[4]) + " " + SmopaUtils.ifNotNull(item[3]));
		
		if(isDateOfBirthVisible){
			birthDate.setText(DateFormats.formatDateFromDB(getContext(), SmopaUtils.ifNotNull(item[5])));
		}
		return row;
	}
}
