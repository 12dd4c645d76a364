/*
 * Keeps the body as text and fills a map from tag name to text only when parse() runs. Subclasses
 * read the map through getValue(), which gives null for every tag until then.
 */
package com.norratro.webapi;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the XML replies of the store API. parse() keeps the first text of each element by its
 * tag name.
 */
public abstract class XmlResponse {

	private final String body;
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * コンストラクタ
	 * @param body レスポンスボディ
	 */
	public XmlResponse(String body) {
		this.body = body;
	}

	public void parse() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Reads from the stored string, so parse() can be called at any time after construction.
		parser.setInput(new StringReader(body));
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// Only the event right after a start tag is examined, and the first occurrence of
				// a name wins: in <a>x</a><a>y</a>, the value of a stays "x".
				if (parser.next() == XmlPullParser.TEXT && !values.containsKey(name)) {
					// Text is trimmed, so " true " is stored as "true".
					values.put(name, parser.getText().trim());
				}
			}
		}
	}

	/**
	 * The text of the first element with this tag name, or null.
	 */
	protected String getValue(String tag) {
		return values.get(tag);
	}
}
