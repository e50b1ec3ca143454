/*
 * Reads a publications XML feed into Publications objects using Android's SAX element callbacks.
 * parse attaches a listener to each element path under the pubs root and then hands the root to
 * the base class's parse. The pubs start checks andrversion and creates mPubs. Each pub start
 * builds a Publication into the shared element field, nested addons and option elements add to
 * that current Publication, and each pub end appends it to mPubs. The pubs end adds mPubs to
 * listElement.
 */
package com.galdaro.visor.xml.parser.publication;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.text.TextUtils;

import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.utils.VersionNameUtils;
import com.galdaro.visor.xml.objects.Addons;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.Publications;
import com.galdaro.visor.xml.parser.IGenericParserSax2;
import com.galdaro.visor.xml.parser.InvalidateXMLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PublicationParserSax2 extends IGenericParserSax2.GenericParserSax2<Publications> {

	// el elemento
	private Publications mPubs;

	public PublicationParserSax2(String pathXML) {
		super(pathXML);
	}

	public PublicationParserSax2(InputStream xmlStream) {
		super(xmlStream);
	}

	public List<Publications> parse() throws IOException, SAXException,
			InvalidateXMLException {
		RootElement root = new RootElement("pubs");
		root.setElementListener(new ElementListener() {

			public void start(Attributes attributes) {
				// The version check is skipped when andrversion is missing, empty or exactly "0".
				// Otherwise a compareTo result of -1, or any exception it throws, stops parsing
				// with InvalidateXMLException before mPubs is created.
				String andrversionXML = attributes.getValue("andrversion");
				if (!TextUtils.isEmpty(andrversionXML)
						&& andrversionXML.compareTo("0") != 0) {
					boolean newer;
					try {
						newer = VersionNameUtils
								.compareTo(andrversionXML) == -1;
					} catch (Exception e) {
						SystemUtils.sendHandledException(e);
						newer = true; // por defecto, si hay alguna excepcion el
										// msg es q la version es mas nueva
					}
					if (newer) {
						throw new InvalidateXMLException(
								"la PUBS tiene una version mayor");
					}
				}
				// mPubs is created here, and the pub listeners append to it; pub is registered
				// only as a child of pubs, so mPubs already exists when they fire.
				mPubs = new Publications();
				mPubs.setNext(attributes.getValue("next"));
				mPubs.setPrev(attributes.getValue("prev"));
			}

			public void end() {
				// One Publications object per pubs root goes into the result list, holding every
				// pub appended while the root was open.
				listElement.add(mPubs);

			}
		});

		Element currentPub = root.getChild("pub");
		currentPub.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// element holds the Publication being built, and the addonlist, addons and option
				// listeners cast and change it until the next pub start replaces it.
				element = fillPub(attributes);
			}

			@Override
			public void end() {
				mPubs.addPublication((Publication) element);
			}
		});

		Element addonlist = currentPub.getChild("addonlist");
		addonlist.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				((Publication) element).setAddonlist(new ArrayList<Addons>());
			}

			@Override
			public void end() {
			}
		});

		Element addons = addonlist.getChild("addons");
		addons.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {

				// Each addons entry goes into the list its enclosing addonlist start created.
				// Because every addonlist start installs a new list, a second addonlist in one pub
				// drops the earlier entries.
				Addons addons = fillAddons(attributes);
				((Publication) element).getAddonlist().add(addons);

			}

			@Override
			public void end() {
			}
		});

		Element subscriptionsListSax = currentPub.getChild("subscriptions");
		subscriptionsListSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
			}

			@Override
			public void end() {
			}
		});

		Element subscriptionsSax = subscriptionsListSax.getChild("option");
		subscriptionsSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				String value = attributes.getValue("storeproductid");
				((Publication) element).addStoreProductIdList(value);
			}

			@Override
			public void end() {
			}
		});

		
		// las subscipciones se sacan
		Element rootSubscriptionsListSax = root.getChild("subscriptions");
		// Option values from a subscriptions block directly under pubs go to whatever Publication
		// element last held, that is, the most recently started pub.
		rootSubscriptionsListSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
			}

			@Override
			public void end() {
			}
		});

		Element rootSubscriptionsSax = rootSubscriptionsListSax
				.getChild("option");
		rootSubscriptionsSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				String value = attributes.getValue("storeproductid");
				((Publication) element).addStoreProductIdList(value);
			}

			@Override
			public void end() {
			}
		});
		
		// Parsing runs only after every listener above is attached, because the callbacks are
		// looked up while the document is read.
		return super.parse(root);
	}

	private Publication fillPub(Attributes attributes) {
		Publication pub = new Publication();

		pub.setCover(attributes.getValue("cover"));
		pub.setCoverthmb(attributes.getValue("coverthmb"));
		pub.setDate(attributes.getValue("date"));
		pub.setDummies(attributes.getValue("dummies"));

		pub.setIdPub(attributes.getValue("id"));
		pub.setName(attributes.getValue("name"));
		pub.setNum(attributes.getValue("num"));
		pub.setProductid(attributes.getValue("productid"));
		String storeProductId = "";
		String consumId = "";
		// When AppConfig.ignoreMarketShops() is true, storeproductid and consumid are not read,
		// and both are stored as empty strings.
		if (!AppConfig.ignoreMarketShops()) {
			storeProductId = parserStoreProductId(attributes
					.getValue("storeproductid"));
			consumId = attributes.getValue("consumid");
		}
		pub.setStoreproductid(storeProductId);
		pub.setConsumid(consumId);

		return pub;
	}

	private Addons fillAddons(Attributes attributes) {
		Addons addons = new Addons();

		addons.setDummies(attributes.getValue("dummies"));
		addons.setName(attributes.getValue("name"));
		// A missing edc attribute becomes "*".
		addons.setEdc(attributes.getValue("edc") == null ? "*"
				: attributes.getValue("edc"));

		return addons;
	}
	
	private String parserStoreProductId(String value){
		// A value equal to $unavailable$, ignoring case, becomes an empty string, so
		// "$UNAVAILABLE$" yields "". Null and every other value are returned unchanged.
		return (value != null && value.equalsIgnoreCase("$unavailable$"))?"":value;
	}
}
