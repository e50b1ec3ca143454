package com.galdaro.visor.xml.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups page items as they are added: those that create a view, those that don't, and by type.
 */
public class PageItemCompacter implements Serializable {

	private static final long serialVersionUID = -1862733105128446215L;

	private List<PageItem> mAll = new ArrayList<PageItem>();
	private List<PageItem> mWithView = new ArrayList<PageItem>();
	private List<PageItem> mWithoutView = new ArrayList<PageItem>();

	public void addPageItem(PageItem item) {
		mAll.add(item);
		if (item.hasView()) {
			mWithView.add(item);
		} else {
			mWithoutView.add(item);
		}
	}

	public List<PageItem> getPageItemsWithView() {
		return mWithView;
	}

	public List<PageItem> getPageItemsWithoutView() {
		return mWithoutView;
	}

	/** The added items that are instances of classType, in the order they were added. */
	public List<PageItem> getPageItemForType(Class<? extends PageItem> classType) {
		List<PageItem> result = new ArrayList<PageItem>();
		for (PageItem item : mAll) {
			if (classType.isInstance(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
