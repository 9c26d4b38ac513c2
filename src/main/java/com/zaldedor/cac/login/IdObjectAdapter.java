package com.zaldedor.cac.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.List;

public abstract class IdObjectAdapter<T extends ServerEntity> extends ArrayAdapter<T> {

    private List<T> items;
    private boolean hideFirst = false;
    /**
     * Set only by the three-argument constructor. That is also the only constructor that can
     * enable hideFirst, the one case where this field is read.
     */
    private Context context;


    /**
     * Initializes the idObjectAdapter
     *
     * @param items The list of items to display in the Spinner
     */
    public IdObjectAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.items = items;
    }

    /**
     * Initializes the idObjectAdapter
     *
     * @param items The list of items to display in the Spinner
     */
    public IdObjectAdapter(Context context, List<T> items, boolean hideFirst) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.hideFirst = hideFirst;
        this.context = context;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.items = items;
    }

    public abstract int getDefaultPosition();

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getDisplayedText(items.get(position)));

        return row;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = null;
        // The first item can still show as the current selection in the closed spinner, but it
        // cannot be picked from the drop-down list.
        if (hideFirst && position == 0) {
            // an empty, hidden row replaces the first entry
            TextView tv = new TextView(context);
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
            row = tv;

        } else {
            // Passing null stops a recycled hidden placeholder, which has no text1 view, from
            // being reused here.
            row = super.getDropDownView(position, null, parent);
            ((TextView) row.findViewById(android.R.id.text1)).setText(getDisplayedText(items.get(position)));
        }


        return row;
    }

    public abstract String getDisplayedText(T object);

    /**
     * Returns the base row without getDisplayedText applied, so it shows the item's default text.
     */
    public View superSuperView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }

    /**
     * Fetches the database id of the item for a given row
     *
     * @param pos The row to fetch the database id of
     * @return The database id of the item at the row
     */
    public int getItemDbId(int pos) {
        // Throws for a position outside the list, including the -1 that getItemIdByDbId returns
        // when nothing matches.
        return items.get(pos).getId();
    }

    /**
     * Finds the row position of a given database id
     *
     * @param id The database id of the item to find
     * @return The position of the item that matches the given id, or -1 if none matches
     */
    public int getItemIdByDbId(int id) {
        // The first match wins when ids repeat. With no match or an empty list, the loop ends with
        // pos equal to the size.
        int pos;
        for (pos = 0; pos < items.size(); pos++) {
            if (items.get(pos).getId().equals(id)) {
                break;
            }
        }

        if (pos == items.size()) {
            return -1;
        } else {
            return pos;
        }
    }
}
