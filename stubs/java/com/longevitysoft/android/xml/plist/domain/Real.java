// Stand-in for the longevitysoft android-plist-parser (not served): a plist <real>.
package com.longevitysoft.android.xml.plist.domain;

public class Real extends PListObject implements IPListSimpleObject<Float> {

	private final Float value;

	public Real(Float value) {
		super(PListObjectType.REAL);
		this.value = value;
	}

	@Override
	public Float getValue() {
		return value;
	}
}
