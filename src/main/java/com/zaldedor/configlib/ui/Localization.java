package com.zaldedor.configlib.ui;

import com.zaldedor.configlib.metadata.BaseItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The display names of the configuration, taken from the items' titles.
 */
public class Localization {

	private final Map<String, CharSequence> names = new HashMap<String, CharSequence>();

	public Localization(List<BaseItem> items) {
		for (BaseItem item : items) {
			names.put(item.getKey(), item.getTitle());
		}
	}

	public CharSequence getGroupName(String groupKey) {
		return names.get(groupKey);
	}
}
