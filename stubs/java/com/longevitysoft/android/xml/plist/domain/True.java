// Stand-in for the longevitysoft android-plist-parser (not served): a plist <true/>.
package com.longevitysoft.android.xml.plist.domain;

public class True extends PListObject implements IPListSimpleObject<Boolean> {

	public True() {
		super(PListObjectType.TRUE);
	}

	@Override
	public Boolean getValue() {
		return Boolean.TRUE;
	}
}
