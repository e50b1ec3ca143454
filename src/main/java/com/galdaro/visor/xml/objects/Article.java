/*
 * Article identified by its integer id, with optional metadata, that can be passed through a
 * Parcel or through Java serialization.
 */
package com.galdaro.visor.xml.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An article of the issue, referenced by page items through their idart list. Two instances with
 * the same id are equal.
 */
public class Article implements Parcelable, Serializable {

	private static final long serialVersionUID = -2471365190468231744L;

	private int artId;
	private String metadata;

	public Article(int artId) {
		this.artId = artId;
	}

	public int getArtId() {
		return artId;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Article && ((Article) o).artId == artId;
	}

	@Override
	public int hashCode() {
		// Using the id as the hash keeps it consistent with equals, so metadata never affects set
		// or map lookups.
		return artId;
	}

	@Override
	public String toString() {
		return "Article [artId=" + artId + ", metadata=" + metadata + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order id then metadata must match createFromParcel, which reads them in that order.
		dest.writeInt(artId);
		dest.writeString(metadata);
	}

	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel in) {
			// The id is read first because the constructor needs it; metadata, possibly null, is
			// set afterwards.
			Article article = new Article(in.readInt());
			article.setMetadata(in.readString());
			return article;
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};
}
