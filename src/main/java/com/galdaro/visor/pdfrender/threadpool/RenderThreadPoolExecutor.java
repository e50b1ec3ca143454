/*
 * Runs render tasks on a fixed number of RenderThreads that share one TileBlockingQueue, keeping
 * one unstarted spare thread per slot and a watchdog thread. Task ids are tracked in a queued set
 * and an executing set under mIdsLock; execute() uses them to drop duplicates, and the listener
 * callbacks move ids between the sets. moveTo sets the current position, which the watchdog
 * compares with each busy worker's position to replace workers stuck elsewhere with their spares.
 * destroy() stops workers and watchdog, and the watchdog clears the thread arrays when it exits.
 */
package com.galdaro.visor.pdfrender.threadpool;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

public class RenderThreadPoolExecutor  implements RenderThread.RenderThreadListener {

    private final static String LOG_TAG = "RenderTPE";
    private static final boolean verbose = false;

    /**
     * Guards both id sets, mCurrentIndexPath and the watchdog's swaps of mThreads entries.
     */
    protected Object mIdsLock = new Object();
    protected RenderThread[] mThreads;
    /**
     * One unstarted spare per slot, started only when the watchdog replaces that slot's worker.
     */
    protected RenderThread[] mPreThreads;

    private final int mCorePoolSize;

    private TileBlockingQueue mQueue;

    private HashSet<String> mTaskQueued;
    private HashSet<String> mTaskExecuting;

    private final int TILE_WIDTH;
    private final int TILE_HEIGHT;

    private IndexPath mCurrentIndexPath;

    private WatchDog mWatchDog;

    public RenderThreadPoolExecutor(int corePoolSize, int tileWidth, int tileHeight) {
        super();
        mCorePoolSize = corePoolSize;
        mQueue = new TileBlockingQueue();
        TILE_WIDTH = tileWidth;
        TILE_HEIGHT = tileHeight;
        mTaskQueued = new HashSet<>();
        mTaskExecuting = new HashSet<>();
        initThreads();
        mWatchDog = new WatchDog(this);
        mWatchDog.start();
    }

    private void initThreads() {
        mThreads = new RenderThread[mCorePoolSize];
        mPreThreads = new RenderThread[mCorePoolSize];

        for (int i = 0; i < mCorePoolSize; i++) {
            mThreads[i] = new RenderThread(mQueue, TILE_WIDTH, TILE_HEIGHT, this);
            mThreads[i].start();
            // Spares are constructed, each with its own rasterizer, but not started.
            mPreThreads[i] = new RenderThread(mQueue, TILE_WIDTH, TILE_HEIGHT, this);
        }
    }

    private static void log(RenderTask t, String log) {
        LogUtils.debugLog(LOG_TAG, "Task ( " + t.getId() + " ): " + log);
    }

    private static void log(String id, String log) {
        LogUtils.debugLog(LOG_TAG, "Task ( " + id + " ): " + log);
    }

    /**
     * Trace: a new id is added to the queued set and offered. Resubmitting it while it is still
     * queued and not executing drops it. Once it starts, its id leaves the queued set, so a
     * resubmission is added again and offered. The contains check offers it only when the id is in
     * both sets.
     */
    public void execute(RenderTask t) {
        boolean res;
        synchronized (mIdsLock) {
            res = mTaskQueued.add(t.getId());
            if (!res) {
                res = mTaskExecuting.contains(t.getId());
            }
        }

        if(res) {
            // The offer happens outside the lock.
            mQueue.offer(t);
        }
    }

    public boolean executing(String id) {
        synchronized (mIdsLock) {
            return mTaskExecuting.contains(id);
        }
    }

    /**
     * The queue is repositioned first, then the position the watchdog compares is updated under
     * the lock.
     */
    public void moveTo(IndexPath indexPath) {
        mQueue.moveTo(indexPath);
        synchronized (mIdsLock) {
            mCurrentIndexPath = indexPath;
        }
    }

    @Override
    public void onRenderTaskStarted(RenderTask t, RenderThread renderThread) {
        synchronized (mIdsLock) {
            mTaskQueued.remove(t.getId());
            mTaskExecuting.add(t.getId());
            renderThread.setThreadState(RenderThread.ThreadState.EXECUTING);
        }
    }

    @Override
    public void onRenderTaskFinished(RenderTask t, RenderThread renderThread) {
        synchronized (mIdsLock) {
            mTaskExecuting.remove(t.getId());
            renderThread.setThreadState(RenderThread.ThreadState.ITERATING);
        }
    }

    /**
     * Flags the threads and the watchdog to stop, and interrupts the workers so that those blocked
     * in take() wake up.
     */
    public void destroy() {
        // Spares are not terminated because they were never started. The watchdog ends after its
        // current sleep and then clears the thread arrays.
        synchronized (mIdsLock) {
            for (int i = 0; i < mCorePoolSize; i++) {
                mThreads[i].terminate();
                mThreads[i].interrupt();
            }
            mQueue.destroyAllPositions();
            mWatchDog.terminate();
            mWatchDog = null;
            // No se destruye la mTaskExecuting porque no se sabe cual está ejecutando en ese momento,
            // deberá hacerlo por si misma el hilo
            mTaskQueued.clear();
        }
    }

    /**
     * Ids dropped from the queue leave the queued set so that a later execute() accepts them.
     * Returns how many were dropped.
     */
    public int destroyPosition(IndexPath indexPath) {
        synchronized (mIdsLock) {
            Set<String> ids = mQueue.destroyPosition(indexPath);
            mTaskQueued.removeAll(ids);
            return ids.size();
        }
    }

    /**
     * Same as destroyPosition, but only for the queue's non-prior tasks at that position.
     */
    public int destroyNonPriorTasksForPosition(IndexPath indexPath) {
        synchronized (mIdsLock) {
            Set<String> ids = mQueue.destroyNonPriorTasksForPosition(indexPath);
            mTaskQueued.removeAll(ids);
            return ids.size();
        }
    }


    private static class WatchDog extends Thread {

        private final static String classSimpleName = WatchDog.class.getSimpleName();

        /**
         * Check interval in milliseconds. AVAILABLE_TIME is how many milliseconds a worker may
         * stay EXECUTING before it can be replaced.
         */
        private static final int CHECK_ELAPSED_TIME = 1000;
        private static final int AVAILABLE_TIME = 5000;

        private volatile boolean running = true;

        private RenderThreadPoolExecutor mRTPE;

        public WatchDog(RenderThreadPoolExecutor RTPE) {
            super();
            mRTPE = RTPE;
        }

        public void terminate() {
            running = false;
        }

        @Override
        public void run() {
            while(running) {
                Thread.currentThread().setName("RenderThreadPool " + classSimpleName + "@" + Integer.toHexString(hashCode()));
                ThreadUtils.silentSleep(CHECK_ELAPSED_TIME, 2);

                synchronized (mRTPE.mIdsLock) {
                    // Rechecked under the lock so that no thread is swapped after destroy() has
                    // run during the sleep.
                    if (!running) {
                        break;
                    }
                    // Replace threads stuck on a task outside the current position
                    for (int i = 0; i < mRTPE.mCorePoolSize; i++) {
                        RenderThread t = mRTPE.mThreads[i];
                        // For example, a worker 6 seconds into a tile for position A while the
                        // current position is B gets replaced. A worker on the current position is
                        // kept however long it takes.
                        if(t.getThreadState() == RenderThread.ThreadState.EXECUTING &&
                                t.getTimeElapsedSinceWorking() > AVAILABLE_TIME &&
                                !mRTPE.mCurrentIndexPath.equals(t.getCurrentIndexPath())) {
                            // The old worker finishes its current task, then exits at the next
                            // check of running. It runs at minimum priority and is no longer
                            // referenced by the slot.
                            mRTPE.mThreads[i].terminate();
                            mRTPE.mThreads[i].setPriority(MIN_PRIORITY);
                            mRTPE.mThreads[i] = mRTPE.mPreThreads[i];
                            mRTPE.mThreads[i].start();
                            mRTPE.mPreThreads[i] = null;
                        }
                    }
                }
                // Refills every emptied spare slot outside the lock.
                for (int i = 0; i < mRTPE.mCorePoolSize; i++) {
                    if(mRTPE.mPreThreads[i] == null) {
                        mRTPE.mPreThreads[i] = new RenderThread(mRTPE.mQueue, mRTPE.TILE_WIDTH, mRTPE.TILE_HEIGHT, mRTPE);
                    }
                }
            }

            if (mRTPE.mThreads != null) {
                for (int i = 0; i < mRTPE.mCorePoolSize; i++) {
                    mRTPE.mThreads[i] = null;
                }

                mRTPE.mThreads = null;
            }

            if (mRTPE.mPreThreads != null) {
                for (int i = 0; i < mRTPE.mCorePoolSize; i++) {
                    // Spares were never started, so release() destroys their rasterizers.
                    mRTPE.mPreThreads[i].release();
                    mRTPE.mPreThreads[i] = null;
                }

                mRTPE.mPreThreads = null;
            }

            mRTPE = null;
        }
    }
}
