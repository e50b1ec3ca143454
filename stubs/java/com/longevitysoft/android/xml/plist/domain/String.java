// Stand-in for the longevitysoft android-plist-parser (not served): a plist <string>.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject implements IPListSimpleObject<java.lang.String> {

	private java.lang.String value;

	public String(java.lang.String value) {
		super(PListObjectType.STRING);
		this.value = value;
	}

	@Override
	public java.lang.String getValue() {
		return value;
	}

	public void setValue(java.lang.String value) {
		this.value = value;
	}
}
