package com.zaldedor.configlib.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of items. The top-level container also holds every group, by key.
 */
public class BaseItemContainer {

	private final List<BaseItem> items = new ArrayList<BaseItem>();
	private final Map<String, BaseItemContainer> groups = new HashMap<String, BaseItemContainer>();

	public BaseItemContainer() {
	}

	/**
	 * Builds the top level from all items, leaving out those above maxLevel and those whose
	 * group is left out.
	 */
	public BaseItemContainer(List<BaseItem> all, int maxLevel) {
		for (BaseItem item : all) {
			if (item.isGroup() && item.getLevel() <= maxLevel) {
				groups.put(item.getKey(), new BaseItemContainer());
			}
		}
		for (BaseItem item : all) {
			BaseItemContainer parent = item.getGroupKey() == null ? this : groups.get(item.getGroupKey());
			if (parent != null && item.getLevel() <= maxLevel) {
				parent.items.add(item);
			}
		}
	}

	public List<BaseItem> getItems() {
		return items;
	}

	/**
	 * @return the group with this key, or null when there is none or it is left out
	 */
	public BaseItemContainer getGroup(String key) {
		return groups.get(key);
	}
}
