// Stand-in for the longevitysoft android-plist-parser (not served): a plist <array>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {

	private final List<PListObject> items = new ArrayList<PListObject>();

	public Array() {
		super(PListObjectType.ARRAY);
	}

	public int size() {
		return items.size();
	}

	public PListObject get(int index) {
		return items.get(index);
	}

	public boolean add(PListObject item) {
		return items.add(item);
	}

	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public Iterator<PListObject> iterator() {
		return items.iterator();
	}
}
