package com.galdaro.visor.xml.objects;

/**
 * A shared resource zip of the issue ("rsrc" element), downloaded as &lt;id&gt;.zip next to the
 * Issue.xml. size is in bytes (-1 when unknown) and check is its version stamp.
 */
public class RsrcType {

	private String id;
	private Integer size;
	private String check;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}

	@Override
	public String toString() {
		return "RsrcType [id=" + id + ", size=" + size + ", check=" + check + "]";
	}
}
