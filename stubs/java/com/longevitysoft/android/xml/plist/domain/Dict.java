// Stand-in for the longevitysoft android-plist-parser (not served): a plist <dict>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

	private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

	public Dict() {
		super(PListObjectType.DICT);
	}

	/** The live map, in document order. */
	public Map<java.lang.String, PListObject> getConfigMap() {
		return configMap;
	}

	public PListObject getConfigurationObject(java.lang.String key) {
		return configMap.get(key);
	}

	public String getConfiguration(java.lang.String key) {
		return (String) configMap.get(key);
	}

	public Integer getConfigurationInteger(java.lang.String key) {
		return (Integer) configMap.get(key);
	}

	public Array getConfigurationArray(java.lang.String key) {
		return (Array) configMap.get(key);
	}
}
