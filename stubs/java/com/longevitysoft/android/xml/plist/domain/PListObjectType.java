// Stand-in for the longevitysoft android-plist-parser (not served): the type of a plist value.
package com.longevitysoft.android.xml.plist.domain;

public enum PListObjectType {
	ARRAY, DATA, DATE, DICT, REAL, INTEGER, STRING, TRUE, FALSE
}
