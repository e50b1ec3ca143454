/*
 * Worker thread that keeps taking RenderTasks from the shared TileBlockingQueue and runs them with
 * its own PDFRasterizer and a pixel array sized to one tile. Around each task it notifies the
 * listener and records the task's index path and start time, which the pool's watchdog reads to
 * spot stuck threads. The running flag is checked only between tasks. When the loop ends the
 * thread destroys its rasterizer and drops its references, while release() frees the rasterizer of
 * a thread that is not alive.
 */
package com.galdaro.visor.pdfrender.threadpool;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFRasterizer;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ThreadUtils;

public class RenderThread extends Thread {

    private final static String LOG_TAG = "RenderThread";

    /**
     * WAITING is set here before each take(), and the pool's listener sets EXECUTING and
     * ITERATING.
     */
    public enum ThreadState {EXECUTING, WAITING, ITERATING, STOPPED, STARTED}

    private int [] mPixels;
    private PDFRasterizer mRasterizer;

    private Object mStateLock = new Object();
    /**
     * Volatile so that terminate() called from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    // Variables para los WatchDogs
    private long mWorkStartedAt;
    private IndexPath mCurrentIndexPath;
    private RenderTask mCurrentTask;
    private ThreadState mState;

    private int mTileWidht;
    private int mTileHeight;
    private RenderThreadListener mListener;

    private TileBlockingQueue mBlockingQueue;

    public interface RenderThreadListener {
        void onRenderTaskStarted(RenderTask t, RenderThread renderThread);
        void onRenderTaskFinished(RenderTask t, RenderThread renderThread);
    }

    /**
     * The rasterizer is created on the constructing thread with caching and image smoothing on. If
     * PDFNetException is thrown, mRasterizer stays null.
     */
    public RenderThread(TileBlockingQueue t, int tileWidth, int tileHeight, RenderThreadListener listener) {
        super();
        mTileWidht = tileWidth;
        mTileHeight = tileHeight;
        mBlockingQueue = t;
        mListener = listener;
        try {
            mRasterizer = new PDFRasterizer();
            mRasterizer.setCaching(true);
            mRasterizer.setImageSmoothing(true);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is checked only between tasks. The pool's destroy() also interrupts the thread, so
     * a thread blocked in take() wakes up and exits.
     */
    public void terminate() {
        running = false;
    }

    /**
     * Acts only on a thread that is not alive, either never started (the pool's spares) or already
     * finished. A running thread destroys its own rasterizer at the end of run().
     */
    public void release() {
        if(!isAlive()) {
            if (mRasterizer != null) {
                try {
                    mRasterizer.destroy();
                } catch (PDFNetException e) {
                    LogUtils.info(LOG_TAG, "mRasterizer.destroy() " + e.getMessage());
                }
            }
            mRasterizer = null;
        }
    }

    public ThreadState getThreadState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    public void setThreadState(ThreadState state) {
        synchronized (mStateLock) {
            mState = state;
        }
    }

    /**
     * Before the first task mWorkStartedAt is 0, so this returns the current epoch time in
     * milliseconds.
     */
    public long getTimeElapsedSinceWorking() {
        return (System.currentTimeMillis() - mWorkStartedAt);
    }

    public IndexPath getCurrentIndexPath() {
        return mCurrentIndexPath;
    }

    @Override
    public void run() {
        // Asignamos un nombre al hilo que explique donde se esta ejecutando.
        Thread.currentThread().setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
        // Allocated on the worker thread and reused for every task. A 256 by 256 tile gives 65536
        // ints.
        mPixels = new int[mTileWidht * mTileHeight];
        LogUtils.debugLog(LOG_TAG, " [ " + ThreadUtils.getId() + " ] Empieza");

        while (running) {
            setThreadState(ThreadState.WAITING);
            mCurrentTask = retrieveTaskWaiting();
            // A null task means take() was interrupted, and the loop then rechecks running.
            if (mCurrentTask != null) {
                // The listener call comes first (the pool marks the thread EXECUTING there), then
                // the index path and start time the watchdog compares are set.
                mListener.onRenderTaskStarted(mCurrentTask, this);
                mCurrentIndexPath = mCurrentTask.getIndexPath();
                mWorkStartedAt = System.currentTimeMillis();
                mCurrentTask.run(mRasterizer, mPixels);
                mListener.onRenderTaskFinished(mCurrentTask, this);
            }
        }
        LogUtils.debugLog(LOG_TAG, " [ " + ThreadUtils.getId() + " ] Termina");
        try {
            mRasterizer.destroy();
        } catch (PDFNetException e) {
            LogUtils.info(LOG_TAG, "mRasterizer.destroy() " + e.getMessage());
        }
        mPixels = null;
        mRasterizer = null;
        mListener = null;
        mBlockingQueue = null;
        mCurrentTask = null;
    }


    private RenderTask retrieveTaskWaiting() {
        RenderTask task = null;
        try {
            // Blocks until a task is available. Throwing InterruptedException clears the thread's
            // interrupt status.
            task = mBlockingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return task;
    }
}
