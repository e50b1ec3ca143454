// Stand-in for the longevitysoft android-plist-parser (not served): a plist <false/>.
package com.longevitysoft.android.xml.plist.domain;

public class False extends PListObject implements IPListSimpleObject<Boolean> {

	public False() {
		super(PListObjectType.FALSE);
	}

	@Override
	public Boolean getValue() {
		return Boolean.FALSE;
	}
}
