// Stand-in for the longevitysoft android-plist-parser (not served): a parsed property list.
package com.longevitysoft.android.xml.plist.domain;

public class PList {

	private PListObject rootElement;

	public PListObject getRootElement() {
		return rootElement;
	}

	public void setRootElement(PListObject rootElement) {
		this.rootElement = rootElement;
	}
}
