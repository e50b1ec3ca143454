/*
 * Runs one download per call id as a process-wide singleton and reports its progress to the
 * Observers of this Observable. start either resumes a download already tracked in mCallIdStatus
 * or asks the database for the id's state, then calls createNewFileDescriptorStatus. That method
 * registers the status and runs a thread that fetches the cover, lets the provider fill the file
 * list, sizes it, checks free space and calls fileDescriptorLauncher. fileDescriptorLauncher
 * queues one task per file on the shared pool and blocks on a semaphore until every task has
 * released it. Callback events become ObserverValue notifications, and onSuccess and onFailed
 * remove the id from the map.
 */
package com.galdaro.visor.resourcesmanager;

import android.widget.Toast;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;

public class ProgressiveDownload extends Observable {

	public static String LOG_TAG = "ProgressiveDownload";

	private static ProgressiveDownload mInstance = null;

	/**
	 * How many leading files of the list must finish before observers hear READY_FOR_READING;
	 * lists shorter than this use their own length.
	 */
	public final int COUNT_FOR_READY_FOR_READING = 3;

	private final int COUNT_THREAD_LOWER = 1;

	/**
	 * Pool size: the core count from the constructor, used again by initThreadPool and
	 * restorePriorityThreads.
	 */
	private int COUNT_THREAD = 1;

	private ThreadPoolExecutor mPoolExecutor = null;

	/**
	 * Status of each active download keyed by call id; always accessed under its own lock because
	 * download threads, pool tasks and callers all touch it.
	 */
	private HashMap<String, FilesDescriptorStatus> mCallIdStatus;

	/**
	 * The pool is sized before it is built, since initThreadPool reads COUNT_THREAD.
	 */
	private ProgressiveDownload() {
		COUNT_THREAD = SystemUtils.getNumCores();
		mPoolExecutor = initThreadPool();
		mCallIdStatus = new HashMap<>();
	}

	private ThreadPoolExecutor initThreadPool() {
		// Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
		// queue instead of adding threads.
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(COUNT_THREAD, COUNT_THREAD, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ThreadUtils.setThreadNamesInPool(tpe,"ProgressiveDownload");
		return tpe;
	}

	/**
	 * Built on first use; every later call returns that same instance and its pool.
	 */
	public static ProgressiveDownload getInstance() {
		if (mInstance == null) {
			mInstance = new ProgressiveDownload();
		}
		return mInstance;
	}

	/**
	 * Returns the tracked status when the id is already running, after recomputing its byte totals
	 * through resumeDownload. On every other path the result is null, including when a new
	 * download is started.
	 */
	public FilesDescriptorStatus start(String callId, String saveDirectory, ProviderFilesDescriptor provider) {
		final FilesDescriptorStatus fDescriptorStatus;
		synchronized (mCallIdStatus) {
			fDescriptorStatus = mCallIdStatus.get(callId);
		}
		if (fDescriptorStatus != null) {
			fDescriptorStatus.getCallback().resumeDownload(fDescriptorStatus);
		} else if (saveDirectory == null || provider == null) {
			return null;
		} else {
			// Asks the database which case applies. States other than the four handled below start
			// nothing.
			DownloadStates downloadStats = DBWrapper.getStateForDownload(callId);

			if (downloadStats == DownloadStates.NONE) {
				createNewFileDescriptorStatus(callId, saveDirectory, provider);
				return null;
			} else if (downloadStats == DownloadStates.NEED_RESUME) {
				// On a resume the provider passed in is replaced by one that reloads the file list
				// from the database, instead of building a new one, and recomputes the byte
				// totals.
				provider = new ProgressiveDownload.ProviderFilesDescriptor() {

					@Override
					public void newFilesDescriptor(final FilesDescriptorStatus fDescriptorStatus) throws Throwable {
						// Setting READY_FOR_READING before the tasks run keeps them from switching
						// the state back to DOWNLOADING, and it makes each finished file persist
						// through DBWrapper.update.
						updateState(fDescriptorStatus, PublicationDownloadState.READY_FOR_READING);

						List<FileDescriptor> listFileDescriptor = fDescriptorStatus.getListFileDescriptor();
						DBWrapper.selectFileDescriptors(callId, listFileDescriptor, false);

						fDescriptorStatus.getCallback().resumeDownload(fDescriptorStatus);
					}

					@Override
					public void saveDataBase(final FilesDescriptorStatus fDescriptorNew) {
					}

					@Override
					public void downloadCover() {
					}

				};

				createNewFileDescriptorStatus(callId, saveDirectory, provider);
				return null;
			} else if (downloadStats == DownloadStates.CAN_UPDATE || downloadStats == DownloadStates.MUST_UPDATE) {
				// fDescriptorStatus came back null from the map on this path, so the caller still
				// gets null although a download has started.
				createNewFileDescriptorStatus(callId, saveDirectory, provider);
			}

		}

		return fDescriptorStatus;
	}

	/**
	 * Registers the status before the thread starts, so isDownloading reports true at once. All
	 * the work runs on a new plain thread rather than the pool, because it blocks in
	 * fileDescriptorLauncher while pool tasks do the downloads.
	 */
	private void createNewFileDescriptorStatus(final String callId, final String saveDirectory, final ProviderFilesDescriptor provider) {
		final FilesDescriptorStatus fDescriptorStatus;
		fDescriptorStatus = new FilesDescriptorStatus(callId, createCallback(callId), provider, saveDirectory, new HashSet<FileDescriptor>(), new HashSet<FileDescriptor>());

		synchronized (mCallIdStatus) {
			mCallIdStatus.put(callId, fDescriptorStatus);
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (provider != null) {
						provider.downloadCover();
					}
					// The provider receives an empty list to fill; the NEED_RESUME provider fills
					// it from the database.
					updateState(fDescriptorStatus, PublicationDownloadState.STARTING_OPERATION);
					List<FileDescriptor> listFileDescriptor = new ArrayList<FileDescriptor>();
					fDescriptorStatus.setListFileDescriptor(listFileDescriptor);
					provider.newFilesDescriptor(fDescriptorStatus);
					// Only its side effects are used: unknown sizes are fetched and the total is
					// stored on the status.
					preparedListFileDescriptor(fDescriptorStatus);
					// bytesDownloaded is only non-zero when resumeDownload has run. Example: total
					// 80,000,000 with 30,000,000 already downloaded leaves 50,000,000 to fetch.
					long totalDownload = fDescriptorStatus.getTotalBytesForDownload() - fDescriptorStatus.getBytesDownloaded();
					double availableBytesInSD = IOUtils.getAvailableSize(ResourcesManager.getLocalPath());
					double minimumFreeSpaceForDownloading = 50000000L;
					double expectedDataBaseSize = 2500000L;
					// Requires the remaining bytes plus 52,500,000 to be free. Example:
					// 100,000,000 left needs more than 152,500,000 available, or the download ends
					// here.
					if (totalDownload + (minimumFreeSpaceForDownloading + expectedDataBaseSize) > availableBytesInSD) {
						String text = ResourceResolver.getTextByLevel("text_download_no_space");
						VisorApp.getInstance().toastMessage(text, Toast.LENGTH_LONG);
						sendIssueDownloadEnd(callId, "error");
						// This exception is caught by the Throwable handler below, which reports
						// the failure through the metric and the callback.
						throw new IOException("No hay espacio suficiente para descargar la publicación.");
					}

					if (fDescriptorStatus.getCallback() != null) {
						fDescriptorStatus.getCallback().totalBytesForDownload(fDescriptorStatus);
					}

					// Blocks until every file task has finished, and rethrows the first stored
					// task failure so it lands in the catches below.
					fileDescriptorLauncher(fDescriptorStatus);
					sendIssueDownloadEnd(callId, "success");
					updateState(fDescriptorStatus, PublicationDownloadState.FINISHED_SUCCESS);
					if (fDescriptorStatus.getCallback() != null) {
						fDescriptorStatus.getCallback().onSuccess();
					}
				} catch (InterruptedException ie) {
					updateState(fDescriptorStatus, PublicationDownloadState.FINISHED_FAILED);
					sendIssueDownloadEnd(callId, "error");
					if (fDescriptorStatus.getCallback() != null) {
						fDescriptorStatus.getCallback().onFailed(ie);
					}
				} catch (Throwable e) {
					sendIssueDownloadEnd(callId, "error");
					updateState(fDescriptorStatus, PublicationDownloadState.FINISHED_FAILED);
					if (fDescriptorStatus.getCallback() != null) {
						fDescriptorStatus.getCallback().onFailed(e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Completes the pending metric event for this id with an outcome word and end time, and sends
	 * it; nothing happens if no such event exists.
	 */
	private void sendIssueDownloadEnd(String key, String what) {
		MetricManager manager = MetricManager.getInstance();
		MetricEvent eventFail = manager.getLazyEvent(key);
		if (eventFail != null) {
			eventFail.setEventData(new EventDataWhat(what)).getTimeCtx().setEnd(new Date());
			eventFail.send();
		}
	}

	/**
	 * The semaphore starts at 1 minus the file count. Example: 5 files start it at -4, five
	 * releases bring it to 1 and acquire returns. An empty list starts at 1, so acquire returns at
	 * once.
	 */
	private void fileDescriptorLauncher(final FilesDescriptorStatus fDescriptorStatus) throws Exception {
		// Each task releases one permit; acquire succeeds once all of them have finished
		fDescriptorStatus.setWaitTerminated(new Semaphore((1 - fDescriptorStatus.getListFileDescriptor().size()), true));
		Runnable process;
		// The threshold count, min(list size, 3).
		int readyForReading = getReadyForReading(fDescriptorStatus);

		for (FileDescriptor fileDescriptor : fDescriptorStatus.getListFileDescriptor()) {
			// The first files in list order are marked before their own task is submitted, so the
			// marked set grows while early tasks may already be running.
			synchronized (fDescriptorStatus.getItemReadyForReading()) {
				if (fDescriptorStatus.getItemReadyForReading().size() < readyForReading) {
					fDescriptorStatus.getItemReadyForReading().add(fileDescriptor);
				}
			}
			process = processFileDescriptor(fileDescriptor, fDescriptorStatus);
			// Kept so stopDownload can submit this download's tasks again on a rebuilt pool.
			fDescriptorStatus.getListRunnables().add(process);
			mPoolExecutor.submit(process);
		}
		fDescriptorStatus.getWaitTerminated().acquire();
		// Only failures stored while the pool was not shut down, or the abort set by stopDownload,
		// reach here; the last stored one wins.
		if (fDescriptorStatus.getException() != null) {
			throw fDescriptorStatus.getException();
		}
	}

	/**
	 * Example: 2 files give 2, 10 files give 3.
	 */
	private int getReadyForReading(final FilesDescriptorStatus fDescriptorStatus) {
		return Math.min(fDescriptorStatus.getListFileDescriptor().size(), COUNT_FOR_READY_FOR_READING);
	}

	/**
	 * Builds the task for one file. Each run downloads and unzips the file if needed, marks it
	 * done, may signal readiness, persists it, reports progress, and then releases one permit of
	 * the launcher's semaphore.
	 */
	private Runnable processFileDescriptor(final FileDescriptor fileDescriptor, final FilesDescriptorStatus fDescriptorStatus) {
		return new Runnable() {
			/**
			 * Set once this task has released its permit. stopDownload runs every task of the
			 * other downloads again; one that has already released does nothing then.
			 */
			private boolean mReleased;

			@Override
			public void run() {
				if (mReleased) {
					return;
				}
				try {
					// A file flagged for update is fetched again even though it is already
					// downloaded.
					boolean isUpdating = fileDescriptor.getHasUpdate() == 1;
					if (fileDescriptor.isDownloaded() && !isUpdating){
						return;
					}
					// Held under the same lock as the readiness check below, so this step cannot
					// overwrite a READY_FOR_READING set by another task.
					synchronized (fDescriptorStatus.getItemReadyForReading()) {
						if (fDescriptorStatus.getState() != PublicationDownloadState.READY_FOR_READING) {
							updateState(fDescriptorStatus, PublicationDownloadState.DOWNLOADING);
						}
					}
					// Thread.interrupted clears the flag. These checks let shutdownNow in
					// stopDownload end a task between steps; such a run releases no permit.
					if (Thread.interrupted()) {
						return;
					}
					// A file of size 0 has nothing to fetch but is still marked downloaded.
					if (fileDescriptor.getPrecalculatedSize() != 0) {
						ResourcesManager.getInstance().downloadFromURLAndUnzip(fileDescriptor.getIdent(), fDescriptorStatus.getSaveDirectory());
					}
					if (Thread.interrupted()) {
						return;
					}
					// Marking done and counting toward readiness happen atomically with respect to
					// other tasks of this download.
					synchronized (fDescriptorStatus.getItemReadyForReading()) {
						fileDescriptor.setDownloaded(true);
						if (fDescriptorStatus.getItemReadyForReading().contains(fileDescriptor)) {
							synchronized (fDescriptorStatus.getItemReadyForReadingEnd()) {
								int readyForReading = getReadyForReading(fDescriptorStatus);
								if (fDescriptorStatus.getItemReadyForReadingEnd().size() < readyForReading) {
									fDescriptorStatus.getItemReadyForReadingEnd().add(fileDescriptor);

									// Fires once, when the last of the marked leading files
									// finishes. Checking the marked set's full size stops an early
									// file from firing before the launcher has marked the rest.
									// Example: 5 files, the threshold is 3; after files 0, 1 and 2
									// finish, both sets hold 3 and readiness fires. The end set
									// stops growing at 3, so it never fires again.
									if (fDescriptorStatus.getItemReadyForReading().size() == readyForReading && fDescriptorStatus.getItemReadyForReading().size() == fDescriptorStatus.getItemReadyForReadingEnd().size()) {
										if (fDescriptorStatus.getCallback() != null) {
											// The provider saves to the database before observers
											// are told the publication can be read; the state
											// change comes last.
											fDescriptorStatus.getProvider().saveDataBase(fDescriptorStatus);
											fDescriptorStatus.getCallback().readyForReading(fDescriptorStatus, isUpdating);
											updateState(fDescriptorStatus, PublicationDownloadState.READY_FOR_READING);
										}
									}
								}
							}
						}
					}

					// Once readiness has fired, each later file is written to the database one by
					// one. Files finished before then are covered by the list insert in
					// readyForReading, which is skipped for updates.
					if (fDescriptorStatus.getState() == PublicationDownloadState.READY_FOR_READING) {
						if (!DBWrapper.update(fileDescriptor)) {
							LogUtils.wtf(LOG_TAG, "No se han actualizado los valores de FileDescriptor, DBWrapper.update() ha devuelto false.");
						}
					}

					if (fDescriptorStatus.getCallback() != null) {
						// Sends this file's size, not a running total.
						fDescriptorStatus.getCallback().updateProgressBar(fileDescriptor.getPrecalculatedSize(), fileDescriptor.getItemId());
					}
				} catch (ZipException e) {
					if (!mPoolExecutor.isShutdown()) {
						fDescriptorStatus.setException(e);
					}
				} catch (IOException e) {
					if (!mPoolExecutor.isShutdown()) {
						fDescriptorStatus.setException(e);
					}
				} catch (Exception e) {
					if (!mPoolExecutor.isShutdown()) {
						fDescriptorStatus.setException(e);
					}
				} catch (Throwable e) {
					// Picks the Throwable overload, which wraps the error in a new Exception; the
					// catches above store the exception as it is.
					if (!mPoolExecutor.isShutdown()) {
						fDescriptorStatus.setException(e);
					}
				} finally {
					// Released in finally so every task counts toward the launcher's semaphore,
					// including early returns for already downloaded files and failures. Without
					// it, acquire in fileDescriptorLauncher would wait for good. A run cut short
					// by stopDownload's shutdownNow counts nothing and stores no failure: the
					// task is run again on the new pool, or its download was the one stopped.
					if (!mPoolExecutor.isShutdown()) {
						mReleased = true;
						fDescriptorStatus.getWaitTerminated().release();
					}
				}
			}
		};

	}

	/**
	 * Builds the callback that turns download events for one id into Observer notifications.
	 */
	private ProgressiveDownloadCallback createCallback(final String callId) {
		return new ProgressiveDownloadCallback() {

			@Override
			public void updateProgressBar(long count, Integer itemId) {
				// Observable only delivers to observers after setChanged, so each notifying method
				// calls it first.
				setChanged();
				Hashtable<String, Object> params = new Hashtable<>();
				params.put("bytes_downloaded", count);
				if (itemId != null) {
					params.put("item_id", itemId);
				}
				notifyObservers(new ObserverValue(callId, PublicationDownloadState.DOWNLOADING, params));
				LogUtils.debugLog(LOG_TAG, "updateProgressBar " + count);
			}

			@Override
			public void readyForReading(FilesDescriptorStatus filesDescriptor, boolean isUpdating) {
				if (!isUpdating){
					DBWrapper.insertFileDescriptors(callId, filesDescriptor.getListFileDescriptor());
				}
				setChanged();
				notifyObservers(new ObserverValue(callId, PublicationDownloadState.READY_FOR_READING, null));
				LogUtils.debugLog(LOG_TAG, "readyForReading ");
			}

			@Override
			public void onSuccess() {
				setChanged();
				notifyObservers(new ObserverValue(callId, PublicationDownloadState.FINISHED_SUCCESS, null));
				LogUtils.debugLog(LOG_TAG, "onSuccess ");
				synchronized (mCallIdStatus) {
					mCallIdStatus.remove(callId);
				}
			}

			@Override
			public void onFailed(Throwable exception) {
				setChanged();
				notifyObservers(new ObserverValue(callId, PublicationDownloadState.FINISHED_FAILED, exception));
				LogUtils.debugLog(LOG_TAG, "onFailed " + exception);
				synchronized (mCallIdStatus) {
					mCallIdStatus.remove(callId);
				}
			}

			@Override
			public void totalBytesForDownload(FilesDescriptorStatus fDescriptorStatus) {
				setChanged();
				long total = fDescriptorStatus.getTotalBytesForDownload();
				long downloaded = fDescriptorStatus.getBytesDownloaded();
				long[] value = { downloaded, total };
				notifyObservers(new ObserverValue(callId, PublicationDownloadState.TOTAL_SIZE, value));
				LogUtils.debugLog(LOG_TAG, "totalBytesForDownload " + downloaded + "/" + total);
			}

			@Override
			public void resumeDownload(FilesDescriptorStatus fDescriptorStatus) {
				List<FileDescriptor> listFileDescriptor = fDescriptorStatus.getListFileDescriptor();
				if (listFileDescriptor == null) {
					LogUtils.wtf(LOG_TAG, "listFileDescriptor es null");
				} else {
					long bytesDownloaded = 0;
					long totalBytes = 0;
					for (FileDescriptor fd : listFileDescriptor) {
						long fdSize = fd.getPrecalculatedSize();
						if (fd.isDownloaded()) {
							bytesDownloaded += fdSize;
						}
						totalBytes += fdSize;
					}

					setChanged();
					fDescriptorStatus.setTotalBytesForDownload(totalBytes);
					fDescriptorStatus.setBytesDownloaded(bytesDownloaded);
					LogUtils.debugLog(LOG_TAG, "resumeDownload " + bytesDownloaded + "/" + totalBytes);
				}
			}
		};
	}

	/**
	 * Sums every file's size, downloaded or not, into the total. Sizes of -1 on pending files are
	 * fetched first. Example: a downloaded 100 and a pending -1 that resolves to 200 give 300.
	 */
	private List<FileDescriptor> preparedListFileDescriptor(final FilesDescriptorStatus fDescriptorStatus) {
		long totalBytesForDownload = 0;
		List<FileDescriptor> listFiles = new ArrayList<FileDescriptor>();
		for (FileDescriptor fileDescriptor : fDescriptorStatus.getListFileDescriptor()) {
			if (!fileDescriptor.isDownloaded()) {
				listFiles.add(fileDescriptor);
				if (fileDescriptor.getPrecalculatedSize() == -1) {
					updateHTTPSize(fileDescriptor);
				}
			}
			totalBytesForDownload += fileDescriptor.getPrecalculatedSize();
		}
		fDescriptorStatus.setTotalBytesForDownload(totalBytesForDownload);
		return listFiles;
	}

	/**
	 * True from registration until onSuccess or onFailed removes the id.
	 */
	public boolean isDownloading(String callId) {
		synchronized (mCallIdStatus) {
			return mCallIdStatus.get(callId) != null;
		}
	}

	/**
	 * A snapshot of the ids taken under the lock; later changes do not affect it.
	 */
	public String[] getPublicationsDownloading() {
		synchronized (mCallIdStatus) {
			return mCallIdStatus.keySet().toArray(new String[mCallIdStatus.keySet().size()]);
		}
	}

	/**
	 * Drops the pool to one thread. Core is lowered before maximum because ThreadPoolExecutor
	 * rejects a maximum below the current core size.
	 */
	public void setLowerPriorityThreads() {
		mPoolExecutor.setCorePoolSize(COUNT_THREAD_LOWER);
		mPoolExecutor.setMaximumPoolSize(COUNT_THREAD_LOWER);
		// Only threads created after this point get the minimum priority; threads already running
		// keep theirs.
		mPoolExecutor.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}
		});
	}

	/**
	 * Raises maximum before core for the same ordering rule. A pool rebuilt by stopDownload is
	 * made by initThreadPool with COUNT_THREAD threads, so neither setting carries over to it.
	 */
	public void restorePriorityThreads() {
		mPoolExecutor.setMaximumPoolSize(COUNT_THREAD);
		mPoolExecutor.setCorePoolSize(COUNT_THREAD);
		mPoolExecutor.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.NORM_PRIORITY);
				return t;
			}
		});
	}

	/**
	 * The pool is shared, so stopping one id interrupts the running tasks of every download. The
	 * pool is then rebuilt and the other downloads' tasks are submitted again.
	 */
	public void stopDownload(String callId) {
		mPoolExecutor.shutdownNow();

		try {
			// Waits up to 60 seconds for interrupted tasks to end before touching the semaphore,
			// so their finally blocks see the old pool as shut down.
			mPoolExecutor.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		FilesDescriptorStatus fDescriptorStatus;
		synchronized (mCallIdStatus) {
			fDescriptorStatus = mCallIdStatus.get(callId);
		}
		if (fDescriptorStatus != null) {
			// The launcher thread wakes, rethrows this abort from fileDescriptorLauncher, and its
			// catch reports the failure through the same callback again.
			fDescriptorStatus.setException(new DownloadAbortException());
			fDescriptorStatus.getCallback().onFailed(fDescriptorStatus.getException());
			// Adds enough permits to wake the launcher thread blocked in acquire. Tasks still
			// queued at shutdown never run, and those it cut short release none.
			if (fDescriptorStatus.getWaitTerminated() != null) {
				// Example: 5 files with 2 permits released leave the semaphore at -2; adding 5
				// makes it 3, so acquire returns.
				fDescriptorStatus.getWaitTerminated().release(fDescriptorStatus.getListFileDescriptor().size());
			}
		}
		// Drops tasks still queued on the old pool; the ones that belong to other downloads are
		// submitted again below.
		mPoolExecutor.getQueue().clear();
		mPoolExecutor = initThreadPool();

		synchronized (mCallIdStatus) {
			for (String id : mCallIdStatus.keySet()) {
				// Compares the ids for equality and skips the stopped one.
				if (id.compareTo(callId) != 0) {
					// Resubmits every task of the other downloads. Tasks that have released their
					// permit return at once.
					for (Runnable task : mCallIdStatus.get(id).getListRunnables()) {
						mPoolExecutor.submit(task);
					}
				}
			}
		}
	}

	/**
	 * Asks the resources manager for the remote size of this file and stores it on the descriptor.
	 */
	private void updateHTTPSize(FileDescriptor fileDescriptor) {
		long size = ResourcesManager.getInstance().getSize(fileDescriptor.getIdent());
		fileDescriptor.setPrecalculatedSize(size);
	}

	/**
	 * A tracked id reports DOWNLOADING_AND_READY_FOR_READING once the leading files are done or
	 * all files are done, and DOWNLOADING before that. Untracked ids fall back to the database
	 * state.
	 */
	public DownloadStates getStateForId(String id) {
		FilesDescriptorStatus fDescriptor;
		synchronized (mCallIdStatus) {
			fDescriptor = mCallIdStatus.get(id);
		}
		return fDescriptor != null ? (fDescriptor.getState() == PublicationDownloadState.READY_FOR_READING || (fDescriptor
				.getState() == PublicationDownloadState.FINISHED_SUCCESS) ? DownloadStates.DOWNLOADING_AND_READY_FOR_READING
				: DownloadStates.DOWNLOADING) : DBWrapper.getStateForDownload(id);
	}

	private void updateState(final FilesDescriptorStatus fDescriptorStatus, final PublicationDownloadState state) {
		// Locks on the enum value the status holds at that moment, which every status in the same
		// state shares.
		synchronized (fDescriptorStatus.getState()) {
			fDescriptorStatus.setState(state);
		}
	}

	/**
	 * Per-download progress inside this class, also sent to observers as ObserverValue status.
	 */
	public static enum PublicationDownloadState {
		WAITING, STARTING_OPERATION, TOTAL_SIZE, DOWNLOADING, READY_FOR_READING, FINISHED_FAILED, FINISHED_SUCCESS
	}

	/**
	 * Per-publication state as read from the database or derived by getStateForId.
	 */
	public static enum DownloadStates {
		NONE, DOWNLOADING, DOWNLOADING_AND_READY_FOR_READING, READ, NEED_RESUME, CAN_UPDATE, MUST_UPDATE
	}

	public static enum FileTypeEnum {
		ITEM, OTHERS
	}

	/**
	 * Shared state of one download, read and written by its launcher thread, its pool tasks and
	 * stopDownload.
	 */
	public class FilesDescriptorStatus {
		private List<FileDescriptor> listFileDescriptor;

		private Semaphore waitTerminated;

		private String callId;

		private PublicationDownloadState state;

		private ProgressiveDownloadCallback callback;

		private ProviderFilesDescriptor provider;

		private String saveDirectory;

		/**
		 * The leading files whose completion decides readiness; filled by fileDescriptorLauncher.
		 */
		private Set<FileDescriptor> itemReadyForReading;

		/**
		 * Those leading files that have finished; readiness fires when it is as large as
		 * itemReadyForReading at the threshold.
		 */
		private Set<FileDescriptor> itemReadyForReadingEnd;

		private long totalBytesForDownload;

		private long bytesDownloaded;

		/**
		 * The failure fileDescriptorLauncher rethrows after all tasks are done; set by tasks or by
		 * stopDownload.
		 */
		private Exception exception;

		/**
		 * Every task submitted for this download, in submission order.
		 */
		private List<Runnable> listRunnables;

		public FilesDescriptorStatus(String callId, ProgressiveDownloadCallback callback, ProviderFilesDescriptor provider, String saveDirectory,
                                     Set<FileDescriptor> itemReadyForReading, Set<FileDescriptor> itemReadyForReadingEnd) {
			super();
			this.callId = callId;
			this.state = PublicationDownloadState.WAITING;
			this.callback = callback;
			this.provider = provider;
			this.saveDirectory = saveDirectory;
			this.itemReadyForReading = itemReadyForReading;
			this.itemReadyForReadingEnd = itemReadyForReadingEnd;
			this.totalBytesForDownload = 0;
			this.bytesDownloaded = 0;
			this.exception = null;
			listRunnables = new ArrayList<Runnable>();
		}

		/**
		 * @return el callback
		 */
		public ProgressiveDownloadCallback getCallback() {
			return callback;
		}

		/**
		 * @return el itemReadyForReading
		 */
		public Set<FileDescriptor> getItemReadyForReading() {
			return itemReadyForReading;
		}

		/**
		 * @return el itemReadyForReadingEnd
		 */
		public Set<FileDescriptor> getItemReadyForReadingEnd() {
			return itemReadyForReadingEnd;
		}

		/**
		 * @return el listFileDescriptor
		 */
		public List<FileDescriptor> getListFileDescriptor() {
			return listFileDescriptor;
		}

		/**
		 * @param listFileDescriptor
		 *            el listFileDescriptor para establecer
		 */
		public void setListFileDescriptor(List<FileDescriptor> listFileDescriptor) {
			this.listFileDescriptor = listFileDescriptor;
		}

		/**
		 * @return the state
		 */
		public PublicationDownloadState getState() {
			return state;
		}

		/**
		 * @param state
		 *            the state to set
		 */
		public void setState(PublicationDownloadState state) {
			this.state = state;
		}

		/**
		 * @return el totalBytesForDownload
		 */
		public long getTotalBytesForDownload() {
			return totalBytesForDownload;
		}

		/**
		 * @param totalBytesForDownload
		 *            el totalBytesForDownload para establecer
		 */
		public void setTotalBytesForDownload(long totalBytesForDownload) {
			this.totalBytesForDownload = totalBytesForDownload;
		}

		/**
		 * @return el callId
		 */
		public String getCallId() {
			return callId;
		}

		/**
		 * @return el exception
		 */
		public Exception getException() {
			return exception;
		}

		/**
		 * @param exception
		 *            el exception para establecer
		 */
		public void setException(Exception exception) {
			this.exception = exception;
		}

		/**
		 * @return el provider
		 */
		public ProviderFilesDescriptor getProvider() {
			return provider;
		}

		/**
		 * @param provider
		 *            el provider para establecer
		 */
		public void setProvider(ProviderFilesDescriptor provider) {
			this.provider = provider;
		}

		/**
		 * @return el saveDirectory
		 */
		public String getSaveDirectory() {
			return saveDirectory;
		}

		/**
		 * @param saveDirectory
		 *            el saveDirectory para establecer
		 */
		public void setSaveDirectory(String saveDirectory) {
			this.saveDirectory = saveDirectory;
		}

		/**
		 * @return el waitTerminated
		 */
		public Semaphore getWaitTerminated() {
			return waitTerminated;
		}

		/**
		 * @param waitTerminated
		 *            el waitTerminated para establecer
		 */
		public void setWaitTerminated(Semaphore waitTerminated) {
			this.waitTerminated = waitTerminated;
		}

		/**
		 * Wraps any Throwable so it fits the Exception field.
		 */
		public void setException(Throwable t) {
			this.exception = new Exception(t);
		}

		public List<Runnable> getListRunnables() {
			return listRunnables;
		}

		public void setBytesDownloaded(long value) {
			bytesDownloaded = value;
		}

		public long getBytesDownloaded() {
			return bytesDownloaded;
		}
	}

	/**
	 * Download events, called from the download thread and from pool tasks rather than the
	 * caller's thread.
	 */
	public static interface ProgressiveDownloadCallback {
		void readyForReading(FilesDescriptorStatus filesDescriptor, boolean isUpdating);

		void onSuccess();

		void onFailed(Throwable exception);

		void totalBytesForDownload(FilesDescriptorStatus fDescriptorStatus);

		void updateProgressBar(long count, Integer itemId);

		void resumeDownload(FilesDescriptorStatus fDescriptorStatus);
	}

	/**
	 * Supplies the file list and the cover for a download; saveDataBase runs once, when the
	 * leading files are ready.
	 */
	public static interface ProviderFilesDescriptor {
		void newFilesDescriptor(FilesDescriptorStatus fDescriptor) throws Throwable;

		void saveDataBase(FilesDescriptorStatus fDescriptorStatus);

		void downloadCover();
	}

	/**
	 * Notification payload. Its value is a Hashtable of bytes and item id for DOWNLOADING, a long
	 * array for TOTAL_SIZE, the Throwable for FINISHED_FAILED, and null for READY_FOR_READING and
	 * FINISHED_SUCCESS.
	 */
	public class ObserverValue {
		private String id;
		private PublicationDownloadState status;
		private Object value;

		public ObserverValue(String id, PublicationDownloadState status, Object value) {
			super();
			this.id = id;
			this.status = status;
			this.value = value;
		}

		/**
		 * @return el id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return el status
		 */
		public PublicationDownloadState getStatus() {
			return status;
		}

		/**
		 * @return el value
		 */
		public Object getValue() {
			return value;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "id={" + id + "} status={" + status + "} value={" + value + "}";
		}

	}

	/**
	 * Stored by stopDownload as the failure of the stopped download and passed to onFailed.
	 */
	public class DownloadAbortException extends Exception {

		private static final long serialVersionUID = 4942549714529544172L;

		public DownloadAbortException() {
			super();
		}

		public DownloadAbortException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public DownloadAbortException(String detailMessage) {
			super(detailMessage);
		}

		public DownloadAbortException(Throwable throwable) {
			super(throwable);
		}

	}

	/**
	 * Checks first because stopDownload shuts down the shared pool even for an id that is not
	 * running.
	 */
	public void ifIsDownloadingCancel(String callId) {
		if (isDownloading(callId)) {
			stopDownload(callId);
		}
	}
}
