/*
 * Combines a ListView of String[] rows with an AlphabeticalBar that jumps the list to the first
 * row starting with the touched character. setAdapter scans the rows, enables on the bar each
 * upper-cased first character of the indexColumn text, and then hands the adapter to the list.
 * While a finger is on an enabled character a popup shows it, and releasing the bar hides it. The
 * enabled characters reflect indexColumn and elementSize only as they were when setAdapter ran.
 */
package com.zaldedor.cac.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;

public class AlphabeticalBarList extends FrameLayout {

    private TextView emptyView;
    private TextView alphabeticalPopup;
    private AlphabeticalBar alphabeticalBar;

    private ListView listView;
    private ArrayAdapter<String[]> adapter;

    /**
     * Which element of each row holds the text whose first character indexes the row.
     */
    private int indexColumn = 0;

    /**
     * Expected row length; null lets setAdapter take it from the first non-null row.
     */
    private Integer elementSize;

    public AlphabeticalBarList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AlphabeticalBarList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlphabeticalBarList(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Attaches the layout's children to this frame so the lookups below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.cac_alphabetical_bar_list, this, true);

        emptyView = (TextView) findViewById(R.id.emptyList);
        listView = (ListView) findViewById(R.id.aplhabeticalBarListView);
        alphabeticalBar = (AlphabeticalBar) findViewById(R.id.aplhabeticalBar);
        alphabeticalPopup = (TextView) findViewById(R.id.alphabeticalPopup);

        // The list shows emptyView in its place whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

        // The bar reports only enabled characters, and those are enabled only in setAdapter, so
        // adapter is already assigned whenever scrollToLetter runs.
        alphabeticalBar.setOnLetterChangeListener(alphabeticalBar.new OnLetterChangeListener() {
            @Override
            void onLetterChange(char letter) {
                alphabeticalPopup.setText(Character.toString(letter));
                alphabeticalPopup.setVisibility(VISIBLE);
                scrollToLetter(letter);
            }

            @Override
            void onLetterTouchUp() {
                alphabeticalPopup.setVisibility(GONE);
            }
        });
    }

    /**
     * Selects the first row whose indexed text starts with letter, ignoring case; rows "apple",
     * "Avocado", "bean" and letter 'A' select row 0. If no row matches, the list stays where it
     * is.
     */
    private void scrollToLetter(char letter) {
        int itemsCount = adapter.getCount();
        for (int i = 0; i < itemsCount; i++) {
            String[] item = adapter.getItem(i);
            if (item != null && item.length > 0 && item[indexColumn] != null && item[indexColumn].length() > 0 && Character.toUpperCase(item[indexColumn].charAt(0)) == letter) {
                listView.setSelection(i);
                return;
            }
        }
    }

    public void setElementSize(Integer elementSize) {
        this.elementSize = elementSize;
    }

    public void setIndexColumn(int indexColumn) {
        this.indexColumn = indexColumn;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        listView.setOnItemLongClickListener(onItemLongClickListener);
    }

    public void setEmptyViewText(int emptyViewTextResId) {
        emptyView.setText(emptyViewTextResId);
    }

    public void setDigitsAllowed(boolean isDigitsAllowed) {
        alphabeticalBar.setDigitsAllowed(isDigitsAllowed);
    }

    public void setAdapter(ArrayAdapter<String[]> adapter) {

        // Characters enabled for an earlier adapter are cleared before the scan.
        alphabeticalBar.resetAllowedChars();
        int itemsCount = adapter.getCount();
        // A local copy, so a size found here applies to this adapter only and elementSize stays
        // unset.
        Integer size = elementSize;

        for (int i = 0; i < itemsCount; i++) {
            String[] item = adapter.getItem(i);

            // If no size was set, the first non-null row of this adapter fixes the expected column
            // count. Rows of any other length never enable a letter, nor do rows without the text.
            if (size == null && item != null)
                size = item.length;

            if (item != null && item.length > 0 && item[indexColumn] != null && item[indexColumn].length() > 0 && item.length == size) {

                // Upper-casing matches the bar's A to Z; characters the bar lacks, such as digits
                // while digits are off, are ignored by setCharAllowed.
                alphabeticalBar.setCharAllowed(Character.toUpperCase(item[indexColumn].charAt(0)));
            }
        }

        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public void setAsc(boolean isAsc) {
        alphabeticalBar.setAsc(isAsc);
    }
}
