/*
 * Builds the state one configuration screen shares with its rows. It creates the factory class
 * through its no-argument constructor and loads every item through it. It then keeps only the
 * items the access level allows, sorted into pages, and maps each key to its title.
 * BaseItem.getView stores this object, so that clicking a group row can reopen the same activity
 * with the same factory and level.
 */
package com.zaldedor.configlib.ui;

import android.content.Context;

import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.factory.ConfigurationFactory;
import com.zaldedor.configlib.metadata.BaseItem;
import com.zaldedor.configlib.metadata.BaseItemContainer;
import com.zaldedor.configlib.unmarshal.UnmarshalException;

import java.util.List;

/**
 * What a configuration screen shows: the items the access level allows, and their names.
 */
public class UiContext {

	public final Context context;
	public final Class<?> factoryClass;
	public final AccessLevel accessLevel;
	public final BaseItemContainer configuration;
	public final Localization localization;

	public UiContext(Context context, Class<?> factoryClass, AccessLevel accessLevel) throws UnmarshalException {
		this.context = context;
		this.factoryClass = factoryClass;
		this.accessLevel = accessLevel;
		List<BaseItem> items;
		try {
			// A class that is not a ConfigurationFactory fails the cast here, and a class without
			// an accessible no-argument constructor fails newInstance. Both, like a failed load,
			// reach the caller as UnmarshalException.
			items = ((ConfigurationFactory) factoryClass.newInstance()).load(context);
		} catch (InstantiationException | IllegalAccessException | ClassCastException e) {
			throw new UnmarshalException("Bad configuration factory " + factoryClass, e);
		}
		configuration = new BaseItemContainer(items, accessLevel.level);
		// Titles are taken from all items, including those above the level, so a group's page name
		// is found even though its items were filtered.
		localization = new Localization(items);
	}
}
