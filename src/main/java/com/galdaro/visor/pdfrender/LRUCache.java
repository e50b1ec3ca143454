package com.galdaro.visor.pdfrender;

import java.util.LinkedHashSet;

/**
 * Índices de los bitmaps de RenderCache ordenados del menos al más recientemente usado.
 */
public class LRUCache {

	private LinkedHashSet<Integer> mIndexes;

	public LRUCache(int capacity) {
		mIndexes = new LinkedHashSet<Integer>(capacity);
	}

	/** Añade el índice como el más reciente. */
	public synchronized void addToCache(Integer index) {
		mIndexes.remove(index);
		mIndexes.add(index);
	}

	/** Marca el índice como el último usado. */
	public synchronized void markNew(Integer index) {
		if (mIndexes.remove(index))
			mIndexes.add(index);
	}

	/** Los índices, del menos al más recientemente usado (un Integer[]). */
	public synchronized Object[] getValues() {
		return mIndexes.toArray(new Integer[mIndexes.size()]);
	}

	/**
	 * Ajusta los índices a max(buffers, maxIndex) bitmaps: quita los que quedan fuera, conservando el
	 * orden del resto, y añade los que faltan como más recientes.
	 */
	public synchronized void resample(int buffers, int maxIndex) {
		int size = Math.max(buffers, maxIndex);
		LinkedHashSet<Integer> indexes = new LinkedHashSet<Integer>(size);
		for (Integer index : mIndexes) {
			if (index < size)
				indexes.add(index);
		}
		for (int i = 0; i < size; i++)
			indexes.add(i);
		mIndexes = indexes;
	}
}
