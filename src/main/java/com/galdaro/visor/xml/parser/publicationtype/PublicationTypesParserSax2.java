/*
 * Reads a publication-types XML feed into a sorted list of PublicationType objects using Android
 * SAX element callbacks. parse attaches listeners under the tpus root, whose start only checks
 * andrversion, and then runs the base class's parse. Each tpu start builds a PublicationType into
 * the shared element field. Its edc, addons and option children add to it, and each tpu end
 * appends it to listElement. The list is sorted by PublicationType's natural order before it is
 * returned.
 */
package com.galdaro.visor.xml.parser.publicationtype;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.text.TextUtils;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.utils.VersionNameUtils;
import com.galdaro.visor.xml.objects.Addons;
import com.galdaro.visor.xml.objects.PublicationType;
import com.galdaro.visor.xml.parser.IGenericParserSax2;
import com.galdaro.visor.xml.parser.InvalidateXMLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PublicationTypesParserSax2 extends
		IGenericParserSax2.GenericParserSax2<PublicationType> {

	public PublicationTypesParserSax2(String pathXML) {
		super(pathXML);
	}

	public PublicationTypesParserSax2(InputStream xmlStream) {
		super(xmlStream);
	}

	public List<PublicationType> parse() throws IOException, SAXException,
			InvalidateXMLException {
		RootElement root = new RootElement("tpus");
		root.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// This is the same version gate as the publications parser: a missing, empty or
				// "0" value skips it, and a compareTo result of -1, or any exception from it,
				// stops parsing with InvalidateXMLException.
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
								"la TPUS tiene una version mayor");
					}
				}
			}

			@Override
			public void end() {
			}
		});

		Element tpuItem = root.getChild("tpu");
		tpuItem.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				element = fillTpu(attributes);
			}

			@Override
			public void end() {
				// There is no wrapper object here, so each finished tpu goes straight into the
				// result list.
				listElement.add((PublicationType) element);
			}
		});

		Element edcListSax = tpuItem.getChild("edclist");
		edcListSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
			}

			@Override
			public void end() {
			}
		});

		Element edcSax = edcListSax.getChild("edc");
		edcSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Each edc name is appended to the editions list the current PublicationType
				// returns; edclist itself needs no handling.
				String value = attributes.getValue("name");
				((PublicationType) element).getEditions().add(value);
			}

			@Override
			public void end() {
			}
		});

		// An addonlist start installs a new list, so addons from an earlier addonlist in the same
		// tpu are discarded.
		Element addonlist = tpuItem.getChild("addonlist");
		addonlist.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				((PublicationType) element)
						.setAddonslist(new ArrayList<Addons>());
			}

			@Override
			public void end() {
			}
		});

		Element addons = addonlist.getChild("addons");
		addons.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {

				Addons addons = fillAddons(attributes);
				((PublicationType) element).getAddonslist().add(addons);

			}

			@Override
			public void end() {
			}
		});

		Element subscriptionsListSax = tpuItem
				.getChild("availsubscriptions");
		subscriptionsListSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Both lists are created only while the store product id list is still null. A
				// second availsubscriptions block in one tpu therefore appends to the existing
				// lists instead of resetting them.
				if (((PublicationType) element).getStoreProductIdList() == null) {
					((PublicationType) element)
							.setStoreProductIdList(new ArrayList<String>());
					((PublicationType) element)
							.setAvailableSubscriptions(new ArrayList<String>());
				}
			}

			@Override
			public void end() {
			}
		});

		Element subscriptionsSax = subscriptionsListSax.getChild("option");
		subscriptionsSax.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Each option's storeproductid is added to both lists; it is null when the
				// attribute is missing.
				String value = attributes.getValue("storeproductid");
				((PublicationType) element).getStoreProductIdList()
						.add(value);
				((PublicationType) element).addAvailableSubscription(value);

			}

			@Override
			public void end() {
			}
		});

		List<PublicationType> tpus = super.parse(root);
		// Sorting is skipped when the base parse returns null; otherwise the list is sorted in
		// place with PublicationType's compareTo.
		if (tpus != null) {
			Collections.sort(tpus);
		}

		return tpus;
	}

	private PublicationType fillTpu(Attributes attributes) {
		PublicationType tpu = new PublicationType();

		String idsys = attributes.getValue("idsys");
		if (idsys!=null){
			idsys = idsys.replace("_", "");
		}
		String namesys = attributes.getValue("namesys");
		if (namesys!=null){
			namesys = namesys.replace("_", "");
		}
		// Underscores are stripped from idsys and namesys before the two are joined, and a missing
		// part counts as empty. For example, idsys "a_b" and namesys "c_d" give "abcd", and
		// neither present gives "".
		tpu.setIdsys((idsys==null?"":idsys) + (namesys==null?"":namesys));
		tpu.setId(attributes.getValue("id"));
		tpu.setLastcover(attributes.getValue("lastcover"));
		tpu.setLastcoverthmb(attributes.getValue("lastcoverthmb"));
		tpu.setLogo(attributes.getValue("logo"));
		tpu.setName(attributes.getValue("name"));
		// order is converted with LangUtils' default-value helper, with 0 passed as the default.
		tpu.setOrder(LangUtils.Integer.valueOfWithDefaultValue(
				attributes.getValue("order"), 0));
		tpu.setPubs(attributes.getValue("pubs"));
		tpu.setUrltpu(attributes.getValue("urltpu"));
		tpu.setLastPubDate(attributes.getValue("lastPubDate"));
		tpu.setFree(attributes.getValue("free"));
		tpu.setComment(attributes.getValue("comment"));

		tpu.setCategory(attributes.getValue("category"));

		return tpu;
	}

	private Addons fillAddons(Attributes attributes) {
		Addons addons = new Addons();

		addons.setDummies(attributes.getValue("dummies"));
		addons.setName(attributes.getValue("name"));
		// edc is stored as read, so a missing attribute leaves it null rather than the "*" the
		// publications parser uses.
		addons.setEdc(attributes.getValue("edc"));

		return addons;
	}

}
