/*
 * Holds one publication title's catalog data as mutable properties that are filled through setters
 * and read back through getters, plus a few derived values. Cover and thumbnail URLs are built by
 * appending the stored relative names to the base URL in urltpu, so that base must be set before
 * those getters are used. The compact yyyyMMdd last-publication date is turned into a readable
 * form on demand. Instances sort by their order value through compareTo. The list fields are
 * handed out by reference, so a caller that gets a list changes this object's state directly.
 */
package com.galdaro.visor.xml.objects;

import android.text.TextUtils;

import com.galdaro.visor.utils.LogUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PublicationType implements Comparable<PublicationType>, Serializable{
	private static final long serialVersionUID = -6856669654744250868L;
	private String id;
    private String idsys;
    private String lastcover;
    private String lastcoverthmb;
    private String logo;
    private String name;
    private Integer order;
    private String pubs;
    private String category;
    private URL urltpu;
    private String comment;
    private boolean free;
    /**
     * Starts as an empty list rather than null so callers can iterate or add without a check, as
     * do the other list fields; the setters can still replace any of them with null.
     */
    private List<String> editions = new ArrayList<String>();
    private List<String> storeProductIdList = new ArrayList<String>();
    private String lastPubDate;
    private List<String> availableSubscriptions = new ArrayList<String>();
    
    //Addons
    private List<Addons> addons = new ArrayList<Addons>();
    
    public String getIdsys() {
        return idsys;
    }
    public void setIdsys(String idsys) {
        this.idsys = idsys;
    }
    public String getLastcover() {
        return lastcover;
    }
    public void setLastcover(String lastcover) {
        this.lastcover = lastcover;
    }
    public String getLastcoverthmb() {
        return lastcoverthmb;
    }
    
    /**
     * Appends lastcoverthmb directly to urltpu's text and inserts no separator, so the base has to
     * carry its own trailing slash. When urltpu is null it logs and returns the empty string
     * instead of throwing.
     */
    public String getLastcoverthmbURL(){
    	String res = "";
    	if (urltpu == null){
    		LogUtils.wtf("PublicationType", "urltpu es null, esto no debe pasar nunca.");
    	}else{
    		res = urltpu.toString() + lastcoverthmb;
    	}
    	return res;
    }
    
    /**
     * Built the same way as the thumbnail URL but from lastcover: the base URL text, followed
     * immediately by the file name.
     */
    public String getLastcoverURL(){
    	String res = "";
    	if (urltpu == null){
    		LogUtils.wtf("PublicationType", "urltpu es null, esto no debe pasar nunca.");
    	}else{
    		res = urltpu.toString() + lastcover;
    	}
    	return res;
    }
    
    public void setLastcoverthmb(String lastcoverthmb) {
        this.lastcoverthmb = lastcoverthmb;
    }
    public String getLogo() {
        return logo;
    }
    public void setLogo(String logo) {
        this.logo = logo;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Integer getOrder() {
        return order;
    }
    public void setOrder(Integer order) {
        this.order = order;
    }
    public String getPubs() {
        return pubs;
    }
    public void setPubs(String pubs) {
        this.pubs = pubs;
    }
    public URL getUrltpu() {
        return urltpu;
    }
    public void setUrltpu(URL urltpu) {
        this.urltpu = urltpu;
    }
    
    /**
     * If the text can't be parsed, the exception is only printed and the previous urltpu stays in
     * place. Later URL getters then keep using the old base, or return "" if no base was ever set.
     */
    public void setUrltpu(String url){
    	try {
			urltpu = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Only a one-character value is considered, and only "1" marks the title free; null, "0",
     * "true" or "yes" all leave free false.
     */
    public void setFree(String freeValue) {
    	if (freeValue != null && freeValue.length() == 1) {
    		this.free = freeValue.equalsIgnoreCase("1");
    	} else {
    		this.free = false;
    	}
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
	public boolean isFree() {
		return free;
	}
	public List<String> getEditions() {
		return editions;
	}
	public void setEditions(List<String> editions) {
		this.editions = editions;
	}
	public List<String> getStoreProductIdList() {
		return storeProductIdList;
	}
	public void setStoreProductIdList(List<String> storeProductIdList) {
		this.storeProductIdList = storeProductIdList;
	}

	public List<Addons> getAddonslist() {
		return addons;
	}
	public void setAddonslist(List<Addons> addons) {
		this.addons = addons;
	}
	
	public void setLastPubDate(String lastDate) {
		this.lastPubDate = lastDate;
	}
	
	public String getLastPubDate() {
		return lastPubDate;
	}
	
	/**
	 * Returns "" when no date is stored. The raw value is put in res before parsing, so text that
	 * doesn't parse as yyyyMMdd is returned unchanged after the error is logged. A parsed value is
	 * printed as the day without a leading zero, the month name abbreviated in the device locale,
	 * and the four-digit year, so a day of 05 prints as 5.
	 */
	public String getLastPubDateFormatted() {
		String res = "";
		if (TextUtils.isEmpty(lastPubDate) == false) {
			//20120817
			SimpleDateFormat dfFromXml = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			res = getLastPubDate();
			
			try {
				Date date = dfFromXml.parse(getLastPubDate());
				SimpleDateFormat dfToXml = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
				res = dfToXml.format(date);
				
			} catch (ParseException e) {
				LogUtils.wtf("", e);
			}
		}
		return res;
	}
	
	@Override
	public String toString() {
		return "PublicationType [id=" + id + ", idsys=" + idsys
				+ ", lastcover=" + lastcover + ", lastcoverthmb="
				+ lastcoverthmb + ", logo=" + logo + ", name=" + name + ", lastPubDate=" + lastPubDate
				+ ", order=" + order + ", pubs=" + pubs + ", urltpu="
				+ urltpu
				+  ", editions=" + editions
				+ ", storeProductIdList=" + storeProductIdList
				+ ", addons=" + addons
				+ "]";
	}
	@Override
	public int compareTo(PublicationType another) {
		// Sorting needs both order values set; a null order on either side makes this comparison
		// throw NullPointerException.
		return this.order.compareTo(another.getOrder());
	}
	public void setAvailableSubscriptions(List<String> availableSubscriptions) {
		this.availableSubscriptions = availableSubscriptions;
	}
	public List<String> getAvailableSubscriptions() {
		return availableSubscriptions;
	}
	/**
	 * Appends to whatever list is currently held, including one passed in through
	 * setAvailableSubscriptions; if that list was set to null, this throws.
	 */
	public void addAvailableSubscription(String availableSubscription) {
		this.availableSubscriptions.add(availableSubscription);
	}

}
