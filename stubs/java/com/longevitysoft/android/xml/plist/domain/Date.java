// Stand-in for the longevitysoft android-plist-parser (not served): a plist <date>.
package com.longevitysoft.android.xml.plist.domain;

public class Date extends PListObject implements IPListSimpleObject<java.util.Date> {

	private final java.util.Date value;

	public Date(java.util.Date value) {
		super(PListObjectType.DATE);
		this.value = value;
	}

	@Override
	public java.util.Date getValue() {
		return value;
	}
}
