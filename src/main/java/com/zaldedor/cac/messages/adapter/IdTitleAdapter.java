package com.zaldedor.cac.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter for a list whose items are
 * arrays of Strings holding the item id at index 0 and the item name at index 1
 *
 */
public class IdTitleAdapter extends ArrayAdapter<String[]> {

	/**
	 * Holds the spinner`s dropdown view id
	 */
	private int dropdownItemResId;
	
	/**
	 * Holds the spinner`s item view id
	 */
	private int itemResId;
	
	/**
	 * Holds a reference to the data that populate this adapter
	 */
	private List<String[]> items;
	
	
	/**
	 * Builds a new instance of this object
	 * @param context a reference to the context that uses this object
	 * @param objects a reference to the data source
	 */
	public IdTitleAdapter(Context context, List<String[]> objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		items = objects;
		itemResId = android.R.layout.simple_spinner_item;
	}
	
	/**
	 * Builds a new instance of this object
	 * @param context a reference to the context that uses this object
	 * @param textViewResourceId the layout used for the items
	 * @param objects a reference to the data source
	 */
	public IdTitleAdapter(Context context, int textViewResourceId, List<String[]> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		itemResId = textViewResourceId;
		// As in ArrayAdapter, the dropdown uses the item layout until another is set.
		dropdownItemResId = textViewResourceId;
	}

	@Override
	public void setDropDownViewResource(int resource) {
		dropdownItemResId = resource;
		super.setDropDownViewResource(resource);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(itemResId, null);
		}
		else {
			view = convertView;
		}
		
		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		textView.setText(items.get(position)[1]);
		
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(dropdownItemResId, null);
		}
		else {
			view = convertView;
		}
		
		
		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		textView.setText(items.get(position)[1]);
		
		return view;
	}
	
	/**
	 * This method retrieves the item id from the ArrayAdapter`s data source
	 * by using the item`s position.
	 * @param position the item`s position in the data source
	 * @return the item`s id from the data source
	 */
	public int getItemDbId(int position)
	{
		return Integer.parseInt(items.get(position)[0]);
	}
	
	/**
	 * This method retrieves the item server id from the ArrayAdapter`s data source
	 * by using the item`s position.
	 * @param position the item`s position in the data source
	 * @return the item`s server id from the data source
	 */
	public String getItemDbServerId(int position)
	{
		return items.get(position)[2];
	}
	
	/**
	 * Searches for and returns the position of an item
	 * with a specified id, from the ArrayAdapter`s data source.
	 * If the item was not found returns -1
	 * @param id the item id to look for
	 * @return item position
	 */
	public int getItemIdByDbId(int id)
	{
		int retVal= -1;
		String idStr = String.valueOf(id);
		for (int i=0;i<items.size();i++)
			if (items.get(i)[0].equals(idStr))
			{
				retVal = i;
				break;
			}
		
		return retVal;
	}

}
