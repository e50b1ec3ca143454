/*
 * A list row that shows one add-on's cover, its optional name and a download progress bar, and
 * acts on taps according to the add-on's download state. mDummyState drives everything: click()
 * reloads it from DBWrapper and then opens the reader, starts or resumes a download, or offers an
 * update, and updateButtonStatus() turns the state into progress-bar visibility. The row observes
 * both ProgressiveDownload and the bookstore manager. update() takes their notifications on a
 * background path and posts UI changes through the parent activity. onDetachedFromWindow()
 * unregisters both observers.
 */
package com.galdaro.visor.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.fragments.SingleViewFragment;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.views.MessageBar.OnMessageClickListener;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Clase que personaliza la vista para cada uno de los contenidos adicionales, en concreto su layout para SingleView.
 */
public class AddonsRowView extends RelativeLayout implements Observer
{
	/**
	 * Cover view, sized in initView from the weekly or single dimensions depending on
	 * SingleViewFragment.isWeekly.
	 */
	AutoCropImageView mCover;
	ProgressBar mProgressBar;
	/**
	 * Descriptor of the add-on; its name, cover thumbnail path and id are read here.
	 */
	public DummyType mDummy;

	private TextView mName;
	/**
	 * Running sum of the byte counts from DOWNLOADING notifications, used as the progress bar
	 * value. It starts at 0 and is reset when a download finishes or fails.
	 */
	private int mAmountDownload;

	/**
	 * Used to start the reader and to post view changes with runOnUiThread from observer and
	 * flow-manager callbacks.
	 */
	private Activity mParentActivity;
	/**
	 * Unique add-on key used with DBWrapper, ProgressiveDownload and MAS events; update() ignores
	 * notifications whose id differs from it.
	 */
	private String mKey;
	/**
	 * Current download state; set from the constructor argument, reloaded from the database on
	 * each click and changed by observer callbacks.
	 */
	private ProgressiveDownload.DownloadStates mDummyState;

	/**
	 * Only calls the superclass constructor: no layout is inflated and every field keeps its
	 * default value.
	 */
	public AddonsRowView(Context context)
	{
		super(context);
	}

	/**
	 * Fields are assigned before initView because initView reads mDummy and ends in
	 * updateButtonStatus, which switches on mDummyState. Observation of ProgressiveDownload is not
	 * set up here; click and updateButtonStatus add it when a download begins.
	 */
	public AddonsRowView(Context context, String dummyKey, Activity cabeceraActivity, DummyType dummy, ProgressiveDownload.DownloadStates dbState)
	{
		super(context);

		mDummy = dummy;
		mParentActivity = cabeceraActivity;
		mKey = dummyKey;
		mAmountDownload = 0;
		mDummyState = dbState;

		initView();

		// add observer to the Bookstore Manager
		VisorApp.getInstance().manager.addBookstoreObserver(this);

		// The cover URL is the application base URL with the dummy's thumbnail path appended.
		ImageLoaderWrapper.displayImage(VisorApp.getContext().getUrlBase() + mDummy.getCoverthmb(), mCover);
	}

	private void initView()
	{
		// Inflating with attachToRoot true makes the layout's views children of this row, so the
		// findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.addons_row, this, true);
		mName = (TextView) findViewById(R.id.addons_row_name);

		// Check for name needs to be before cover...
		if (AppConfig.getInstance().showAddonsName())
		{
			mName.setText(mDummy.getName());
			ResourceResolver.setStyleToTextViewByLevel(mName, "single_addon_page_title", ResourceResolver.Level.PUBLICATION_TYPE);
		}
		else
			mName.setVisibility(GONE);

		// getDimension returns pixels as a float, which the int cast truncates.
		int width = (int) getResources().getDimension(SingleViewFragment.isWeekly ? R.dimen.weekly_addon_cover_width : R.dimen.single_addon_cover_width);
		int height = (int) getResources().getDimension(SingleViewFragment.isWeekly ? R.dimen.weekly_addon_cover_height : R.dimen.single_addon_cover_height);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

		if (AppConfig.getInstance().showAddonsName())
			lp.addRule(RelativeLayout.BELOW, mName.getId());

		mCover = (AutoCropImageView) findViewById(R.id.addons_row_cover);
		mCover.setLayoutParams(lp);

		// mProgressBar must be assigned before updateButtonStatus runs, because most states touch
		// it.
		mProgressBar = (ProgressBar) findViewById(R.id.addons_row_progress);

		updateButtonStatus();
	}

	/**
	 * Stores the selected add-on id and then acts on the state stored in the database, not on the
	 * cached one.
	 */
	public void click()
	{
		// save the id
		VisorApp.getManager().setIdAddonSelected(mDummy.getId());

		mDummyState = DBWrapper.getStateForDownload(mKey);

		switch(mDummyState)
		{
			// Ready or read add-ons open at once; for DOWNLOADING_AND_READY_FOR_READING the status
			// update also re-registers and restarts the progressive download.
			case DOWNLOADING_AND_READY_FOR_READING:
			case READ:
				openPublication();
				updateButtonStatus();
				break;

			// Starting a download records a MAS download event and registers this row with
			// ProgressiveDownload before items are requested, so progress notifications reach
			// update().
			case NONE:
				if (VisorApp.getManager().canDownloadAddon())
				{
					PubCtx pubCtx = VisorApp.getManager().getCurrentContext().getPubCtx();
					VisorMASHelper.startDownloadEvent(mKey, pubCtx, CabeceraActivity.PURCHASE_TYPE.FREE);

					mDummyState = DownloadStates.DOWNLOADING;

					ProgressiveDownload.getInstance().addObserver(this);

					VisorApp.getInstance().manager.getIssueItemsForDummy(mKey, true, false, new IFlowManager.AdapterFlowManagerCallback()
					{
						@Override
						public void onError(Throwable exception)
						{
							// Network failures show the no-connection message only if it is not
							// already showing; tapping it resets the app. Any error, network or
							// not, returns the row to NONE.
							if (NetworkUtils.isNetworkException(exception))
							{
								mParentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (!VisorApp.getInstance().isShowingNoConnectionMessage())
										{
											VisorApp.getInstance().showNoConnectionMessagePermanently(mParentActivity, new OnMessageClickListener()
											{
												@Override
												public void onMessageClick(Parcelable token)
												{
													VisorApp.getInstance().resetApp(mParentActivity, false);
												}
											});
										}
									}
								});
							}

							mParentActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// set progress condition to idle
									mDummyState = DownloadStates.NONE;
									updateButtonStatus();
								}
							});
						}
					});

					// With the state now DOWNLOADING, this shows the progress bar at 0.
					updateButtonStatus();
				}
				break;

			// Resumes like the NONE case, but without the canDownloadAddon check and without
			// recording a new MAS download event.
			case NEED_RESUME:
				mDummyState = DownloadStates.DOWNLOADING;
				ProgressiveDownload.getInstance().addObserver(this);

				VisorApp.getInstance().manager.getIssueItemsForDummy(mKey, true, false, new IFlowManager.AdapterFlowManagerCallback()
				{
					@Override
					public void onError(Throwable exception)
					{
						if (NetworkUtils.isNetworkException(exception))
						{
							mParentActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (!VisorApp.getInstance().isShowingNoConnectionMessage())
										VisorApp.getInstance().showNoConnectionMessagePermanently(mParentActivity, new OnMessageClickListener()
										{
											@Override
											public void onMessageClick(Parcelable token)
											{
												VisorApp.getInstance().resetApp(mParentActivity, false);
											}
										});
								}
							});
						}

						mParentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mDummyState = DownloadStates.NONE;
								updateButtonStatus();
							}
						});
					}
				});
				updateButtonStatus();

				break;

			// Taps during a download do nothing, so a second download is not started.
			case DOWNLOADING:
				break;

			// Both update states show a dialog. Its positive button fetches a fresh issue.xml; its
			// negative button depends on the state, set below.
			case CAN_UPDATE:
			case MUST_UPDATE:
				if (VisorApp.getManager().canDownloadAddon())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(ResourceResolver.getTextByLevel("text_update_title"));
					builder.setMessage(ResourceResolver.getTextByLevel("text_update_available_pub"));
					builder.setPositiveButton(ResourceResolver.getTextByLevel("text_dialog_update_button"), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface, int id)
						{
							dialogInterface.dismiss();

							// Connectivity is checked before the worker thread starts; offline,
							// only an informational dialog is shown.
							if (NetworkUtils.isConnected())
							{
								Thread thread = new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										Cursor addons = null;
										try
										{
											ResourcesManager resManager = ResourcesManager.getInstance();
											IssueItems issueItems = null;
											// a. Obtain all downloaded pub descriptors
											addons = DBWrapper.getDownloadedPubs(mKey);

											if (addons != null && addons.moveToFirst())
											{
												// b. Obtain the updated issue.xml
												String issueXMLAbsoluteURL = addons.getString(addons.getColumnIndex("absoluteissueurl"));

												//we have to get the updated version of this Addon
												String pathname = "quioscos/temp/" + mKey;
												File freshIssue = resManager.getResourceFromURL(issueXMLAbsoluteURL, pathname);
												IssueParserSax2 parser = new IssueParserSax2(new FileInputStream(freshIssue));

												issueItems = parser.parse().get(0);

												// Populate DB with the new Issue.xml and PUB descriptors
												DBWrapper.updateDatabaseTables(mKey, issueItems);

												// The update download starts only when the database
												// reports updatable descriptors and no download
												// event exists yet for this key.
												if (DBWrapper.checkUpdatablePubDescriptors() && !VisorMASHelper.existsDownloadEvent(mKey))
												{
													PubCtx pubCtx = VisorApp.getManager().getCurrentContext().getPubCtx();
													VisorMASHelper.startDownloadEvent(mKey, pubCtx, CabeceraActivity.PURCHASE_TYPE.FREE);

													ProgressiveDownload.getInstance().addObserver(AddonsRowView.this);
													mDummyState = DownloadStates.DOWNLOADING;
													startUpdateDownload();
												}
											}
											else
												Log.wtf("ADDONS", "'addons' cursor is null or empty");
										}
										catch (Throwable throwable)
										{
											// Any failure while checking for an update falls back
											// to opening the copy already downloaded.
											throwable.printStackTrace();
											openPublication();
										}
										finally
										{
											// The cursor is closed whether the update succeeded or
											// failed.
											if (addons != null)
												addons.close();
										}
									}
								});
								thread.start();
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(AddonsRowView.this.getContext());
								builder.setTitle(R.string.text_disconnected_info);
								builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.setCanceledOnTouchOutside(true);
								dialog.show();
							}
						}
					});

					// mDummyState here is the value read from the database at the start of click.
					// CAN_UPDATE lets the user read the current version instead, while MUST_UPDATE
					// only offers cancel.
					if (mDummyState == DownloadStates.CAN_UPDATE)
					{
						builder.setNegativeButton(ResourceResolver.getTextByLevel("text_update_read"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								openPublication();
							}
						});
					}
					else if (mDummyState == DownloadStates.MUST_UPDATE)
					{
						builder.setNegativeButton(ResourceResolver.getTextByLevel("text_update_cancel"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
					}

					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();

					// For both update states this hides the progress bar and pops any pending lazy
					// MAS event.
					updateButtonStatus();
				}
				break;

			default:
				SystemUtils.sendHandledException("Estado no contemplado: " + mDummyState);
				updateButtonStatus();
		}
	}

	/**
	 * Maps mDummyState to the progress bar and its side effects; NEED_RESUME leaves the view as it
	 * is.
	 */
	public void updateButtonStatus()
	{
		switch(mDummyState)
		{
			case DOWNLOADING:
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.VISIBLE);
				break;

			case NEED_RESUME:
				break;

			case READ:
			case NONE:
			case CAN_UPDATE:
			case MUST_UPDATE:
				mProgressBar.setVisibility(View.INVISIBLE);
				// When the add-on is idle, a lazy MAS event still held for this key is removed.
				if (MASClient.MAS().hasEventLazy(mKey))
				{
					MASClient.MAS().popEventLazy(mKey);
				}
				break;

			// Restarts the progressive download for this key; registering again is harmless
			// because java.util.Observable ignores an observer it already holds.
			case DOWNLOADING_AND_READY_FOR_READING:
				ProgressiveDownload.getInstance().addObserver(this);
				ProgressiveDownload.getInstance().start(mKey, null, null);
				break;

			default:
				SystemUtils.sendHandledException("Estado no contemplado: " + mDummyState);

		}
	}

	/**
	 * Receives two payload types: a String id, which means the download state changed, or a
	 * ProgressiveDownload.ObserverValue with progress details.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		if (data instanceof String)
		{
			String id = (String) data;
			// Comprobamos que pertenezca a nuestro "addon", por si hay más en marcha
			if (mParentActivity != null && id.equalsIgnoreCase(mKey))
			{
				// The fresh state is read from ProgressiveDownload and applied on the UI thread.
				mParentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mDummyState = ProgressiveDownload.getInstance().getStateForId(mKey);
						updateButtonStatus();
					}
				});
			}
		}
		else
		{
			// Unlike the String branch, this id match is case-sensitive.
			final ProgressiveDownload.ObserverValue obsVal = (ProgressiveDownload.ObserverValue) data;

			if (obsVal.getId().equals(mKey))
			{
				switch (obsVal.getStatus())
				{
					case WAITING:
					case STARTING_OPERATION:
						break;
					// Index 1 of the long array holds the total size, which becomes the bar
					// maximum; intValue keeps only the low 32 bits, so sizes above
					// Integer.MAX_VALUE do not fit.
					case TOTAL_SIZE:
						mParentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								long[] info = (long[]) obsVal.getValue();
								Long totalSize = Long.valueOf(info[1]);
								mProgressBar.setMax(totalSize.intValue());
								mProgressBar.setVisibility(View.VISIBLE);
							}
						});
						break;
					// Updates only the state, without posting to the UI thread; the next click
					// will open the publication.
					case READY_FOR_READING:
						mDummyState = DownloadStates.DOWNLOADING_AND_READY_FOR_READING;
						break;
					// Each notification carries the bytes of one chunk, which are added to the
					// running total; for example, chunks of 4096 and 2048 bytes put the bar at
					// 6144.
					case DOWNLOADING:
						mParentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Hashtable<String, Object> value = (Hashtable<String, Object>) obsVal.getValue();
								Long downloaded = (Long) value.get("bytes_downloaded");
								mAmountDownload += downloaded.intValue();
								mProgressBar.setProgress(mAmountDownload);
							}
						});
						break;
					// A failed download returns the row to NONE and clears the byte total, so a
					// retry counts from zero.
					case FINISHED_FAILED:
						mParentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// set progress condition to idle
								mDummyState = DownloadStates.NONE;
								mAmountDownload = 0;
								mProgressBar.setVisibility(View.INVISIBLE);
							}
						});
						break;
					// After success the state is recomputed by the manager from the dummy id, and
					// the byte total is cleared.
					case FINISHED_SUCCESS:
						mParentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mDummyState = VisorApp.getManager().getStateOfDummy(mDummy.getId());
								mAmountDownload = 0;
								mProgressBar.setVisibility(View.INVISIBLE);
							}
						});
						break;
					default:
						SystemUtils.sendHandledException("Estado no contemplado: " + obsVal.getStatus());
				}
			}
		}
	}

	/**
	 * Unregisters from both observables so a detached row gets no more callbacks, and cancels any
	 * cover load still pending.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		ProgressiveDownload.getInstance().deleteObserver(this);
		VisorApp.getManager().removeBookstoreObserver(this);
		if (mCover != null)
		{
			ImageLoaderWrapper.cancelDisplayTask(mCover);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Requests the items again with the third argument set to true; errors are handled as in click
	 * and return the row to NONE.
	 */
	private void startUpdateDownload()
	{
		VisorApp.getInstance().manager.getIssueItemsForDummy(mKey, true, true, new IFlowManager.AdapterFlowManagerCallback()
		{
			@Override
			public void onError(Throwable exception)
			{
				if (NetworkUtils.isNetworkException(exception))
				{
					mParentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!VisorApp.getInstance().isShowingNoConnectionMessage())
								VisorApp.getInstance().showNoConnectionMessagePermanently(mParentActivity, new OnMessageClickListener()
								{
									@Override
									public void onMessageClick(Parcelable token)
									{
										VisorApp.getInstance().resetApp(mParentActivity, false);
									}
								});
						}
					});
				}

				mParentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// set progress condition to idle
						mDummyState = DownloadStates.NONE;
						updateButtonStatus();
					}
				});
			}
		});
	}

	/**
	 * Passes the security version stored for this key to the reader, then marks as read the key
	 * returned by getUniqueKeyOfCurrentDummy, which is not necessarily mKey.
	 */
	private void openPublication()
	{
		Intent i = new Intent(mParentActivity, IPVDualPagerActivity.class);
		int pdfSecurityType = DBWrapper.getSecurityVersionFor(mKey);
		i.putExtra("pdf_security_version", pdfSecurityType);
		mParentActivity.startActivity(i);

		DBWrapper.markDummyAsRead(VisorApp.getContext().getUniqueKeyOfCurrentDummy());
	}
}
