// Stand-in for the longevitysoft android-plist-parser (not served): a plist <data> (decoded bytes).
package com.longevitysoft.android.xml.plist.domain;

public class Data extends PListObject implements IPListSimpleObject<byte[]> {

	private final byte[] value;

	public Data(byte[] value) {
		super(PListObjectType.DATA);
		this.value = value;
	}

	@Override
	public byte[] getValue() {
		return value;
	}
}
