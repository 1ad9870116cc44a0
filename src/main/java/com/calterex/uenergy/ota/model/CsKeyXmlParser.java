package com.calterex.uenergy.ota.model;

import android.os.Environment;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the CS key database:
 * <pre>
 * &lt;cskeys&gt;
 * 	&lt;build id="0"&gt;
 * 		&lt;key name="bt_address" id="1" offset="8" length="6" /&gt;
 * 	&lt;/build&gt;
 * &lt;/cskeys&gt;
 * </pre>
 * Build id 0 holds the keys of every build that has no entry of its own.
 */
public class CsKeyXmlParser {

	/** Optional database on the phone; it replaces the bundled one. */
	public static final String CSKEY_XML_FILE = Environment
			.getExternalStorageDirectory().getPath() + "/ota/cskey_db.xml";

	private static final int DEFAULT_BUILD_ID = 0;

	public CsKeyXmlParser() {
	}

	/** The keys of the given build, else the default ones. */
	public List<CskeyItem> parse(InputStream in, int buildId)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		ArrayList<CskeyItem> buildKeys = null;
		ArrayList<CskeyItem> defaultKeys = null;
		ArrayList<CskeyItem> current = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if ("build".equals(parser.getName())) {
					int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
					current = new ArrayList<CskeyItem>();
					if (id == buildId) {
						buildKeys = current;
					} else if (id == DEFAULT_BUILD_ID) {
						defaultKeys = current;
					}
				} else if ("key".equals(parser.getName()) && current != null) {
					current.add(new CskeyItem(parser.getAttributeValue(null, "name"),
							Integer.parseInt(parser.getAttributeValue(null, "id")),
							Integer.parseInt(parser.getAttributeValue(null, "offset")),
							Integer.parseInt(parser.getAttributeValue(null, "length"))));
				}
			} else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName())) {
				current = null;
			}
			event = parser.next();
		}
		return buildKeys != null ? buildKeys : defaultKeys;
	}
}
