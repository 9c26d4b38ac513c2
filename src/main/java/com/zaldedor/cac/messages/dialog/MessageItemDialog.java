/*
 * Shows one message in an untitled dialog. The constructor fills title, sender, send date and text
 * from the item array, wires the OK button to dismiss, and marks the message read as soon as the
 * dialog is built, not when it is shown. The overridden dismiss then notifies the listener passed
 * to the constructor.
 */
package com.zaldedor.cac.messages.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.SmopaMessagesActivity;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.DbDateFormat;

import java.util.Date;

public class MessageItemDialog extends Dialog {

	/**
	 * May be null; dismiss checks it before calling.
	 */
	private DialogInterface.OnDismissListener onDismissListener;
	
	public MessageItemDialog(final Activity context, final String[] item, DialogInterface.OnDismissListener onDismissListener) {
		super(context);
		
		this.onDismissListener = onDismissListener;

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Inflates the layout
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.cac_messages_item_dialog, null);
		setContentView(view);
		
		//Gets the layout views
		TextView titleTV = (TextView)view.findViewById(R.id.title);
		TextView fromTV = (TextView)view.findViewById(R.id.from);
		TextView dateTV = (TextView)view.findViewById(R.id.date);
		TextView textTV = (TextView)view.findViewById(R.id.text);
		Button okBtn = (Button)view.findViewById(R.id.ok);
		
		//Sets the message title
		titleTV.setText(SmopaMessagesActivity.getMessageTypeName(context, item));
		
		//Sets the sender
		if(SmopaMessagesActivity.isSystemMessage(item))
			fromTV.setText(R.string.messagesUrgentSystemMessage);
		else
			fromTV.setText(item[5]);
		
		//Sets the sending date
		try {
			// A parse failure is only logged and leaves the date view as inflated. A null result
			// clears the text instead.
			Date date = DbDateFormat.parseDateFromDb(item[3]);
			if(date != null)
				dateTV.setText(context.getString(R.string.messagesSent) + DateFormats.getTimestamp(getContext(), date));
			else
				dateTV.setText("");
		} catch (TechnicalException e) {
			SLog.e(e);
		}
					
		//Sets the message text
		textTV.setText(SmopaMessagesActivity.getRealMessageText(item));
		
		
		//Ok button listener
		okBtn.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			}
		);
		//Marks the message as read=true
		item[4] = "1";
		// item[4] is set first, so the caller's array, which is the same object, also shows the
		// message as read when the listener runs.
		SmopaSqlQuery.makeMessageRead(context, item);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#dismiss()
	 */
	@Override
	public void dismiss() {
		// The OK button, and any other route into this override, fires the listener after the
		// dialog is gone.
		super.dismiss();
		if (onDismissListener != null)
			onDismissListener.onDismiss(this);
	}
}
