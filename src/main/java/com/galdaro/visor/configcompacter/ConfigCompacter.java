package com.galdaro.visor.configcompacter;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.False;
import com.longevitysoft.android.xml.plist.domain.IPListSimpleObject;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.True;
import com.galdaro.visor.resourcesmanager.ResourceResolver.Level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Compacts several files of resource configuration. The order of resolution is: 1- Issue, 2- Publication Type, 3- Global, 4- App
 */
public class ConfigCompacter {
	
	/**
	 * Specific type to use in getOptionsByLevel method in order to cast full and well the result to our needs 
	 */
	public enum Type {
		/**
		 * INTEGER yields 0 when the key is missing. Any type without its own case, such as
		 * BOOLEAN, is read as a Boolean and may be null.
		 */
		STRING, BOOLEAN,ARRAY_STRING, HASHMAP_STRING, ARRAY_HASHMAP_STRING, INTEGER;
	}
	
	/** Final Dict for IPVConfig of App */
	private Dict mConfigInApp;
	
	/** Final Dict for IPVConfig of Global Package */
	private Dict mConfigInGlobalpayload;
	
	/** Final Dict for IPVConfig of TPU Package */
	private Dict mConfigInTpupayload;
	
	/** Final Dict for IPVConfig of Issue Package */
	private Dict mConfigInIssuepayload;

	
	/**
	 * Sets the config plist file in App; a null value keeps the current one
	 */
	public void setConfigInApp(PList configInApp) {
		// Unlike the payload setters, a null argument keeps the current App dict instead of
		// clearing it.
		if (configInApp!=null) {
			mConfigInApp = (Dict)configInApp.getRootElement();
		}
	}
	
	
	/**
	 * Sets the config plist file in Global
	 */
	public void setConfigInGlobalpayload(PList configInGlobalpayload) {
		if (configInGlobalpayload!=null) {
			mConfigInGlobalpayload = (Dict)configInGlobalpayload.getRootElement();
		}
		else {
			mConfigInGlobalpayload = null;
		}
	}
	
	
	/**
	 * Sets the config plist file in TPU
	 */
	public void setConfigInTpupayload(PList configInTpupayload) {
		if (configInTpupayload!=null) {
			mConfigInTpupayload = (Dict)configInTpupayload.getRootElement();
		}
		else {
			mConfigInTpupayload = null;
		}
	}
	
	
	/**
	 * Sets the config plist file in Issue
	 */
	public void setConfigInIssuepayload(PList configInIssuepayload) {
		if (configInIssuepayload!=null) {
			mConfigInIssuepayload = (Dict)configInIssuepayload.getRootElement();
		}
		else {
			mConfigInIssuepayload = null;
		}
	}
	
	
	
	/**
	 * Returns the appropriate Dict for $Level parameter
	 */
	private Dict getDictForLevel(Level level) {
		// Any level without its own case, including APPLICATION_RESOURCE, maps to the App dict.
		Dict aux;
		switch (level) {
		case ISSUE:
			aux = mConfigInIssuepayload;
			break;

		case PUBLICATION_TYPE:
			aux = mConfigInTpupayload;
			break;
			
		case GLOBAL_PAYLOAD:
			aux = mConfigInGlobalpayload;
			break;
			
		default:
			aux = mConfigInApp;
				break;
		}
		return aux;
	}
	
	
	/**
	 * Sets the string value of a key inside the given dict of the level's config
	 */
	public void setConfigInArrayForLevel(String arrayKey, String key, String value, Level level) {
		
		// The level's dict must be set, and when arrayKey exists, key must already hold a plist
		// String. The value is changed in place inside that level's config.
		Dict aux = getDictForLevel(level);
		Dict auxDict = (Dict)aux.getConfigMap().get(arrayKey);
		if (auxDict!=null) {
			com.longevitysoft.android.xml.plist.domain.String auxResp = auxDict.getConfiguration(key);
			auxResp.setValue(value);
		}
	}
	
	
	/**
	 * Gets the font file name with the format
	 */
	public Dict getFontByLevel(String keyFont, Level level) {
		return getDictValueByLevel("font", keyFont, level);
	}
	
	
	/**
	 * Gets the adserver node
	 */
	public Dict getAdServerByLevel(Level level) {
		return getDictValueByLevel("options", "advserver", level);
	}
	
	
	/**
	 * Gets the URL for a given key
	 */
	public String getUrlByLevel(String keyUrl, Level level) {
		return getStringValueByLevel("URL", keyUrl, level);
	}
	
	
	/**
	 * Gets the Options needed for a given key with type requested
	 * @param keyOption The key to look for
	 * @param level The level of constraint 
	 * @param typeSearched Type of value searched in order to be Cast correctly
	 * @return null If not found
	 */
	public Object getOptionsByLevel(String keyOption, Level level, Type typeSearched) {
		Object aux = null;
		switch (typeSearched) {
		case STRING: {
			aux = getStringValueByLevel("options", keyOption, level);
			break;
		}
		case ARRAY_STRING:	{
			Object[] aux2 = getArrayValueByLevel("options", keyOption, level);
			if (aux2!=null) {
				String[] auxBack = new String[aux2.length];
				int len = auxBack.length;
				for (int i=0; i<len; i++) {
					// Every element must be a plist String, or the cast throws ClassCastException.
					auxBack[i] = ((com.longevitysoft.android.xml.plist.domain.String)aux2[i]).getValue();
				}
				aux = auxBack;
			}
			else {
				aux = null;
			}
			break;
		}
		case HASHMAP_STRING:{
			Dict aux2 = getDictValueByLevel("options", keyOption, level);
			if (aux2!=null) {
				HashMap<String, String> auxBack = new HashMap<String, String>();
				if (aux2.getConfigMap()!=null) {
					for (String key: aux2.getConfigMap().keySet()) {
						com.longevitysoft.android.xml.plist.domain.String valueaux = aux2.getConfiguration(key);
						// Entries whose value is missing are skipped rather than stored as null.
						if (valueaux!=null) {
							auxBack.put(key, valueaux.getValue());
						}
					}
				}
				aux = auxBack;
			}
			else {
				aux = null;
			}
			break;
		}
		case ARRAY_HASHMAP_STRING: {
			Object[] aux2 = getArrayValueByLevel("options", keyOption, level);
			if (aux2!=null) {
				HashMap<String, String>[] auxBack = new HashMap[aux2.length];
				int len = auxBack.length;
				for (int i=0; i<len; i++) {
					HashMap<String, String> aux3 = new HashMap<String, String>();
					// Each element must be a Dict whose entries are all plist Strings.
					Dict aux4 = (Dict)aux2[i];
					for (String key:aux4.getConfigMap().keySet()) {
						com.longevitysoft.android.xml.plist.domain.String aux5 = aux4.getConfiguration(key);
						aux3.put(key, aux5.getValue());
					}
					auxBack[i] = aux3;
				}
				aux = auxBack;
			}
			else {
				aux = null;
			}
			break;
		}
		
		case INTEGER: {
			// Missing or non-integer values are returned as 0 rather than null.
			aux = getIntegerWithDefault("options", keyOption, level, 0);
			break;
		}
			
			
		default:
			aux = getBooleanValueByLevel("options", keyOption, level);
			break;
		}
		return aux;
	}
	
	
	/**
	 * Gets the Background Image required
	 */
	public String getBackgroundByLevel(String keyBackground, Level level) {
		return getStringValueByLevel("Backgrounds", keyBackground, level);
	}
	
	
	/**
	 * Clears all Dict from lower level than App
	 */
	public void clearAllConfigDownloaded() {
		// The App dict is kept, so later lookups at any level still fall back to it.
		mConfigInGlobalpayload = null;
		mConfigInIssuepayload = null;
		mConfigInTpupayload = null;
	}
	
	
	/**
	 * Gets the custom buttons array, starting at the given level and falling back to the next ones
	 * @return null if not found
	 */
	public Array getCustomButtonsByLevel(Level level) {
		Array aux = null;
		
		// Every case below deliberately lacks a break, so lookup starts at the requested level and
		// falls through to each lower level in turn (Issue, then TPU, then Global), returning the
		// first array found. App is consulted last, and it is also the only source consulted for
		// any other level.
		switch (level) {
		case ISSUE:{
			if (mConfigInIssuepayload!=null) {
				aux = (Array) mConfigInIssuepayload.getConfigMap().get("customButtons");
				if (aux!=null) {
					return aux;
				}
			}
		}
			
		case PUBLICATION_TYPE: {
			if (mConfigInTpupayload!=null) {
				aux = (Array) mConfigInTpupayload.getConfigMap().get("customButtons");
				if (aux!=null) {
					return aux;
				}
			}
		}
		case GLOBAL_PAYLOAD:{
			if (mConfigInGlobalpayload!=null) {
				aux = (Array) mConfigInGlobalpayload.getConfigMap().get("customButtons");
				if (aux!=null) {
					return aux;
				}
			}
		}
		
		default:
			break;
		}
		
		if (mConfigInApp!=null) {
			aux = (Array) mConfigInApp.getConfigMap().get("customButtons");
		}
		
		return aux;
	}
	
	/**
	 * Merge two arrays getting the values of second array and adding to first
	 */
	@SuppressWarnings("unused")
	private void mergeArrays(Array arrayDst, Array arrayOrg) {
		// Entries are appended to arrayDst in place. A null source leaves it unchanged.
		if (arrayOrg!=null) {
			for (PListObject aux:arrayOrg) {
				arrayDst.add(aux);
			}
		}
	}
	
	
	/*
	 * Internal methods to get the required parameter with level constraint 
	 * *********************************************************************************************************
	 */
	
	/**
	 * Gets the Boolean Value for a given key and subkey on the highest possible level
	 * @return null if not found
	 */
	@SuppressWarnings("unchecked")
	private Boolean getBooleanValueByLevel(String key, String subKey, Level level) {
		Object aux;
		Dict auxDict;
		IPListSimpleObject<Boolean> value = null;
		
		// The cases fall through on purpose to give the Issue, TPU, Global, App fallback chain.
		// Unlike the String and Dict variants, a level other than the four listed here returns
		// null without consulting App.
		switch (level) {
		case ISSUE: {
			if (mConfigInIssuepayload !=null) {
				aux = mConfigInIssuepayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<Boolean>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case PUBLICATION_TYPE:{
			if (mConfigInTpupayload !=null) {
				aux = mConfigInTpupayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<Boolean>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case GLOBAL_PAYLOAD:{
			if (mConfigInGlobalpayload !=null) {
				aux = mConfigInGlobalpayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<Boolean>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case APPLICATION_RESOURCE:
			break;
		default: 
			return null;
		}
		
		if (mConfigInApp!=null) {
			aux = mConfigInApp.getConfigMap().get(key);
			if (aux!=null) {
				auxDict = (Dict)aux;
				value = (IPListSimpleObject<Boolean>) auxDict.getConfigMap().get(subKey);
			}
		}
		
		return value==null?null:value.getValue();
	}

	/**
	 * Same fallback chain as getBooleanValueByLevel, but every level, including unlisted ones,
	 * ends with the App lookup. Returns null when no level has the entry.
	 */
	@SuppressWarnings("unchecked")
	private String getStringValueByLevel(String key, String subKey, Level level) {
		Object aux;
		Dict auxDict;
		IPListSimpleObject<String> value = null;
		
		switch (level) {
		case ISSUE: {
			if (mConfigInIssuepayload !=null) {
				aux = mConfigInIssuepayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<String>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case PUBLICATION_TYPE:{
			if (mConfigInTpupayload !=null) {
				aux = mConfigInTpupayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<String>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case GLOBAL_PAYLOAD:{
			if (mConfigInGlobalpayload !=null) {
				aux = mConfigInGlobalpayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (IPListSimpleObject<String>) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value.getValue();
					}
				}
			}
		}
		case APPLICATION_RESOURCE:
		default: 
			break;	
		}
		
		if (mConfigInApp!=null) {
			aux = mConfigInApp.getConfigMap().get(key);
			if (aux!=null) {
				auxDict = (Dict)aux;
				value = (IPListSimpleObject<String>) auxDict.getConfigMap().get(subKey);
			}
		}
		
		return value==null?null:value.getValue();
	}

	/**
	 * Same fallback chain, returning the nested Dict itself. The cast throws ClassCastException if
	 * the entry exists but is not a Dict.
	 */
	private Dict getDictValueByLevel(String key, String subKey, Level level) {
		Object aux;
		Dict auxDict;
		Dict value = null;
		
		switch (level) {
		case ISSUE: {
			if (mConfigInIssuepayload !=null) {
				aux = mConfigInIssuepayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (Dict) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value;
					}
				}
			}
		}
		case PUBLICATION_TYPE:{
			if (mConfigInTpupayload !=null) {
				aux = mConfigInTpupayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (Dict) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value;
					}
				}
			}
		}
		case GLOBAL_PAYLOAD:{
			if (mConfigInGlobalpayload !=null) {
				aux = mConfigInGlobalpayload.getConfigMap().get(key);
				if (aux!=null) {
					auxDict = (Dict)aux;
					value = (Dict) auxDict.getConfigMap().get(subKey);
					if (value!=null) {
						return value;
					}
				}
			}
		}
		case APPLICATION_RESOURCE:
		default: 
			break;	
		}
		
		if (mConfigInApp!=null) {
			aux = mConfigInApp.getConfigMap().get(key);
			if (aux!=null) {
				auxDict = (Dict)aux;
				value = (Dict) auxDict.getConfigMap().get(subKey);
			}
		}
		
		return value;
	}
	
	private Object[] getArrayValueByLevel(String key, String subKey, Level level) {
		// The found entry must be an Array, or the cast throws ClassCastException. Returns null
		// when no level has it.
		Array aux = (Array) getObjectByLevel(key, subKey, level);
		
		return (aux==null)?null:aux.toArray();
	}
	
	/*
	 * Other Methods 
	 * *****************************************************************************************
	 */
	
	/**
	 * Get a Dict following the level constraint specified
	 * @return null if not found or not a Dict
	 */
	public Dict getDict(String dictKey, String valueKey, Level level) {
		Dict result=null;
		
		Object obj = getObjectByLevel(dictKey, valueKey, level);
		// A value of another type found at a higher level yields null here. It does not resume the
		// search at lower levels.
		if (obj instanceof Dict) {
			result = (Dict) obj;
		}
		
		return result;
	}
	
	/**
	 * Returns null when nothing is found or the entry found first is not an Array.
	 */
	public Array getArray(String dictKey, String valueKey, Level level) {
		Array result = null;
		
		Object obj = getObjectByLevel(dictKey, valueKey, level);
		if (obj instanceof Array) {
			result = (Array) obj;
		}
		
		return result;
	}
	
	/**
	 * Get an string value in the lowest level possible
	 * @return Null is not founded or exists a casting failure
	 */
	public String getString(String dictKey, String valueKey, Level level) {
		// A non-string entry at a higher level gives null rather than a lower level's string.
		String result = null;
		
		Object obj = getObjectByLevel(dictKey, valueKey, level);
		if (obj instanceof com.longevitysoft.android.xml.plist.domain.String) {
			result = ((com.longevitysoft.android.xml.plist.domain.String) obj).getValue();
		}
		
		return result;
	}
	
	
	/**
	 * Get a boolean value in a 0/1 way 
	 * @param defaultValue value to return if not found
	 * @return defaultValue in case not found or casting fails
	 */
	public boolean getBooleanWithDefault(String dictKey, String valueKey, Level level, boolean defaultValue) {
		boolean result = defaultValue;
		// getBoolean signals a missing key by throwing NullPointerException, so catching it is
		// what produces defaultValue.
		try {
			result = getBoolean(dictKey, valueKey, level).booleanValue();
		} catch (ClassCastException e) {
		} catch (NullPointerException e2) {
		}
		
		return result;
	}
	
	/**
	 * Get a boolean value in the lowest level possible
	 * @throws NullPointerException in case not found
	 * @throws ClassCastException in case the value is not a boolean
	 */
	public Boolean getBoolean(String dictKey, String valueKey, Level level) {
		Boolean result = null;
		// The search itself is lenient, so absence and a wrong type are reported here as
		// exceptions for callers to tell apart.
		Object obj = getObjectByLevel(dictKey, valueKey, level);
		if (obj==null) {
			throw new NullPointerException("Can't find "+ valueKey +" on IPVConfig.plist");
		}
		else if ((!(obj instanceof True)) && (!(obj instanceof False))) {
			throw new ClassCastException("Can't cast property "+ valueKey +"("+obj.getClass().getSimpleName()+") to Boolean");
		}
		else if (obj instanceof True) {
			result = ((True)obj).getValue();
		}
		else if (obj instanceof False) {
			result = ((False)obj).getValue();
		}
		
		return result;
	}
	
	/**
	 * Get an integer value in the lowest level possible
	 * @return defaultValue in case not found or casting fails
	 */
	public int getIntegerWithDefault(String dictKey, String valueKey, Level level, int defaultValue) {
		int result = defaultValue;
		
		try {
			result = getInteger(dictKey, valueKey, level);
		} catch (ClassCastException e) {
		} catch (NullPointerException e2) {
		}
		
		return result;
	}
	
	/**
	 * Get an integer value in the lowest level possible
	 */
	public int getInteger(String dictKey, String valueKey, Level level) {
		// Accepts plist integers and whole reals. Throws NullPointerException when not found and
		// ClassCastException otherwise.
		Integer result;
		Object obj = getObjectByLevel(dictKey, valueKey, level);
		if (obj instanceof com.longevitysoft.android.xml.plist.domain.Integer) {
			result = ((com.longevitysoft.android.xml.plist.domain.Integer)obj).getValue();
		}
		else if (obj instanceof Real) {
			float resultFloat = ((Real)obj).getValue().floatValue();
			// Only whole reals are accepted. For example, 3.0 becomes 3, while 3.5 throws
			// ClassCastException. The value is narrowed to float before the comparison.
			if (((int)resultFloat)==resultFloat) {
				result = (int) resultFloat;
			}
			else {
				throw new ClassCastException("Can't cast real number "+obj.getClass().getSimpleName()+" to Integer");
			}
		}
		else if (obj==null) {
			throw new NullPointerException("Can't find "+ valueKey +" on IPVConfig.plist");
		}
		else {
			throw new ClassCastException("Can't cast "+obj.getClass().getSimpleName()+" to Integer");
		}
		
		return result;
	}
	
	/**
	 * Get an Object value in the lowest level possible
	 * @return null if not found
	 */
	private Object getObjectByLevel(String dictKey, String valueKey, Level level) {
		Object aux;
		Object value = null;		
		
		
		// The cases fall through on purpose, so a level that lacks dictKey, or whose dict lacks
		// valueKey, defers to the next lower level. A null valueKey returns the top-level node
		// itself instead of an entry inside it.
		switch (level) {
		case ISSUE: {
			if (mConfigInIssuepayload !=null) {
				aux = mConfigInIssuepayload.getConfigMap().get(dictKey);
				if (aux!=null) {
					if (valueKey!=null) {
						value =  ((Dict)aux).getConfigMap().get(valueKey);
						if (value!=null) {
							return value;
						}
					}
					else {
						value = aux;
						return value;
					}
				}
			}
		}
		case PUBLICATION_TYPE:{
			if (mConfigInTpupayload !=null) {
				aux = mConfigInTpupayload.getConfigMap().get(dictKey);
				if (aux!=null) {
					if (valueKey!=null) {
						value =  ((Dict)aux).getConfigMap().get(valueKey);
						if (value!=null) {
							return value;
						}
					}
					else {
						value = aux;
						return value;
					}
				}
			}
		}
		case GLOBAL_PAYLOAD:{
			if (mConfigInGlobalpayload !=null) {
				aux = mConfigInGlobalpayload.getConfigMap().get(dictKey);
				if (aux!=null) {
					if (valueKey!=null) {
						value =  ((Dict)aux).getConfigMap().get(valueKey);
						if (value!=null) {
							return value;
						}
					}
					else {
						value = aux;
						return value;
					}
				}
			}
		}
		case APPLICATION_RESOURCE:
		default: 
			break;	
		}
		
		if (mConfigInApp!=null) {
			aux = mConfigInApp.getConfigMap().get(dictKey);
			if (aux!=null) {
				if (valueKey!=null) {
					value =  ((Dict)aux).getConfigMap().get(valueKey);
				}
				else {
					value = aux;
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Only the App config is read. When it has no "events" dict, an empty map is returned.
	 */
	public Map<String,PListObject> getEvents(){
		Map<String,PListObject> map = new HashMap<String,PListObject>();
		
		Dict eventsDict = (Dict) getDictForLevel(Level.APPLICATION_RESOURCE).getConfigMap().get("events");
		
		if (eventsDict != null) {
			map = eventsDict.getConfigMap();
		}
		
		return map;
	}
	
	public Set<String> getSendEvents(){
		Set<String> list = new HashSet<String>();
		
		// Only the App config is read, and it must contain an "events" dict, or the next line
		// throws NullPointerException.
		Dict eventsDict = (Dict) getDictForLevel(Level.APPLICATION_RESOURCE).getConfigMap().get("events");
		Dict sendEventListDict = (Dict) eventsDict.getConfigMap().get("sendEventList");
		if(sendEventListDict != null){
			Map<String, PListObject> map = sendEventListDict.getConfigMap();
			PListObject valueObj;
			True value;
			for(String key : map.keySet()){
				valueObj = map.get(key);
				// Entries set to false are skipped
				if(valueObj instanceof True){
					value = (True) valueObj;
					if(value.getValue()){
						// Lowercasing with a fixed locale keeps the keys the same on every device
						// locale.
						list.add(key.toLowerCase(Locale.UK));
					}
				}
			}
		}
		
		return list;
	}
	 
}
