/*
 * Lists the current user's messages and opens a detail dialog when a row is tapped. Each message
 * is a String array whose columns are read by the static helpers: index 1 is the numeric type, 2
 * the content, 3 the date, 4 the read flag and 5 the sender. loadData stores the logged-in user,
 * and refresh reloads the list only for non-admin users. Admins get no adapter, so the list shows
 * its empty view. Type 0 marks a system message, whose text is unpacked before display.
 */
package com.zaldedor.cac.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.dialog.MessageItemDialog;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.DbDateFormat;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SmopaMessagesActivity extends SmopaServiceActivity {

    /**
     * Holds the adapter from the latest refresh and is null for admins. The click and dismiss
     * listeners read it directly.
     */
    protected MessagesAdapter messagesAdapter = null;

    private ListView listView;
    private TextView activityTitle;
    private TextView emptyListView;

    private CasUser operator;

    /**
     * Maximum number of characters shown in a row before the text is cut and followed by "...".
     */
    private final static int TEXT_LETTERS = 15;
    /**
     * When false, rows get neither the read-state icon background nor the bold/regular typeface.
     */
    public static boolean mMessaegesReadDistinguished = true;

    @Override
    protected void initGui() {
        setContentView(R.layout.cac_list_activity_titlebar);

        activityTitle = (TextView) findViewById(R.id.ActivityTitle);
        emptyListView = (TextView) findViewById(R.id.emptyList);
        listView = (ListView) findViewById(R.id.list);

        activityTitle.setText(R.string.messagesTitle);
        emptyListView.setText(R.string.messagesEmpty);
        listView.setEmptyView(emptyListView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items is the same list passed to the adapter, so this matches getItem(position).
                showMessageDialog(messagesAdapter.items.get(position));
            }
        });

    }

    @Override
    protected void loadData() throws Exception {
        operator = UserManager.getUser();
    }

    @Override
    public void refresh() {
        // operator is set in loadData, which must have run before refresh.
        if (!operator.getIsAdmin()) {
            messagesAdapter = new MessagesAdapter(this, SmopaSqlQuery.getMessages(this));
        } else {
            messagesAdapter = null;
        }
        listView.setAdapter(messagesAdapter);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    protected class MessagesAdapter extends ArrayAdapter<String[]> {

        protected List<String[]> items;

        public MessagesAdapter(Context context, List<String[]> list) {
            super(context, R.layout.cac_messages_list_item, list);
            items = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (convertView == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.cac_messages_list_item, null);
            } else {
                row = convertView;
            }
            final String[] item = getItem(position);

            ImageView iconView = (ImageView) row.findViewById(R.id.icon);
            TextView fromView = (TextView) row.findViewById(R.id.from);
            TextView dateView = (TextView) row.findViewById(R.id.date);
            TextView textView = (TextView) row.findViewById(R.id.text);

            // The listener is reattached on each call because a recycled row may now show a
            // different item. It shows that item's type name in a toast.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SmopaSimpleAlert.showToast(getContext(),
                            getString(R.string.messagesType, getMessageTypeName(getContext(), item)));
                }
            });

            // System messages show a fixed sender label instead of column 5.
            if (isSystemMessage(item)) {
                fromView.setText(R.string.messagesUrgentSystemMessage);
            } else {
                fromView.setText(item[5]);
            }
            try {
                Date date = DbDateFormat.parseDateFromDb(item[3]);
                // A null date and a parse error both leave the date blank, but only the error is
                // logged.
                if (date != null) {
                    dateView.setText(DateFormats.getTimestamp(getContext(), date));
                } else {
                    dateView.setText("");
                }
            } catch (TechnicalException e) {
                SLog.e(e);
                dateView.setText("");
            }

            String messageText = getRealMessageText(item);
            // Texts of fewer than 15 characters are shown whole. A 20-character text shows its
            // first 15 characters followed by "...", and a text of exactly 15 characters also gets
            // "...".
            String textString = messageText.length() < TEXT_LETTERS ? messageText : messageText
                    .substring(0, TEXT_LETTERS) + "...";
            textView.setText(textString);

            if (mMessaegesReadDistinguished) {
                boolean isMessageRead = isMessageRead(item);
                // Read state chooses both the icon set and the weight, so unread rows get the
                // unread icon and bold text.
                iconView.setBackgroundDrawable(getMessageTypeDrawable(getContext(), item, isMessageRead));
                textView.setTypeface(isMessageRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            }
            return row;
        }
    }

    // Sorts messages by date, newest first
    public static class MessagesComparator implements Comparator<String[]> {
        /**
         * Compares the raw column-3 strings and negates the result to reverse their natural text
         * order.
         */
        public int compare(String[] message1, String[] message2) {
            return -((message1[3]).compareTo(message2[3]));
        }
    }

    private void showMessageDialog(String[] item) {
        MessageItemDialog messageDialog = new MessageItemDialog(this, item, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Redraws the rows from the adapter's list once the dialog closes.
                messagesAdapter.notifyDataSetChanged();
            }
        });
        messageDialog.show();
    }

    public static String getMessageContent(String[] item) {
        return item[2];
    }

    /**
     * For a system message, CacSystemMessage.getMessage with 2 gives a subtype. Subtype "1" keeps
     * only the part of value 3 after the first "=" and before any next "=", while other subtypes
     * keep value 3 whole. The result is then passed through Html.fromHtml, which drops markup and
     * turns entities into plain characters.
     */
    public static String getRealMessageText(String[] item) {
        String systemMessageType;
        String ret = "";
        String messageContent = getMessageContent(item);
        if (isSystemMessage(item)) {
            systemMessageType = CacSystemMessage.getMessage(2, messageContent);
            if (systemMessageType.equals("1")) {
                ret = CacSystemMessage.getMessage(3, messageContent).split("=")[1];
            } else {
                ret = CacSystemMessage.getMessage(3, messageContent);
            }
        } else {
            ret = messageContent;
        }
        return Html.fromHtml(ret).toString();
    }

    public static int getMessageType(String[] item) {
        // Column 1 must hold an integer, because parseInt throws NumberFormatException on anything
        // else.
        return Integer.parseInt(item[1]);
    }

    public static boolean isSystemMessage(String[] item) {
        return getMessageType(item) == 0;
    }

    private static boolean isMessageRead(String[] item) {
        // A null flag or "0" counts as unread, and any other value counts as read.
        return item[4] != null && !item[4].equals("0");
    }

    public static String getMessageTypeName(Context context, String[] item) {
        // The type number is used directly as an index, so it must lie within the bounds of
        // messageTypeNames.
        return context.getResources().getStringArray(R.array.messageTypeNames)[getMessageType(item)];
    }

    private static Drawable getMessageTypeDrawable(Context context, String[] item) {
        return getMessageTypeDrawable(context, item, true);
    }

    /**
     * The type indexes into one of two typed arrays, chosen by read state. recycle is called after
     * the drawable is read to release the TypedArray.
     */
    private static Drawable getMessageTypeDrawable(Context context, String[] item, boolean isMessageRead) {
        TypedArray icons;
        icons = context.getResources().obtainTypedArray(
                isMessageRead ? R.array.messageTypeDrawables : R.array.messageUnreadTypeDrawables);
        Drawable icon = icons.getDrawable(getMessageType(item));
        icons.recycle();
        return icon;
    }
}
