/*
 * Loads an XML resource from the JAR with the kXML pull parser and turns each element into a
 * three-slot array: the tag name, a Hashtable of its attributes and a Vector of its child
 * elements. The static helpers then read these slots, so callers never touch the parser.
 */
package mc;

import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads XML resources into Object[] nodes: {tag, Hashtable attributes, Vector children}.
 */
final class Xml {
	/** Parses the JAR resource "/name.xml" and returns its root element. */
	static Object[] load(String name) {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(Main0.openResource("/" + name + ".xml"), "UTF-8"));
			// Skips the prolog and whitespace so that parse starts on the root's START_TAG, as it
			// requires.
			parser.nextTag();
			return parse(parser);
		} catch (Exception ex) {
			// Any parse or I/O failure is rethrown through Main0.error, with the resource name and
			// the cause in the message.
			throw Main0.error("xml " + name + ": " + ex, 0);
		}
	}

	/**
	 * Recursive: each nested call consumes its child up to the child's END_TAG. The loop therefore
	 * ends on this element's own end tag, and text between tags is dropped.
	 */
	private static Object[] parse(KXmlParser parser) throws Exception {
		Hashtable attrs = new Hashtable();
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++)
			attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		Object[] node = {parser.getName(), attrs, new Vector()};
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG)
				((Vector) node[2]).addElement(parse(parser));
		}
		return node;
	}

	static String tagName(Object[] node) {
		return (String) node[0];
	}

	static String attr(Object[] node, String key) {
		return (String) ((Hashtable) node[1]).get(key);
	}

	static String attrOr(Object[] node, String key, String defaultValue) {
		String value = attr(node, key);
		return value == null ? defaultValue : value;
	}

	static int intAttr(Object[] node, String key, int defaultValue) {
		String value = attr(node, key);
		// The value is trimmed first, so " 12 " gives 12. An empty or non-numeric value throws
		// NumberFormatException; the default applies only when the attribute is absent.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	static boolean hasAttr(Object[] node, String key) {
		return attr(node, key) != null;
	}

	static Object[] child(Object[] node, int index) {
		return (Object[]) ((Vector) node[2]).elementAt(index);
	}

	static int childCount(Object[] node) {
		return ((Vector) node[2]).size();
	}
}
