package com.zaldedor.cas.utils;

/**
 * Plain tag lookup in small XML texts.
 */
public class XmlMatch {

	/** @return the text between the first &lt;tag&gt; and the following &lt;/tag&gt;, or null */
	public static String getTag(String tag, String xml) {
		if (xml == null)
			return null;
		String open = "<" + tag + ">";
		int start = xml.indexOf(open);
		if (start < 0)
			return null;
		start += open.length();
		int end = xml.indexOf("</" + tag + ">", start);
		return end < 0 ? null : xml.substring(start, end);
	}
}
