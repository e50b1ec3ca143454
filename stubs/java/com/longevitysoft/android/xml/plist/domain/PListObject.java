// Stand-in for the longevitysoft android-plist-parser (not served): base of every plist value.
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {

	private final PListObjectType type;

	protected PListObject(PListObjectType type) {
		this.type = type;
	}

	public PListObjectType getType() {
		return type;
	}
}
