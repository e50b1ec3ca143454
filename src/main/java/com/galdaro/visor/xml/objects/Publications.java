package com.galdaro.visor.xml.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of publications ("pubs" element). next is the relative URL of the following page,
 * empty or null on the last one.
 */
public class Publications {

	private String next;
	private String prev;
	private List<Publication> publications = new ArrayList<Publication>();

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public void setPrev(String prev) {
		this.prev = prev;
	}

	public List<Publication> getPublications() {
		return publications;
	}

	public void addPublication(Publication publication) {
		publications.add(publication);
	}

	@Override
	public String toString() {
		return "Publications [next=" + next + ", prev=" + prev + ", publications=" + publications + "]";
	}
}
