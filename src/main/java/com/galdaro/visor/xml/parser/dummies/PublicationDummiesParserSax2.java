/*
 * Builds the list of editions from a dummies XML document. Each dummy element becomes a DummyType
 * filled from its attributes, and any addons inside its addonlist are appended to that dummy. The
 * listeners share the inherited element field, which holds the dummy being read, and all of them
 * must be registered before super.parse runs the document.
 */
package com.galdaro.visor.xml.parser.dummies;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;

import com.galdaro.visor.xml.objects.Addons;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.parser.IGenericParserSax2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a "dummies" document (the editions of a publication or of a supplement) into one
 * DummyType per "dummy" element, in document order.
 */
public class PublicationDummiesParserSax2 extends IGenericParserSax2.GenericParserSax2<DummyType> {

	public PublicationDummiesParserSax2(InputStream xmlStream) {
		super(xmlStream);
	}

	public List<DummyType> parse() throws IOException, SAXException {
		RootElement root = new RootElement("dummies");

		Element dummy = root.getChild("dummy");
		// The dummy is stored in element at start so that its nested addonlist and addons
		// listeners can reach it. It is added to the results only at end, after its children have
		// been read.
		dummy.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				element = fillDummy(attributes);
			}

			@Override
			public void end() {
				listElement.add((DummyType) element);
			}
		});

		Element addonlist = dummy.getChild("addonlist");
		// Each addonlist gets a fresh list. The addons listener below relies on it already being
		// set, since addons are only matched inside an addonlist.
		addonlist.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				((DummyType) element).setAddonlist(new ArrayList<Addons>());
			}

			@Override
			public void end() {
			}
		});

		Element addons = addonlist.getChild("addons");
		addons.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				Addons addons = new Addons();
				addons.setDummies(attributes.getValue("dummies"));
				addons.setName(attributes.getValue("name"));
				addons.setEdc(attributes.getValue("edc"));
				((DummyType) element).getAddonlist().add(addons);
			}

			@Override
			public void end() {
			}
		});

		// Runs the whole document synchronously, so listElement holds every dummy when this
		// returns.
		return super.parse(root);
	}

	private DummyType fillDummy(Attributes attributes) {
		DummyType dummy = new DummyType();

		// Attributes.getValue gives null for a missing attribute, so an absent one leaves its
		// field null.
		dummy.setId(attributes.getValue("id"));
		dummy.setName(attributes.getValue("name"));
		dummy.setCover(attributes.getValue("cover"));
		dummy.setCoverthmb(attributes.getValue("coverthmb"));
		dummy.setDownload(attributes.getValue("download"));

		return dummy;
	}
}
