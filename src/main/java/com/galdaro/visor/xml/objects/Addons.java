package com.galdaro.visor.xml.objects;

import java.io.Serializable;

/**
 * One "addons" element: the dummies XML of a supplement (relative to the TPU base URL), its name
 * and the edition it belongs to ("*" or null for every edition).
 */
public class Addons implements Serializable {

	private static final long serialVersionUID = 3902148201265874311L;

	private String dummies;
	private String name;
	private String edc;

	public String getDummies() {
		return dummies;
	}

	public void setDummies(String dummies) {
		this.dummies = dummies;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEdc() {
		return edc;
	}

	public void setEdc(String edc) {
		this.edc = edc;
	}

	@Override
	public String toString() {
		return "Addons [dummies=" + dummies + ", name=" + name + ", edc=" + edc + "]";
	}
}
