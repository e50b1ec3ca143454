package com.galdaro.visor.xml.objects;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One edition ("dummy") of a publication or supplement. Paths are relative to the TPU base URL;
 * download points to the edition's Issue.xml.
 */
public class DummyType implements Serializable {

	private static final long serialVersionUID = -6329412705817716230L;

	private String id;
	private String name;
	private String cover;
	private String coverthmb;
	private String download;
	private List<Addons> addonlist = new ArrayList<Addons>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getCoverthmb() {
		return coverthmb;
	}

	public void setCoverthmb(String coverthmb) {
		this.coverthmb = coverthmb;
	}

	/** The cover, or the cover thumbnail when there is no cover. */
	public String getCoverOrCoverThumb() {
		return TextUtils.isEmpty(cover) ? coverthmb : cover;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public List<Addons> getAddonlist() {
		return addonlist;
	}

	public void setAddonlist(List<Addons> addonlist) {
		this.addonlist = addonlist;
	}

	@Override
	public String toString() {
		return "DummyType [id=" + id + ", name=" + name + ", cover=" + cover + ", coverthmb="
				+ coverthmb + ", download=" + download + ", addonlist=" + addonlist + "]";
	}
}
