// Stand-in for the longevitysoft android-plist-parser (not served): a plist <integer>.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject implements IPListSimpleObject<java.lang.Integer> {

	private final java.lang.Integer value;

	public Integer(java.lang.Integer value) {
		super(PListObjectType.INTEGER);
		this.value = value;
	}

	@Override
	public java.lang.Integer getValue() {
		return value;
	}
}
