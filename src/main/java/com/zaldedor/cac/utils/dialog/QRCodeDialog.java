/*
 * Displays a table of label and value rows in a titleless dialog with a close button. After
 * construction the caller must call initView, which binds the table, sets or hides the header and
 * logs every key, then calls the subclass's parseMap. parseMap builds the table with addRow and
 * addStroke, which need the table bound by initView first.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cas.log.app.SLog;

import java.util.HashMap;

/**
 * Dialog to show QRCode
 * 
 */
public abstract class QRCodeDialog extends Dialog {

  private TableLayout tableLayout;

  /**
   * the constructor
   * 
   * @param context the UI {@link Context} this is displayed in
   */
  public QRCodeDialog(Context context) {
    super(context);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.cac_qrcode_dialog);

  }

  public void initView(String topTitle, HashMap<String, String> map) {
    tableLayout = (TableLayout) findViewById(R.id.tableLayout);

    Button closeButton = (Button) findViewById(R.id.closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    TextView companyName = (TextView) findViewById(R.id.customerCompany);
    // A null title hides the header view instead of leaving it empty.
    if (topTitle != null) {
      companyName.setText(topTitle);
    } else {
      companyName.setVisibility(View.GONE);
    }

    for (String key : map.keySet()) {
      SLog.i("key=" + key);
    }

    // Create rows and fill with data
    parseMap(map);
  }

  protected abstract void parseMap(HashMap<String, String> map);

  protected void addRow(String localizedKey, String value) {
    TableRow tableRow = new TableRow(getContext());

    // 10 sp is converted to pixels and truncated; at a scaled density of 1.5 this gives 15 px
    // between label and value.
    int columnsPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
        getContext().getResources().getDisplayMetrics());

    // Create and add title to row
    TextView titleView = new TextView(getContext());
    titleView.setText(localizedKey);
    titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
    // The label gets right padding only, which separates the two columns; both cells use 2 px
    // vertical padding.
    titleView.setPadding(0, 2, columnsPaddingPx, 2);
    titleView.setTextColor(Color.BLACK);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);

    // Create and add value to row
    TextView textView = new TextView(getContext());
    textView.setText(value);
    textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
    textView.setPadding(0, 2, 0, 2);
    textView.setTextColor(Color.BLACK);

    tableRow.addView(titleView);
    tableRow.addView(textView);
    // Add row to table
    tableLayout.addView(tableRow, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Resolves the string resource, then delegates to the text overload.
   */
  protected void addRow(int localizedKey, String value) {
    addRow(getContext().getString(localizedKey), value);
  }

  protected void addStroke() {
    TableRow tableRow = new TableRow(getContext());

    TextView strokeView = new TextView(getContext());
    strokeView.setBackgroundResource(R.drawable.cac_dialog_dotline);
    // A single space gives the otherwise empty view one line of height so the dotted background
    // shows.
    strokeView.setText(" ");
    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    // Spanning both columns lets the stroke run under the label and the value.
    lp.span = 2;

    tableRow.addView(strokeView, lp);

    // Add row to table
    tableLayout.addView(tableRow, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }
}
