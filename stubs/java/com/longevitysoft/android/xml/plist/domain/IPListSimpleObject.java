// Stand-in for the longevitysoft android-plist-parser (not served): a plist value holding one Java value.
package com.longevitysoft.android.xml.plist.domain;

public interface IPListSimpleObject<E> {
	E getValue();
}
