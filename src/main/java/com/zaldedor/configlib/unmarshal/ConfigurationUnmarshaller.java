/*
 * Parses the stream into a DOM and turns each <item> element, at any depth, into a BaseItem, in
 * document order. Any failure, from bad XML to a non-numeric level or order attribute, becomes an
 * UnmarshalException. The stream is closed whether parsing succeeds or fails, and an error while
 * closing is ignored.
 */
package com.zaldedor.configlib.unmarshal;

import com.zaldedor.configlib.metadata.BaseItem;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the &lt;item&gt; elements of a configuration XML, in document order.
 */
public class ConfigurationUnmarshaller {

	public static List<BaseItem> unmarshal(InputStream in) throws UnmarshalException {
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("item");
			List<BaseItem> items = new ArrayList<BaseItem>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				items.add(new BaseItem((Element) nodes.item(i)));
			}
			return items;
		} catch (Exception e) {
			throw new UnmarshalException("Cannot read the configuration", e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
