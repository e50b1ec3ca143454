/*
 * Hosts the reader for one issue. onCreate parses the current issue's items on a worker thread,
 * fixes the screen orientation from the page counts, then builds a ReaderJournal on the UI thread
 * and jumps to the stored page. Audio goes through a bound PlayMediaService: playSound creates or
 * shows a PlaybakControlsView whose callbacks drive the service, a Handler task polls the position
 * every 100 ms, and the MediaPlayer listener methods here start, finish and resize playback. Issue
 * and page visit metrics are prepared in onResume and sent in onDestroy, gated by the static
 * mSendMetricEvent flag that onBackPressed re-arms. A static _instance exposes the live activity
 * and its TileFactory, and network changes seen through Observer stop playback.
 */
package com.galdaro.visor.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.galdaro.R;
import com.galdaro.mas.android.library.utils.ThreadUtils;
import com.galdaro.visor.ads.InstertitialWrapper;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.broadcastreceiver.NetworkStateObservable;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.fragments.LoadingDialogFragment;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.pdfrender.TileFactory;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.security.PDFSecurityFactory.PDFSecurityType;
import com.galdaro.visor.services.PlayMediaService;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.views.PlaybakControlsView;
import com.galdaro.visor.views.ReaderJournal;
import com.galdaro.visor.views.VideoEnabledWebChromeClient;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * The activity passes itself to initPlayAudio as the player's listener, and registers itself as an
 * Observer of network state through lookNetworkState.
 */
public class IPVDualPagerActivity extends MetricFragmentActivity implements OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener, OnErrorListener, Observer {

	private static final String LOG_TAG = IPVDualPagerActivity.class.getName();
	private static final boolean DEBUG = false;

	public static final String EXTRA_PDF_SECURITY_VERSION = "pdf_security_version";
	public static final String EXTRA_COME_BOOKSTORE = "comeFromBookstore";

	private static final String VISITEVENTEND_TAG = "visiteventend";
	/**
	 * When true, the next onResume starts the visit metrics and onDestroy ends them. onResume
	 * clears it and onBackPressed sets it again. Being static, it keeps its value when a new
	 * instance of the activity is created.
	 */
	private static boolean mSendMetricEvent = true;

	public ReaderJournal reader;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to the instance being
	 * destroyed, so an older instance cannot clear a newer one.
	 */
	private static IPVDualPagerActivity _instance;

	/**
	 * Set by onBackPressed and cleared in onResume. onPause pops the flow context only while this
	 * and mComeFromBookstore are both true.
	 */
	private static boolean mBackPressed = false;

	/**
	 * Set by startActivity so that touches are swallowed while another screen opens. onResume
	 * clears it.
	 */
	private boolean mTouchDisable;

	/**
	 * True after this activity launches another one. onStop then leaves the audio running instead
	 * of pausing it.
	 */
	private boolean mIsActivityLaunched;

	boolean mComeFromBookstore;

	private TileFactory mTileFactory;

	/**
	 * Assigned in onServiceConnected and null until binding completes. playSound, setHolder,
	 * stopPlaybak and the control callbacks use it without a null check.
	 */
	public static PlayMediaService mMediaService;

	private PDFSecurityType mPDFSecurityType;

	private PlaybakControlsView mPlaybakControls;

	/**
	 * Callback for the single pending startActivityForResult request. It is invoked once and then
	 * cleared.
	 */
	private ActivityResult mActivityResult;

	/**
	 * When non-null, back presses go to this client and the activity stays open.
	 */
	public VideoEnabledWebChromeClient mCurrentWebChromeClient;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PlayMediaService.LocalBinder binder = (PlayMediaService.LocalBinder) service;
			mMediaService = binder.getService();
		}
	};

	private Handler mHandler = new Handler();

	/**
	 * Reposts itself every 100 ms to push the current position into the controls. It keeps running
	 * until removeCallbacks is called, which every stop, completion and error path does.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		@Override
		public void run() {
			mPlaybakControls.updateProgress(mMediaService.getCurrentPosition());
			mHandler.postDelayed(this, 100);
		}
	};

	private IPlaybakControlsCallbacks mPlaybakCallbacks = new IPlaybakControlsCallbacks() {

		@Override
		public void seekTo(int p) {
			// progressToTimer treats p as a percentage of the duration and returns milliseconds
			// for the service.
			int totalDuration = mMediaService.getDuration();
			int currentPosition = progressToTimer(p, totalDuration);

			mMediaService.seekTo(currentPosition);
		}

		@Override
		public void play() {
			// The polling task is posted before play starts so the bar follows from the first
			// tick.
			mHandler.post(mUpdateTimeTask);
			mMediaService.play();

		}

		@Override
		public void pause() {
			mMediaService.pause();
		}

		@Override
		public void close() {
			mPlaybakControls.setVisibility(View.GONE);
			mMediaService.stop();

		}

		@Override
		public void stop() {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mMediaService.stop();
		}

		@Override
		public void reset() {
			// Polling stops first. The player is stopped only if it is playing, and then reset.
			mHandler.removeCallbacks(mUpdateTimeTask);
			// Nos cargamos la mediaPlayer si se estaba reproduciendo algo
			if (mMediaService.isPlaying()) {
				mMediaService.stop();
			}
			mMediaService.reset();
		}
	};

	/**
	 * Registered with the service in playSound and removed in onDestroy. When the service reports
	 * a stop, polling halts and the controls are hidden.
	 */
	private PlayMediaService.PlayStopped mPlayStopped = new PlayMediaService.PlayStopped() {

		@Override
		public void onStop() {

			mHandler.removeCallbacks(mUpdateTimeTask);
			if (mPlaybakControls != null)
				mPlaybakControls.setVisibility(View.GONE);

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Any configuration change stops playback. If no video was playing, the controls are also
		// closed and the network observer added by lookNetworkState is dropped.
		mHandler.removeCallbacks(mUpdateTimeTask);

		if (mMediaService != null) {
			if (!mMediaService.isPlayingVideo()) {
				if (mPlaybakControls != null) {
					mPlaybakControls.closeControls();
					VisorApp.getInstance().deleteNetworkStateObserver(this);
				}
			}
			mMediaService.stop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so that onCreate can restore the flow context before the worker thread reads
		// the current issue.
		VisorApp.getInstance().manager.saveFlowContext(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so that it applies to the window.
		if (VersionUtils.isBeforeGingerbread())
			setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			mComeFromBookstore = getIntent().getExtras().getBoolean(EXTRA_COME_BOOKSTORE, false);
			// A missing extra gives 0 to PDFSecurityType.fromInteger.
			mPDFSecurityType = PDFSecurityType.fromInteger(getIntent().getExtras().getInt(EXTRA_PDF_SECURITY_VERSION,
					0));
		}

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// ClearResources
		ImageLoaderWrapper.clearMemoryCache();
		// onDestroy restores this download thread priority.
		ProgressiveDownload.getInstance().setLowerPriorityThreads();

		if (savedInstanceState != null) {
			VisorApp.getInstance().manager.restoreFlowContext(savedInstanceState);
		}
		_instance = this;

		VisorApp.getInstance().config.loadPayloadInLevel(ResourceResolver.Level.ISSUE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// The dialog stays visible until onCreateAsyncCompleted dismisses it on the UI thread.
		LoadingDialogFragment.show(getSupportFragmentManager());

		new Thread(new Runnable() {

			@Override
			public void run() {
				ThreadUtils.silentSleep(100);
				// The factory is created on the worker thread, so getTileFactory returns null
				// until this line has run.
				mTileFactory = new TileFactory(1024, 1024);
				IssueParserSax2 saxParser = new IssueParserSax2(VisorApp.getInstance().manager.getCurrentIssue());

				IssueItems issueItems;
				// A parse error, or an empty result list where get(0) throws, falls back to an
				// empty IssueItems.
				try {
					issueItems = saxParser.parse().get(0);
				} catch (Exception e) {
					issueItems = new IssueItems();
				}

				// If counting throws, a count stays 0 and drives the orientation choice below.
				int numPagesPortrait = 0;
				int numPagesLandscape = 0;
				try {
					numPagesPortrait = issueItems.getTotalPageNumByOrientation(DeviceUtils.Orientation.PORTRAIT);

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					numPagesLandscape = issueItems.getTotalPageNumByOrientation(DeviceUtils.Orientation.LANDSCAPE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Fijar la orientacion si la edicion solo tiene paginas en una de ellas
				if (numPagesPortrait == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (numPagesLandscape == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

				onCreateAsyncCompleted(issueItems);
			}
		}).start();
	}

	/**
	 * Views must be created on the UI thread, so this posts there. It builds the reader, shows the
	 * item id and stack page from the app context, and starts autoplay 300 ms later.
	 */
	private void onCreateAsyncCompleted(final IssueItems issueItems) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				reader = new ReaderJournal(getBaseContext());
				reader.initView(issueItems);
				reader.setActivity(IPVDualPagerActivity.this);
				setContentView(reader);
				LoadingDialogFragment.dismissDialogFragment(getSupportFragmentManager());
				reader.goToPage(VisorApp.getContext().getItemId(), VisorApp.getContext().getIndexStackPage());
				reader.postDelayed(new Runnable() {

					@Override
					public void run() {
						reader.startAutoplay();
					}
				}, 300);
			}
		});

	}

	public static IPVDualPagerActivity getInstance() {
		return _instance;
	}

	/**
	 * This dereferences _instance, so it can only be called while an activity instance is live.
	 */
	public static TileFactory getTileFactory() {
		return _instance.mTileFactory;
	}

	public PDFSecurityType getPDSecurityType() {
		return mPDFSecurityType;
	}

	/**
	 * Metodo para el envio del evento de acceso a la edicion de la revista 1/2
	 */
	private void sendEventVisitIssueStart() {
		// newEvent may return null, and then no start event is sent.
		MetricEvent visitEventStart = MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITISSUESTART);
		if (visitEventStart != null) {
			visitEventStart.setPubCtx(VisorApp.getContext().getPubCtx());
			visitEventStart.send();
		}
	}

	/**
	 * Metodo para el envio del evento de acceso a la edicion de la revista 2/2
	 */
	private void sendEventVisitIssueEnd() {
		// This is the lazy event stored by initEventVisitIssueEnd. Its end time is stamped just
		// before sending, so it spans from preparation to this call.
		MetricEvent visitEventEnd = MetricManager.getInstance().getLazyEvent(VISITEVENTEND_TAG);
		if (visitEventEnd != null) {
			visitEventEnd.getTimeCtx().setEnd(new Date());
			visitEventEnd.send();
		}

		VisorMASHelper.sendReadIssue();
		VisorMASHelper.sendReadSection();
	}

	/**
	 * Metodo para preparar el evento de cierre de la revista
	 */
	private void initEventVisitIssueEnd() {
		PubCtx pubCtx = VisorApp.getContext().getPubCtx();

		// Unlike the start event, this result is used without a null check.
		MetricEvent visitEventEnd = MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITISSUEEND);
		visitEventEnd.setPubCtx(pubCtx);

		MetricManager.getInstance().addLazyEvent(VISITEVENTEND_TAG, visitEventEnd);

		VisorMASHelper.startReadIssue(pubCtx);
	}

	/**
	 * Envio el evento de visita de la pagina
	 */
	public static void sendEventVisitPage() {
		// This reads the lazy event stored by initEventVisitPage under the VISITPAGE literal and
		// closes it with the current flow context and the end time.
		MetricEvent visitPage = MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.VISITPAGE.getLiteral());

		if (visitPage != null) {
			visitPage.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());
			visitPage.setIssueCtx(VisorApp.getInstance().manager.getCurrentContext().getIssueCtx());
			visitPage.getTimeCtx().setEnd(new Date());
			visitPage.send();
		}

		PubCtx pubCtx = VisorApp.getContext().getPubCtx();
		IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

		VisorMASHelper.setContextToReadPage(pubCtx, issueCtx);
		VisorMASHelper.sendReadPage();
		// When the page is null, the failure is logged and the per-page events and the issue page
		// counter are skipped.
		if (issueCtx.getPage() != null) {
			VisorMASHelper.sendAllEventsFromPage(issueCtx);
			VisorMASHelper.incReadIssuePageCounter(issueCtx);
		} else {
			LogUtils.LOGWTF(LOG_TAG, "Error en el sendEventVisitPage : issueCtx.getPage() es null");
		}

	}

	/**
	 * what records how the page was reached. onResume passes "normal".
	 */
	public static void initEventVisitPage(String what) {
		MetricEvent visitPage = MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITPAGE);
		visitPage.setEventData(new EventDataWhat(what));
		MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.VISITPAGE.getLiteral(), visitPage);

		VisorMASHelper.startReadPage();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, PlayMediaService.class);
		// Binding is asynchronous, so mMediaService stays null until onServiceConnected runs.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		PubCtx pubCtx = VisorApp.getContext().getPubCtx();
		IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

		VisorMASHelper.setContextToReadPage(pubCtx, issueCtx);
		VisorMASHelper.pauseBackgroundReadIssue();

		// The flow context is popped only when the user leaves with back after arriving from the
		// bookstore.
		if (mBackPressed && mComeFromBookstore) {
			VisorApp.getManager().popContext();
		}

	}

	@Override
	protected void onResume() {
		// These flags are reset on every return to the foreground, undoing startActivity and
		// onBackPressed.
		mTouchDisable = false;
		mIsActivityLaunched = false;
		mBackPressed = false;
		super.onResume();

		InstertitialWrapper.loadInterstitialAds(this);

		// This runs only while the flag is set, which is the first resume or the first after a
		// back press. Start is sent and the end and page events are prepared; later resumes skip
		// this.
		if (mSendMetricEvent) {
			sendEventVisitIssueStart();
			initEventVisitIssueEnd();
			initEventVisitPage("normal");

			mSendMetricEvent = false;
		}
	}

	@Override
	protected void onStop() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Audio keeps playing when this activity launched another one itself; otherwise it is
		// paused.
		if (mMediaService != null && mMediaService.isPlaying() && !mIsActivityLaunched) {
			mMediaService.pause();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The flag is true here only after onBackPressed set it, or if onResume never cleared it.
		// Then the pending page and issue-end events are sent.
		if (mSendMetricEvent) {
			sendEventVisitPage();
			sendEventVisitIssueEnd();
		}

		if (mMediaService != null) {
			mMediaService.removePlayStoppedListener(mPlayStopped);
		}
		unbindService(mConnection);

		VisorApp.getInstance().deleteNetworkStateObserver(this);

		if (_instance == this) {
			_instance = null;
		}

		ProgressiveDownload.getInstance().restorePriorityThreads();

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		saveOrCreateCurrentBookmark();
		MetricEvent visitNavigator = MetricManager.getInstance().getLazyEvent("visitnavigator");
		if (visitNavigator != null) {
			visitNavigator.getTimeCtx().setEnd(new Date());
			visitNavigator.send();
		}
	}

	/**
	 * Stores the current item id and stack page under the unique key of the current dummy, taken
	 * from the manager's current flow context.
	 */
	public static void saveOrCreateCurrentBookmark() {
		FlowContext fContext = VisorApp.getInstance().manager.getCurrentContext();
		SharedPreferencesWrapper.updateOrCreateBookmark(fContext.getUniqueKeyOfCurrentDummy(), fContext.getItemId(),
				fContext.getIndexStackPage());
	}

	@Override
	public void onBackPressed() {

		if (mCurrentWebChromeClient != null) {
			mCurrentWebChromeClient.onBackPressed();
		} else {
			saveOrCreateCurrentBookmark();
			// The tile factory is released before the activity finishes.
			mTileFactory.destroy();

			MetricEvent visitNavigator = MetricManager.getInstance().getLazyEvent("visitnavigator");
			if (visitNavigator != null) {
				visitNavigator.getTimeCtx().setEnd(new Date());
				visitNavigator.send();
			}
			// Re-arming the flag makes onDestroy send the end events and lets the next instance's
			// onResume start new ones.
			mSendMetricEvent = true;
			mBackPressed = true;
			super.onBackPressed();
		}
	}

	public interface IPlaybakControlsCallbacks {
		void seekTo(int p);

		void play();

		void pause();

		void close();

		void stop();

		void reset();

	}

	/**
	 * With controls requested, the view is created on first use or shown with an indeterminate
	 * bar. Without them, any existing view is hidden. The previous sound is then paused or stopped
	 * before the new one is initialised with this activity as listener.
	 */
	public void playSound(final String soundPath, boolean controls, boolean loop, EventDataPlay evtDataPlay,
			PageItem pageItem) {

		if (mPlaybakControls == null && controls) {
			mPlaybakControls = new PlaybakControlsView(this, mPlaybakCallbacks);
			reader.addView(mPlaybakControls);
		} else if (mPlaybakControls != null && controls) {
			mPlaybakControls.setIndeterminateProgressBar();
			mPlaybakControls.setVisibility(View.VISIBLE);
		} else if (mPlaybakControls != null) {
			mPlaybakControls.setVisibility(View.GONE);
		}

		// Parar el timer si habia una musica reproduciendose
		if (mUpdateTimeTask != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		// A playing video is always stopped. Otherwise the player is paused when controls are
		// requested and stopped when they are not.
		if (!mMediaService.isPlayingVideo()) {
			if (controls) {
				// Pausar el mediaplayer en caso de estar reproduciendose
				mMediaService.pause();
			} else {
				mMediaService.stop();
			}

		} else {
			mMediaService.stop();
		}

		// Nuevos objetos para el controllarea de la musica
		mMediaService.initPlayAudio(soundPath, this, this, this, this, evtDataPlay, pageItem);
		mMediaService.addPlayStoppedListener(mPlayStopped);
		mMediaService.setLoop(loop);

	}

	/**
	 * The duration is truncated to whole seconds before scaling. For example, progress 50 with
	 * 183500 ms gives 183 s, 0.5 × 183 = 91.5, cast to 91, and returns 91000 ms.
	 */
	private int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return millis
		return currentDuration * 1000;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// Playback starts as soon as the player is prepared. The controls get the duration in
		// milliseconds as their maximum and begin polling.
		mMediaService.play();
		if (mPlaybakControls != null) {

			mPlaybakControls.setPlaying();
			mHandler.post(mUpdateTimeTask);
			mPlaybakControls.setMaxProgress(mMediaService.getDuration());
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Polling stops, the service records the play event, and the controls close while network
		// observation ends.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mMediaService.sendAudioPlayEvent();
		if (mPlaybakControls != null) {
			mPlaybakControls.closeControls();
			VisorApp.getInstance().deleteNetworkStateObserver(this);
		}

	}

	/**
	 * If audio is playing, only the service stop is issued. Otherwise polling stops and the
	 * controls close if they are visible.
	 */
	public void stopPlaybak() {
		if (mMediaService.isPlaying()) {
			mMediaService.stop();
		} else {
			mHandler.removeCallbacks(mUpdateTimeTask);
			if (mPlaybakControls != null && mPlaybakControls.getVisibility() != View.GONE) {
				mPlaybakControls.closeControls();
			}
		}

	}

	/**
	 * This observer is removed again in onConfigurationChanged, onCompletion and onDestroy.
	 */
	public void lookNetworkState() {
		VisorApp.getInstance().registerNetworkStateObserver(this);
	}

	public void setHolder(SurfaceHolder mHolder) {
		mMediaService.setHolder(mHolder);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// The width stays at the surface frame's right edge and the height follows the video
		// aspect. For example, 1280×720 with right 1080 gives 720/1280 × 1080 = 607.5, cast to
		// 607.
		mMediaService.getHolder().setFixedSize(
				mMediaService.getHolder().getSurfaceFrame().right,
				(int) ((((float) height / width) * mMediaService.getHolder().getSurfaceFrame().right)));

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mPlaybakControls != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mPlaybakControls.setVisibility(View.GONE);
			mMediaService.sendAudioPlayEvent();
		}
		// Returning false tells MediaPlayer the error was not handled, which on Android leads it
		// to call its completion listener.
		return false;
	}

	public interface ActivityResult {
		void onResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// All touches are consumed without dispatch while mTouchDisable is set.
		return !mTouchDisable && super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivity(Intent intent) {

		mTouchDisable = true;
		mIsActivityLaunched = true;
		// Media stops for any explicit component other than the full-screen video player. Intents
		// with no component leave it playing.
		if (mMediaService != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().compareTo(VideoPlayerFullScreen.class.getName()) != 0) {
			mMediaService.stop();
		}

		super.startActivity(intent);
	}

	/**
	 * Only one callback is kept, so a second request before the first result replaces it.
	 */
	public void startActivityForResult(Intent intent, int requestCode, ActivityResult callback) {
		mActivityResult = callback;
		mIsActivityLaunched = true;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only requests started through the callback overload have a stored callback, which is
		// cleared after one use.
		mActivityResult.onResult(requestCode, resultCode, data);
		mActivityResult = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only network state notifications stop playback; other observables are ignored.
		if (observable instanceof NetworkStateObservable) {
			stopPlaybak();
		}
	}
}
