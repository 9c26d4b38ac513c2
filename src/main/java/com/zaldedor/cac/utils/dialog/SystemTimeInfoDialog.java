/*
 * Shows the device's current date and time next to the server's, each formatted with the device's
 * date and time formats, in a titleless dialog with a close button. The server string is built
 * from ServerDate in the server time zone. The device string comes from a fresh Date in the
 * default zone, which is read again after the reset.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SystemTimeInfoDialog extends Dialog {

  public SystemTimeInfoDialog(Activity context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Custom layout with attributes filled with custom variables
    View view = LayoutInflater.from(context).inflate(R.layout.cac_system_time_info_dialog, null);

    setContentView(view);

    TextView timeView = (TextView) findViewById(R.id.timeView);

    Button closeButton = (Button) view.findViewById(R.id.closeButton);
    String serverDateString = formatDate(new ServerDate(), SmopaDate.getServerTimeZone());

    // reset the cached default zone so the device zone is read again
    TimeZone.setDefault(null);
    String deviceDateString = formatDate(new Date(), TimeZone.getDefault());

    timeView.setText(context.getString(R.string.systemTimeInfoDialogDeviceSystemTime,
        deviceDateString, serverDateString));

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  /**
   * Joins the date part and the time part with ", " in the given zone; each format's previous zone
   * is put back after use, so any later use of the same format object is unaffected.
   */
  private String formatDate(Date date, TimeZone zone) {
    DateFormat fdate = android.text.format.DateFormat.getDateFormat(getContext());
    DateFormat ftime = android.text.format.DateFormat.getTimeFormat(getContext());
    TimeZone old = fdate.getTimeZone();

    fdate.setTimeZone(zone);
    String ret = fdate.format(date);
    fdate.setTimeZone(old);

    old = ftime.getTimeZone();
    ftime.setTimeZone(zone);
    ret += ", " + ftime.format(date);
    ftime.setTimeZone(old);

    return ret;
  }
}
