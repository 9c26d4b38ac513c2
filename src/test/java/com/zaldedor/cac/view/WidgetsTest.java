/*
 * Tests three custom widgets by sending synthetic touch events straight to their views and driving
 * the main looper. touch builds a single MotionEvent at the given coordinates, and idleFor
 * advances the paused looper's clock so delayed repeats run. The tests check which row the
 * alphabet bar scrolls to, the adapter's drop-down view and how the number picker keeps values
 * within its range.
 */
package com.zaldedor.cac.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.adapter.IdTitleAdapter;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class WidgetsTest extends AppTestCase {

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the coordinates
		// matter to these widgets.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void idleFor(long millis) {
		// Runs every main-looper task due within the given span and moves the clock forward by it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void touchingAnIndexedLetterScrollsToItsFirstRow() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AlphabeticalBarList list = new AlphabeticalBarList(host);
		List<String[]> rows = new ArrayList<String[]>();
		// Builds 40 rows, 10 per name, with the row index as the id: adams 0-9, Baker 10-19, Clark
		// 20-29 and Evans 30-39.
		for (String name : new String[] {"adams", "Baker", "Clark", "Evans"})
			for (int i = 0; i < 10; i++)
				rows.add(new String[] {String.valueOf(rows.size()), name + i});
		// The bar indexes rows by column 1, the name.
		list.setIndexColumn(1);
		ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(host, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		host.setContentView(list);
		idle();
		AlphabeticalBar bar = (AlphabeticalBar) list.findViewById(R.id.aplhabeticalBar);
		ListView listView = (ListView) list.findViewById(R.id.aplhabeticalBarListView);
		TextView popup = (TextView) list.findViewById(R.id.alphabeticalPopup);
		// getHeight is an int, so the division is whole-number: a height of 265 gives a slot of
		// 10.
		float slot = (bar.getHeight() - 5) / 26;
		for (char letter : "CDA".toCharArray()) {
			// Touches the middle of the letter's slot; for C that is 2.5 slots down.
			touch(bar, MotionEvent.ACTION_DOWN, 5, (letter - 'A' + 0.5f) * slot);
			idle();
			// C jumps to Clark at 20; D has no rows and stays on Clark; A finds the lower-case
			// "adams" at 0.
			assertEquals(letter == 'C' || letter == 'D' ? 20 : 0, listView.getFirstVisiblePosition());
			// For D the popup shows C, the letter of the row actually reached.
			assertEquals(letter == 'D' ? "C" : String.valueOf(letter), popup.getText().toString());
		}
		assertEquals(View.VISIBLE, popup.getVisibility());
		touch(bar, MotionEvent.ACTION_UP, 5, 0);
		assertEquals(View.GONE, popup.getVisibility());

		// digits switched on once the bar is shown: its 36 slots share the same height
		list.setDigitsAllowed(true);
		list.setAdapter(adapter);
		// With digits, letters come after the ten digit slots, so E sits at slot 4 + 10 = 14 of
		// 36.
		touch(bar, MotionEvent.ACTION_DOWN, 5, ('E' - 'A' + 10 + 0.5f) * ((bar.getHeight() - 5) / 36));
		assertEquals("E", popup.getText().toString());
	}

	@Test
	public void idTitleAdapterDropsDownWithItsItemLayout() {
		List<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] {"7", "Greeting", "g"});
		IdTitleAdapter adapter = new IdTitleAdapter(app, android.R.layout.simple_list_item_1, rows);
		// With no view to reuse, the drop-down row is built from the item layout, and column 1
		// becomes its text.
		View row = adapter.getDropDownView(0, null, new ListView(app));
		assertEquals("Greeting", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void numberPickerStepsWithinItsRange() {
		NumberPicker picker = new NumberPicker(Robolectric.buildActivity(Activity.class).setup().get());
		picker.setMinValue(1);
		picker.setMaxValue(4);
		picker.setValue(2);
		View plus = picker.findViewById(R.id.buttonPlus), minus = picker.findViewById(R.id.buttonMinus);
		// Held: three ticks of 120 ms pass before it repeats, then one step a tick.
		touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
		// 600 ms covers five 120 ms ticks, enough to carry the value from 2 past 4, yet the picker
		// stops at its maximum.
		idleFor(600);
		touch(plus, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(4, picker.getValue());
		touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
		// A single tap at the maximum leaves the value unchanged.
		touch(plus, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(4, picker.getValue());
		for (int i = 0; i < 4; i++) {
			touch(minus, MotionEvent.ACTION_DOWN, 1, 1);
			touch(minus, MotionEvent.ACTION_UP, 1, 1);
		}
		// Three steps reach 1 from 4; the fourth tap stays at the minimum.
		assertEquals(1, picker.getValue());
		EditText text = (EditText) picker.findViewById(R.id.editText);
		text.setText("7");
		// 7 is out of range, so the field is reset to the current value, 1.
		assertEquals("1", text.getText().toString());
		text.setText("03");
		// A leading zero is accepted: "03" parses to 3, which lies within 1 to 4 and becomes the
		// value.
		assertEquals(3, picker.getValue());
	}
}
