// Stand-in for the longevitysoft android-plist-parser (not served): SAX handler building a PList.
package com.longevitysoft.android.xml.plist;

import android.util.Base64;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Data;
import com.longevitysoft.android.xml.plist.domain.Date;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.False;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.True;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/** Malformed plists end in IllegalStateException. */
public class PListXMLHandler extends DefaultHandler {

	private PList plist;
	private final Deque<PListObject> containers = new ArrayDeque<PListObject>();
	// The pending key of each enclosing dict (may be null), kept while a nested container is open.
	private final Deque<String> outerKeys = new LinkedList<String>();
	private final StringBuilder text = new StringBuilder();
	private String key;

	public PList getPlist() {
		return plist;
	}

	@Override
	public void startDocument() {
		plist = null;
		containers.clear();
		outerKeys.clear();
		key = null;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// The plist DTD is never fetched.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = name(localName, qName);
		text.setLength(0);
		if ("plist".equals(name)) {
			plist = new PList();
		} else if ("dict".equals(name) || "array".equals(name)) {
			containers.push("dict".equals(name) ? new Dict() : new Array());
			outerKeys.push(key);
			key = null;
		} else if (!isValueOrKey(name)) {
			throw new IllegalStateException("Unexpected plist element <" + name + ">");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		String value = text.toString();
		text.setLength(0);
		if ("plist".equals(name)) {
			return;
		} else if ("key".equals(name)) {
			if (!(containers.peek() instanceof Dict)) {
				throw new IllegalStateException("<key> outside a <dict>");
			}
			key = value;
		} else if ("dict".equals(name) || "array".equals(name)) {
			PListObject container = containers.pop();
			key = outerKeys.pop();
			attach(container);
		} else {
			attach(simpleObject(name, value));
		}
	}

	private static String name(String localName, String qName) {
		return (localName == null || localName.isEmpty()) ? qName : localName;
	}

	private static boolean isValueOrKey(String name) {
		return "key".equals(name) || "string".equals(name) || "integer".equals(name) || "real".equals(name)
				|| "true".equals(name) || "false".equals(name) || "date".equals(name) || "data".equals(name);
	}

	private PListObject simpleObject(String name, String value) {
		try {
			if ("string".equals(name)) {
				return new com.longevitysoft.android.xml.plist.domain.String(value);
			} else if ("integer".equals(name)) {
				return new com.longevitysoft.android.xml.plist.domain.Integer(Integer.valueOf(value.trim()));
			} else if ("real".equals(name)) {
				return new Real(Float.valueOf(value.trim()));
			} else if ("true".equals(name)) {
				return new True();
			} else if ("false".equals(name)) {
				return new False();
			} else if ("date".equals(name)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return new Date(format.parse(value.trim()));
			} else {
				return new Data(Base64.decode(value.replaceAll("\\s", ""), Base64.DEFAULT));
			}
		} catch (ParseException | IllegalArgumentException e) {
			throw new IllegalStateException("Invalid <" + name + "> value: " + value, e);
		}
	}

	private void attach(PListObject object) {
		PListObject parent = containers.peek();
		if (parent == null) {
			if (plist == null || plist.getRootElement() != null) {
				throw new IllegalStateException("A plist needs one root value inside <plist>");
			}
			plist.setRootElement(object);
		} else if (parent instanceof Array) {
			((Array) parent).add(object);
		} else {
			if (key == null) {
				throw new IllegalStateException("A <dict> value without its <key>");
			}
			((Dict) parent).getConfigMap().put(key, object);
			key = null;
		}
	}
}
