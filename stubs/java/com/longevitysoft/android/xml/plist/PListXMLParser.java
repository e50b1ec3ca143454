// Stand-in for the longevitysoft android-plist-parser (not served): parses plist XML with SAX into its handler.
package com.longevitysoft.android.xml.plist;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class PListXMLParser {

	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	/** Throws IllegalStateException when the text is not a well-formed plist. */
	public void parse(String xml) {
		if (handler == null) {
			throw new IllegalStateException("No handler set");
		}
		if (xml == null) {
			throw new IllegalStateException("No plist to parse");
		}
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new IllegalStateException("Malformed plist: " + e.getMessage(), e);
		}
		if (handler.getPlist() == null) {
			throw new IllegalStateException("No <plist> element");
		}
	}
}
