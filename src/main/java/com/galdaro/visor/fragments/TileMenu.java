/*
 * Plain holder for one side-menu tile: what it does (type, URL, text), how it looks (normal and
 * selected icons, visibility) and who may use it (code lists, hours, no-access message). Only
 * getIcon combines fields; everything else is read back as it was set.
 */
package com.galdaro.visor.fragments;

import java.util.ArrayList;
import java.util.List;

/**
 * Tile of the side menu, built from the config's customButtons or added by ContentMenuTilesFragment.
 */
public class TileMenu {

	/** The config's customButtons "type" integer is an ordinal of this enum: keep the order. */
	public enum TileType {
		/**
		 * New types go at the end; inserting one earlier shifts every later ordinal, so a config
		 * type 3 that meant REFRESH would then name another tile.
		 */
		BOOKSTORE, SETTINGS, LOGIN, REFRESH, ABOUT, TOOLS, WEB_LINK
	}

	private TileType mType;
	private String mUrl;
	private String mDisplayText;
	private String mIconNormal;
	private String mIconOn;
	/**
	 * Starts visible, so a tile from the no-argument constructor shows until setVisible(false) is
	 * called.
	 */
	private boolean mVisible = true;
	/**
	 * Selection state, changed only by on() and off(); getIcon uses it to pick the icon.
	 */
	private boolean mOn;
	private boolean mOpenOnBrowser;
	private String mNoAccessMessage;
	/**
	 * The code lists start empty rather than null, so the add methods and getters work on a fresh
	 * tile.
	 */
	private List<String> mSuscriptionCodes = new ArrayList<String>();
	private List<String> mArsCodes = new ArrayList<String>();
	private List<String> mGooglePlayShopsCodes = new ArrayList<String>();
	private String mHoursAvailable;

	public TileMenu() {
	}

	public TileMenu(TileType type, String url, String displayText, String iconNormal, String iconOn) {
		this(type, url, displayText, iconNormal, iconOn, true);
	}

	public TileMenu(TileType type, String url, String displayText, String iconNormal, String iconOn, boolean visible) {
		mType = type;
		mUrl = url;
		mDisplayText = displayText;
		mIconNormal = iconNormal;
		mIconOn = iconOn;
		mVisible = visible;
	}

	public TileType getType() {
		return mType;
	}

	public void setType(TileType type) {
		mType = type;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getDisplayText() {
		return mDisplayText;
	}

	public void setDisplayText(String displayText) {
		mDisplayText = displayText;
	}

	/** The "on" icon while the tile is selected (when it has one), else the normal icon. */
	public String getIcon() {
		// Example: a selected tile with no mIconOn still gets mIconNormal, and an unselected tile
		// always gets mIconNormal.
		return (mOn && mIconOn != null) ? mIconOn : mIconNormal;
	}

	public void setIconNormal(String iconNormal) {
		mIconNormal = iconNormal;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isOn() {
		return mOn;
	}

	public void on() {
		mOn = true;
	}

	public void off() {
		mOn = false;
	}

	public boolean openOnBrowser() {
		return mOpenOnBrowser;
	}

	public void setOpenOnBrowser(boolean openOnBrowser) {
		mOpenOnBrowser = openOnBrowser;
	}

	public String getNoAccessMessage() {
		return mNoAccessMessage;
	}

	public void setmNoAccessMessage(String noAccessMessage) {
		mNoAccessMessage = noAccessMessage;
	}

	/**
	 * Returns the tile's own list, so anything the caller adds to it is seen by the tile.
	 */
	public List<String> getSuscriptionCodes() {
		return mSuscriptionCodes;
	}

	public void addSuscriptionCode(String code) {
		mSuscriptionCodes.add(code);
	}

	public List<String> getArsCodes() {
		return mArsCodes;
	}

	public void addArsCodes(String code) {
		mArsCodes.add(code);
	}

	public List<String> getGooglePlayShopsCodes() {
		return mGooglePlayShopsCodes;
	}

	public String getHoursAvailable() {
		return mHoursAvailable;
	}

	public void setGooglePlayShopsCodes(List<String> codes, String hoursAvailable) {
		// Keeps the caller's list object instead of copying it, and sets the hours along with it;
		// passing null makes getGooglePlayShopsCodes return null.
		mGooglePlayShopsCodes = codes;
		mHoursAvailable = hoursAvailable;
	}
}
