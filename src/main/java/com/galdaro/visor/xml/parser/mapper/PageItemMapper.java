package com.galdaro.visor.xml.parser.mapper;

import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.PageItem;

import org.xml.sax.Attributes;

/**
 * Base of the mappers of page items, with the conversions their attributes share.
 */
public abstract class PageItemMapper<T, S> implements Mapper<T, S> {

	/**
	 * Parses a comma separated list of article ids, e.g. "3, 7" gives {3, 7}. A null or empty
	 * list gives null.
	 */
	protected int[] parseArticlesId(String ids) throws NumberFormatException {
		if (ids == null || ids.trim().length() == 0) {
			return null;
		}
		String[] values = ids.split(",");
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Integer.parseInt(values[i].trim());
		}
		return result;
	}

	/** "1" or "true" give true, any other value false, and a missing one null. */
	protected Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	/** Sets the x, y, w, h region of the item. Any missing or bad value gives 0,0,0,0. */
	protected void mapRegion(PageItem item, Attributes attr) {
		try {
			item.setRegion(Integer.valueOf(attr.getValue("x")), Integer.valueOf(attr.getValue("y")),
					Integer.valueOf(attr.getValue("w")), Integer.valueOf(attr.getValue("h")));
		} catch (NumberFormatException exception) {
			LogUtils.wtf(getClass().getSimpleName(), "Region not valid.", exception);
			item.setRegion(0, 0, 0, 0);
		}
	}

	/** Sets the idart list of the item. A bad list is logged and leaves the ids unset. */
	protected void mapArticlesId(PageItem item, Attributes attr) {
		try {
			item.setArticlesId(parseArticlesId(attr.getValue("idart")));
		} catch (NumberFormatException exception) {
			LogUtils.wtf(getClass().getSimpleName(), "idart not valid: " + attr.getValue("idart"), exception);
		}
	}
}
