package com.galdaro.visor.xml.parser;

import android.sax.RootElement;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SAX parser of one XML document into a list of T.
 */
public interface IGenericParserSax2<T> {

	List<T> parse() throws IOException, SAXException;

	/**
	 * Base of the parsers: subclasses register their listeners on a RootElement and call
	 * parse(root), which runs the document through it and returns listElement.
	 */
	public static abstract class GenericParserSax2<T> implements IGenericParserSax2<T> {

		/** The parsed results, filled by the listeners. A LinkedList, as FlowContext stores it. */
		protected List<T> listElement = new LinkedList<T>();

		/** The element being parsed, shared by the listeners of a subclass. */
		protected Object element;

		private InputStream xmlStream;
		private String pathXML;

		public GenericParserSax2(InputStream xmlStream) {
			this.xmlStream = xmlStream;
		}

		public GenericParserSax2(String pathXML) {
			this.pathXML = pathXML;
		}

		/**
		 * Parses the stream (or the file at the path, which is closed afterwards) with the
		 * root's content handler.
		 */
		protected List<T> parse(RootElement root) throws IOException, SAXException {
			InputStream is = xmlStream != null ? xmlStream : new FileInputStream(pathXML);
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// android.sax matches elements by namespace uri and local name
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(is));
			} catch (ParserConfigurationException e) {
				throw new SAXException(e);
			} finally {
				if (xmlStream == null) {
					is.close();
				}
			}
			return listElement;
		}
	}
}
