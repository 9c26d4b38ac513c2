/*
 * Parses an XML document with root FILE into five strings: TITLE, SUB-TITLE and BODY for one
 * language in slots 0 to 2, then VERSION and LAST-MOD in slots 3 and 4. The language comes from
 * the app's language resource, falling back to DEFAULT-LANG; null is returned when parsing fails,
 * the root is wrong or no entry matches.
 */
package com.zaldedor.cac.help;

import android.content.Context;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.log.app.SLog;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HelpAboutXMLUtil {
	
	public static String[] parseXml(Context context,InputStream xmlContent) {
		SLog.i("Parsing XML file...");
		
		String defaultLang = null, deviceLang = null;
		String[] out = new String[5];

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities; parsers without these features load none anyway.
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			SLog.w(e);
		}
		DocumentBuilder dBuilder;
		Document doc ;
		
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(xmlContent);
		} catch (Throwable e1) {
			SLog.e(e1);
			return null;
		}
			
		if(doc == null || doc.getDocumentElement() == null || !"FILE".equals(doc.getDocumentElement().getNodeName())) {
			return null;
		}
		
		// Merging adjacent text nodes lets each getFirstChild() below return an element's whole
		// text.
		doc.getDocumentElement().normalize();
		
		Element element = doc.getDocumentElement();
		
		// These lookups are outside any try, so a file without VERSION, LAST-MOD or DEFAULT-LANG
		// makes the call throw instead of returning null.
		out[3] = element.getElementsByTagName("VERSION").item(0).getFirstChild().getNodeValue();
		out[4] = element.getElementsByTagName("LAST-MOD").item(0).getFirstChild().getNodeValue();
		
		defaultLang = element.getElementsByTagName("DEFAULT-LANG").item(0).getFirstChild().getNodeValue().toLowerCase();
		
		NodeList content = element.getElementsByTagName("CONTENT");
		NodeList langNodeList = element.getElementsByTagName("LANG");
		NodeList titleNodeList = element.getElementsByTagName("TITLE");
		NodeList subTitleNodeList = element.getElementsByTagName("SUB-TITLE");
		NodeList bodyNodeList = element.getElementsByTagName("BODY");
		
		int nodeSetLength = content.getLength();
		
		// LANG values are lower-cased but this string is not, so it must already be lower case to
		// match.
		deviceLang = context.getString(R.string.language);
		
		boolean  deviceLang_Found = false;
		// Entries pair by position: the i-th LANG goes with the i-th TITLE, SUB-TITLE and BODY,
		// and CONTENT's count bounds the loop. With LANG values DE and en and language en, i = 1
		// selects the second of each.
		for(int i = 0; i < nodeSetLength; i++) {
			String lang = langNodeList.item(i).getFirstChild().getNodeValue().toLowerCase();
			if(lang.equals(deviceLang)) {
				deviceLang_Found = true;
				break;
			}
		}
		
		// Fall back to the file's default language
		if(!deviceLang_Found) {
			deviceLang = defaultLang;
		}
		
		// A missing or empty TITLE, SUB-TITLE or BODY at the matched index throws, shows a failure
		// toast and leads to null.
		try {
			for(int i = 0; i < nodeSetLength; i++) {
				String lang = langNodeList.item(i).getFirstChild().getNodeValue().toLowerCase();
				if(lang.equals(deviceLang)) {
					
					out[0] = titleNodeList.item(i).getFirstChild().getNodeValue();
					out[1] = subTitleNodeList.item(i).getFirstChild().getNodeValue();
					out[2] = bodyNodeList.item(i).getFirstChild().getNodeValue() ;
					
					SLog.i("Parsing successful.");
					return out;
				}
			}
		}
		catch(Exception ex) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(ex);
		}
		
		return null;
	}
}
