/*
 * Immutable pair of a horizontal and a vertical page index that compares by value. Two IndexPaths
 * with the same indexes are equal and hash alike, which lets TileBlockingQueue group render tasks
 * by position.
 */
package com.galdaro.visor.pdfrender;

/**
 * Posición de una página en el lector: página del paginador horizontal y página del vertical.
 */
public final class IndexPath {

	private final int mHorizontal;
	private final int mVertical;

	private IndexPath(int horizontal, int vertical) {
		mHorizontal = horizontal;
		mVertical = vertical;
	}

	public static IndexPath createIndexPath(int horizontal, int vertical) {
		return new IndexPath(horizontal, vertical);
	}

	public int getHorizontal() {
		return mHorizontal;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IndexPath))
			return false;
		IndexPath other = (IndexPath) o;
		return mHorizontal == other.mHorizontal && mVertical == other.mVertical;
	}

	@Override
	public int hashCode() {
		// For example, [2, 3] hashes to 31 * 2 + 3 = 65.
		return 31 * mHorizontal + mVertical;
	}

	@Override
	public String toString() {
		return "[" + mHorizontal + ", " + mVertical + "]";
	}
}
