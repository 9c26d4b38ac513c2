package com.zaldedor.configlib.factory;

import android.content.Context;
import android.content.Intent;

import com.zaldedor.configlib.metadata.BaseItem;
import com.zaldedor.configlib.unmarshal.ConfigurationUnmarshaller;
import com.zaldedor.configlib.unmarshal.UnmarshalException;

import java.io.IOException;
import java.util.List;

/**
 * Loads the configuration items from the asset {@link #ASSET}. The intent extra {@link #EXTRA}
 * may name a subclass that loads them otherwise.
 */
public class ConfigurationFactory {

	public static final String EXTRA = "configuration_factory";
	public static final String ASSET = "configuration.xml";

	/**
	 * @return the factory class named in the intent, or this class when none is named
	 */
	public static Class<?> getFromIntent(Intent intent) throws UnmarshalException {
		String name = intent.getStringExtra(EXTRA);
		try {
			return name == null ? ConfigurationFactory.class : Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new UnmarshalException("Unknown configuration factory " + name, e);
		}
	}

	/**
	 * @return every item of the configuration, groups included, in document order
	 */
	public List<BaseItem> load(Context context) throws UnmarshalException {
		try {
			return ConfigurationUnmarshaller.unmarshal(context.getAssets().open(ASSET));
		} catch (IOException e) {
			throw new UnmarshalException("Cannot open " + ASSET, e);
		}
	}
}
