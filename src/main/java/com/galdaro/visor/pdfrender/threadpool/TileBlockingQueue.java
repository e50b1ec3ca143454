package com.galdaro.visor.pdfrender.threadpool;

import com.galdaro.visor.pdfrender.IndexPath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Cola bloqueante de tareas de render agrupadas por posición (IndexPath). take() sirve primero la
 * posición actual (la del último moveTo), dentro de ella las tareas prioritarias, y después las
 * prioritarias de otras posiciones antes que el resto, en orden de llegada.
 */
public class TileBlockingQueue {

	private final LinkedHashMap<IndexPath, LinkedList<RenderTask>> mPositions = new LinkedHashMap<IndexPath, LinkedList<RenderTask>>();
	private IndexPath mCurrent;

	public synchronized void offer(RenderTask task) {
		LinkedList<RenderTask> tasks = mPositions.get(task.getIndexPath());
		if (tasks == null) {
			tasks = new LinkedList<RenderTask>();
			mPositions.put(task.getIndexPath(), tasks);
		}
		tasks.add(task);
		notifyAll();
	}

	public synchronized RenderTask take() throws InterruptedException {
		while (mPositions.isEmpty())
			wait();

		LinkedList<RenderTask> tasks = mPositions.get(mCurrent);
		RenderTask task = tasks != null ? removeFirstPrior(tasks) : null;
		if (task == null)
			task = tasks != null ? tasks.removeFirst() : null;
		if (task == null) {
			for (LinkedList<RenderTask> others : mPositions.values()) {
				task = removeFirstPrior(others);
				if (task != null)
					break;
			}
		}
		if (task == null)
			task = mPositions.values().iterator().next().removeFirst();

		if (mPositions.get(task.getIndexPath()).isEmpty())
			mPositions.remove(task.getIndexPath());
		return task;
	}

	public synchronized void moveTo(IndexPath indexPath) {
		mCurrent = indexPath;
	}

	/** Quita las tareas en cola de la posición y devuelve sus ids. */
	public synchronized Set<String> destroyPosition(IndexPath indexPath) {
		Set<String> ids = new HashSet<String>();
		LinkedList<RenderTask> tasks = mPositions.remove(indexPath);
		if (tasks != null) {
			for (RenderTask task : tasks)
				ids.add(task.getId());
		}
		return ids;
	}

	/** Quita las tareas no prioritarias en cola de la posición y devuelve sus ids. */
	public synchronized Set<String> destroyNonPriorTasksForPosition(IndexPath indexPath) {
		Set<String> ids = new HashSet<String>();
		LinkedList<RenderTask> tasks = mPositions.get(indexPath);
		if (tasks != null) {
			for (Iterator<RenderTask> it = tasks.iterator(); it.hasNext();) {
				RenderTask task = it.next();
				if (!task.isPrior()) {
					ids.add(task.getId());
					it.remove();
				}
			}
			if (tasks.isEmpty())
				mPositions.remove(indexPath);
		}
		return ids;
	}

	public synchronized void destroyAllPositions() {
		mPositions.clear();
	}

	private static RenderTask removeFirstPrior(LinkedList<RenderTask> tasks) {
		for (Iterator<RenderTask> it = tasks.iterator(); it.hasNext();) {
			RenderTask task = it.next();
			if (task.isPrior()) {
				it.remove();
				return task;
			}
		}
		return null;
	}
}
