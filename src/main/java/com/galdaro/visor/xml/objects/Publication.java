/*
 * Describes one publication: store and product ids, cover images, name, number, a date string,
 * add-ons and a list of editions as DummyType entries, linked to its PublicationType parent.
 * setDate parses the date into a Calendar that getFormattedDate uses, and getFormattedDate falls
 * back to the raw string when there is none. Edition lookups match DummyType entries by name or
 * id. getStoreProductIdList filters the stored product ids, expanding wildcard patterns, against
 * the parent type's available subscriptions.
 */
package com.galdaro.visor.xml.objects;

import android.text.TextUtils;

import com.galdaro.visor.flowmanager.AppConfig;

import java.io.Serializable;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Publication implements Serializable {

	private static final long serialVersionUID = -4826824083876853962L;

	private String productid;

	private String consumid;

	private String storeproductid;

	private String cover;

	private String coverthmb;

	private String date;

	private String dummies;

	private String idPub;

	private String name;

	private String num;

	private List<Addons> addonlist = new ArrayList<Addons>();

	private List<DummyType> dummiesList;

	private PublicationType parent;

	private List<String> storeProductIdList = new ArrayList<String>();

	public Publication() {
		super();
	}

	public String getConsumid() {
		return consumid;
	}

	public void setConsumid(String consumid) {
		this.consumid = consumid;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getCoverthmb() {
		return coverthmb;
	}

	public void setCoverthmb(String coverthmb) {
		this.coverthmb = coverthmb;
	}

	/**
	 * Parsed from date by setDate; null when the string could not be parsed, which makes
	 * getFormattedDate return the raw string.
	 */
	private Calendar calendar;

	public String getDate() {
		return date;
	}

	public String getFormattedDate() {
		String res = "";
		if (calendar == null) {
			res = getDate();
		} else {
			Date d = new Date();
			d.setTime(calendar.getTimeInMillis());
			d.toString();
			try {
				// The pattern comes from AppConfig; if it is rejected, the catch below falls back
				// to the raw date string.
				SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().getDateFormat());
				res = sdf.format(d);
			} catch (Exception e) {
				res = getDate();
			}
		}
		return res;
	}

	public void setDate(String date) {
		this.date = date;
		// Expects digits as yyyyMMdd: characters 0-3 are the year, 4-5 the month and the rest the
		// day. A null, short or non-numeric string throws, and the catch clears calendar. Time of
		// day stays at the moment of parsing, and the lenient Calendar rolls out-of-range days
		// over rather than failing.
		try {
			int year = Integer.parseInt(getDate().substring(0, 4));
			int month = Integer.parseInt(getDate().substring(4, 6));
			int day = Integer.parseInt(getDate().substring(6));
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			// Calendar months are zero based
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DAY_OF_MONTH, day);
			calendar = c;
		} catch (Exception e) {
			calendar = null;
		}
	}

	public String getDummies() {
		return dummies;
	}

	public void setDummies(String dummies) {
		this.dummies = dummies;
	}

	public String getId() {
		return idPub;
	}

	public void setIdPub(String idPub) {
		this.idPub = idPub;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getProductid() {
		return productid;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public String getStoreproductid() {
		return storeproductid;
	}

	public void setStoreproductid(String storeproductid) {
		this.storeproductid = storeproductid;
	}

	public List<Addons> getAddonlist() {
		return addonlist;
	}

	public void setAddonlist(List<Addons> addonlist) {
		this.addonlist = addonlist;
	}

	public PublicationType getParent() {
		return parent;
	}

	public void setParent(PublicationType parent) {
		this.parent = parent;
	}

	public String getIDTPU() {
		return parent != null ? parent.getId() : null;
	}

	public void setDummies(List<DummyType> dummies) {
		dummiesList = dummies;
	}

	/**
	 * Returns the index of the first edition whose non-empty name equals edition, or -1. pos is
	 * bumped before the test, so the first entry is 0. Needs the list set by setDummies(List).
	 */
	public int containsEdition(String edition) {
		int pos = -1;
		for (DummyType dt : getDummiesList()) {
			pos++;
			if (!TextUtils.isEmpty(dt.getName()) && dt.getName().compareTo(edition) == 0) {
				return pos;
			}
		}
		return -1;
	}

	public DummyType getDummyByDefault(String edition) {
		DummyType res = null;
		if (edition != null) {
			// The first edition is the default when no name matches.
			res = dummiesList.get(0);
			for (DummyType dt : dummiesList) {
				// Names compare under the default locale's collation with canonical decomposition,
				// so a precomposed accented letter matches its decomposed form.
				Collator clct = Collator.getInstance(Locale.getDefault());
				clct.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

				if (clct.compare(edition, dt.getName()) == 0) {
					res = dt;
					break;
				}
			}

		} else {
			if (dummiesList != null && dummiesList.size() > 0) {
				res = dummiesList.get(0);
			}
		}
		return res;
	}

	public DummyType getDummyType(String idDummy) {
		DummyType res = null;
		for (DummyType dum : dummiesList) {
			if (dum.getId().equals(idDummy)) {
				res = dum;
				break;
			}
		}
		return res;
	}

	public List<DummyType> getDummiesList() {
		return dummiesList;
	}

	/**
	 * For a list of edcs selected between the SubscriptionsTPU. Would return a
	 * list of edcs inside the subscribed Publication and TPU that are the same
	 * in TPU than in pub.
	 * 
	 * @param edcsInTpu
	 *            Publication TPU list of edcs stored in relation to edition
	 *            configured.
	 * @return List of dummies in pub that are inside TPU
	 */
	public List<DummyType> getDummiesInPub(List<String> edcsInTpu) {
		// Keeps the order of edcsInTpu and repeats entries it repeats. For example, editions named
		// A, B, C with input C, X, A give C, A.
		List<DummyType> edcsInPubAndTpu = new ArrayList<DummyType>();
		for (String edcInTpu : edcsInTpu) {
			int edcInPubPos = containsEdition(edcInTpu);
			if (edcInPubPos != -1) {
				edcsInPubAndTpu.add(getDummiesList().get(edcInPubPos));
			}
		}
		return edcsInPubAndTpu;
	}

	public List<String> getStoreProductIdList(PublicationType pubType) {
		List<String> result = new ArrayList<String>();
		for (String pubSubscription : storeProductIdList) {
			String lastElement = "";
			String firstElement = "";
			// Splits on dots; a last segment of "*" marks a wildcard. For "news.*", every
			// available subscription containing "news" anywhere is added; other ids are added only
			// if listed exactly. Overlapping patterns can add the same subscription twice.
			String[] aux = pubSubscription.split("\\.");
			if (aux.length > 0) {
				firstElement = aux[0];
				lastElement = aux[aux.length - 1];
			}

			if (lastElement.equals("*")) {
				for (String type : pubType.getAvailableSubscriptions()) {
					if (type.contains(firstElement)) {
						result.add(type);
					}
				}
			} else {
				if (pubType.getAvailableSubscriptions().contains(pubSubscription)) {
					result.add(pubSubscription);
				}
			}
		}
		return result;
	}

	public void setStoreProductIdList(List<String> storeProductIdList) {
		this.storeProductIdList = storeProductIdList;
	}

	public void addStoreProductIdList(String value) {
		// Skips values already present; setStoreProductIdList replaces the list without this
		// check.
		if (!storeProductIdList.contains(value)) {
			storeProductIdList.add(value);
		}
	}

	@Override
	public String toString() {
		StringBuffer msg = new StringBuffer("Publication [");
		msg.append("productid=" + productid);

		msg.append(", consumid=" + consumid);
		msg.append(", storeproductid=" + storeproductid);
		msg.append(", cover=" + cover);
		msg.append(", coverthmb=" + coverthmb);
		msg.append(", date=" + date);
		msg.append(", dummies=" + dummies);
		msg.append(", idPub=" + idPub);
		msg.append(", name=" + name);
		msg.append(", num=" + num);

		// Only the add-on count is printed, not the entries.
		msg.append(", addonlist=" + "{"
				+ (addonlist != null ? addonlist.size() : "null") + "}");

		msg.append("]");
		return msg.toString();
	}

	public DummyType getDummyById(String idDummy) {
		for (DummyType dum : dummiesList) {
			if (dum.getId().equals(idDummy)) {
				return dum;
			}
		}
		return null;
	}

	public Addons getAddonById(String idDummy) {
		for (Addons add : addonlist) {
			// Matches on the add-on's dummies value, returning the first add-on whose value equals
			// idDummy, or null.
			if (add.getDummies().equals(idDummy)) {
				return add;
			}
		}
		return null;
	}
}
