package com.galdaro.visor.xml.objects;

/**
 * A section of the issue: its name and the index of its first page (or item). Sections are equal
 * when their names are.
 */
public class Section {

	private int index;
	private String sectionName;

	public Section(int index, String sectionName) {
		this.index = index;
		this.sectionName = sectionName;
	}

	public String getSectionName() {
		return sectionName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Section && sectionName.equals(((Section) o).sectionName);
	}

	@Override
	public int hashCode() {
		return sectionName.hashCode();
	}

	@Override
	public String toString() {
		return "Section [index=" + index + ", sectionName=" + sectionName + "]";
	}
}
