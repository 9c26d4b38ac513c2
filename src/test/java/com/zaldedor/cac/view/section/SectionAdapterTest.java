/*
 * Tests two adapters that flatten sections into one list. At each position they show either a
 * section header or one of that section's rows. The subclasses supply the item views and a click
 * handler. The empty-text resource given to each adapter fills the header of a section that has no
 * rows. The cursor version reads its rows from a cursor, and clearing it closes that cursor and
 * tells the list.
 */
package com.zaldedor.cac.view.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionAdapterTest extends AppTestCase {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void sectionsShowAHeaderThenTheirRows() {
		final List<String> clicked = new ArrayList<String>();
		// The anonymous subclass supplies the item view and binds it, and it collects clicked
		// items.
		SectionAdapter<String> adapter = new SectionAdapter<String>(app, R.string.customersAddEmptyList) {
			protected void setItemView(View view, String item) {
				((TextView) view).setText(item);
			}

			protected View createNewItemView(Context context) {
				return new TextView(context);
			}

			protected void onSectionItemClick(String item) {
				clicked.add(item);
			}
		};
		adapter.addSection(new Section<String>("Fruit", new ArrayList<String>(Arrays.asList("apple", "pear"))));
		adapter.addSection(new Section<String>("Nuts"));
		ListView parent = new ListView(app);
		// Fruit's header and its two rows take positions 0-2, and the empty Nuts section takes its
		// header at position 3.
		assertEquals(4, adapter.getCount());
		View pear = adapter.getView(2, null, parent);
		assertEquals("pear", ((TextView) pear).getText().toString());
		// Clicking a row view passes that row's item, not its position, to onSectionItemClick.
		pear.performClick();
		assertEquals(Arrays.asList("pear"), clicked);
		View nuts = adapter.getView(3, null, parent);
		assertEquals("Nuts", text(nuts, R.id.label));
		// A section without rows shows the empty text under its header.
		assertEquals(View.VISIBLE, nuts.findViewById(R.id.empty).getVisibility());
		assertEquals(app.getString(R.string.customersAddEmptyList), text(nuts, R.id.empty));
		// Fruit has rows, so its header hides the empty text.
		assertEquals(View.GONE, adapter.getView(0, null, parent).findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void cursorSectionsBindRowsAndDetailedHeaders() {
		CursorSectionAdapter adapter = new CursorSectionAdapter(app, R.string.customersAddEmptyList, true) {
			protected void setItemView(View view, Cursor item) {
				((TextView) view).setText(item.getString(0));
			}

			protected View createNewItemView(Context context) {
				return new TextView(context);
			}

			public void onSectionItemClick(int position, CursorSection section) {
			}
		};
		MatrixCursor cursor = new MatrixCursor(new String[] {"name"});
		cursor.addRow(new Object[] {"first"});
		cursor.addRow(new Object[] {"second"});
		// The three string resources fill the header's label, row type and row value, checked in
		// that order below.
		adapter.addSection(new CursorSection(app, R.string.ok, R.string.yes, R.string.cancel, cursor));
		ListView parent = new ListView(app);
		View header = adapter.getView(0, null, parent);
		assertEquals(Arrays.asList("OK", "Yes", "Cancel"),
				Arrays.asList(text(header, R.id.label), text(header, R.id.rowType), text(header, R.id.rowValue)));
		// The header takes position 0, so the second cursor row is at position 2.
		assertEquals("second", ((TextView) adapter.getView(2, null, parent)).getText().toString());
		final List<String> changes = new ArrayList<String>();
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes.add("changed");
			}
		});
		// Clearing must close the cursor it holds, leave no positions and notify registered
		// observers once.
		adapter.clear();
		assertTrue(cursor.isClosed());
		assertEquals(0, adapter.getCount());
		// the list that shows it is told
		assertEquals(Arrays.asList("changed"), changes);
	}
}
