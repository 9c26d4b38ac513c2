package com.zaldedor.configlib.metadata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.factory.ConfigurationFactory;
import com.zaldedor.configlib.ui.UiContext;

import org.w3c.dom.Element;

/**
 * One configuration item: a group, which opens its own page, or a setting kept in {@link SConf}.
 * Items sort by their order attribute.
 */
public class BaseItem implements Comparable<BaseItem> {

	private final String key;
	private final String groupKey;
	private final String type;
	private final String defaultValue;
	private final String title;
	private final int level;
	private final int order;
	private final boolean hidden;
	private final boolean readOnly;

	private UiContext uiContext;
	private TextView valueView;

	public BaseItem(Element e) {
		key = e.getAttribute("key");
		groupKey = attr(e, "group", null);
		type = attr(e, "type", "string");
		defaultValue = attr(e, "default", null);
		title = attr(e, "title", key);
		level = Integer.parseInt(attr(e, "level", "1"));
		order = Integer.parseInt(attr(e, "order", "0"));
		hidden = Boolean.parseBoolean(attr(e, "hidden", "false"));
		readOnly = Boolean.parseBoolean(attr(e, "readonly", "false"));
	}

	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	public String getKey() {
		return key;
	}

	/** @return the key of the group holding this item, null at the top level */
	public String getGroupKey() {
		return groupKey;
	}

	public String getDefault() {
		return defaultValue;
	}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isGroup() {
		return "group".equals(type);
	}

	@Override
	public int compareTo(BaseItem other) {
		return order < other.order ? -1 : (order == other.order ? 0 : 1);
	}

	/**
	 * A row with the title and, for a setting, its current value.
	 */
	public View getView(ViewGroup parent, UiContext uiContext) {
		this.uiContext = uiContext;
		View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(title);
		valueView = (TextView) row.findViewById(android.R.id.text2);
		valueView.setText(isGroup() ? null : SConf.getString(key));
		return row;
	}

	/**
	 * A group opens its page in a new screen of the same activity; a boolean toggles; a string
	 * or integer is edited in a dialog. Runs after {@link #getView}, which gives the context.
	 */
	public void onClicked() {
		if (isGroup()) {
			Intent intent = new Intent(uiContext.context, uiContext.context.getClass());
			intent.putExtra("group_key", key);
			intent.putExtra(ConfigurationFactory.EXTRA, uiContext.factoryClass.getName());
			intent.putExtra(AccessLevel.EXTRA, uiContext.accessLevel.name());
			uiContext.context.startActivity(intent);
		} else if (readOnly) {
			return;
		} else if ("boolean".equals(type)) {
			SConf.set(key, !Boolean.TRUE.equals(SConf.getBoolean(key)), level);
			valueView.setText(SConf.getString(key));
		} else {
			final EditText edit = new EditText(uiContext.context);
			edit.setText(SConf.getString(key));
			if ("integer".equals(type)) {
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			new AlertDialog.Builder(uiContext.context).setTitle(title).setView(edit)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if ("integer".equals(type)) {
								try {
									Integer.parseInt(edit.getText().toString());
								} catch (NumberFormatException e) {
									return; // not a number: the stored value stays
								}
							}
							SConf.set(key, edit.getText().toString(), level);
							valueView.setText(edit.getText());
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}
}
