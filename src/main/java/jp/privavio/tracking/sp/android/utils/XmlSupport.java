/*
 * Returns the text of the first element with a given name in an XML string, read with a pull
 * parser. The result is null for null input, when no element matches, or when the XML is
 * malformed.
 */
package jp.privavio.tracking.sp.android.utils;

import java.io.StringReader;

import jp.privavio.tracking.sp.android.bland.Service;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlSupport {

	private XmlSupport() {}

	public static String parse(final String xml, final String nodeName) {

		if (xml == null) return null;

		String result = null;
		XmlPullParser xmlPullParser = null;

		try {
            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(new StringReader(xml));

	        int eventType = xmlPullParser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
			    if(eventType == XmlPullParser.START_TAG) {
			        // Names are compared exactly and the loop stops at the first match; e.g.
			        // "<a><b>x</b><b>y</b></a>" with "b" gives "x".
			        if (xmlPullParser.getName().equals(nodeName)) {
			        	// nextText throws if the element has child elements; the catch then logs
			        	// it and the result stays null.
			        	result = xmlPullParser.nextText();
			        	break;
			        }
			    }
			    eventType = xmlPullParser.next();
			}

	    } catch (Exception e) { 
			Logger.error(Service.name.getText(), "XMLが不正です。", e);
		}

	    return result;
	}

}
