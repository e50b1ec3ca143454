/*
 * Builds one issue's page: cover, title, price label and a round progress button whose icon and
 * click action follow the download state (mDummyState) and whether the issue counts as purchased
 * (mIsPurchase). The constructor subscribes to login, download and bookstore notifications. It
 * then either treats a downloaded state as purchased or asks the billing service, whose callback
 * fills the price label and refreshes the button. update() receives an issue id string, an integer
 * login status or a download ObserverValue, moves the state and calls updateButtonStatus on the UI
 * thread. onClick reloads the state from the database and then buys, opens, downloads or offers an
 * update, and onDetachedFromWindow removes the registrations.
 */
package com.galdaro.visor.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.galdaro.R;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.ProtecFragmentActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.billing.BillingItems;
import com.galdaro.visor.billing.VisorBillingService;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.fragments.ContentMenuTilesFragment;
import com.galdaro.visor.fragments.SingleViewFragment;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.onepf.oms.appstore.googleUtils.IabResult;

/**
 * Serves as its own Observer for several sources and as the cover's click listener, so update()
 * has to tell the sources apart by the runtime type of the data.
 */
public class SingleViewPage extends RelativeLayout implements Observer, View.OnClickListener {

	private static final String LOG_TAG = "SingleViewPage";
	private TextView mPriceLabel;
	private TextView mTitleLabel;
	private TextView mDescription;
	/**
	 * Download key of the issue; notifications are matched against it, and database and download
	 * lookups use it.
	 */
	private String mKey;
	private DummyType mDummy;
	private ImageView mCover;
	/**
	 * State that drives the button; update(), onClick and the update thread all change it, and
	 * updateButtonStatus reads it.
	 */
	private DownloadStates mDummyState;
	private ProgressWheel mDownloadProgress;
	/** Bytes of the issue downloaded so far: those already there when it started, plus each file that lands. */
	private long mBytesDownloaded;
	private Drawable mDownloadIcon;
	private Drawable mReadIcon;
	private Drawable mResumeIcon;
	private Drawable mForbiddenIcon;
	private Drawable mBuyIcon;
	private Activity mParentActivity;
	private BillingItems mBillingItems;
	/**
	 * Boxed so that it can be null. initView calls updateButtonStatus before the constructor
	 * assigns this flag, so that first call sees null and hides the progress wheel.
	 */
	private Boolean mIsPurchase;
	/**
	 * Rim and bar colors come from config, with hex fallbacks, and are applied only in the
	 * download states.
	 */
	private int mRimColor;
	private int mBarColor;

	private Publication mPublication;
	private PublicationType mPublicationType;

	/**
	 * Shared by all pages and built by the first constructor call that finds it null; the stub
	 * image shows while a cover loads.
	 */
	private static DisplayImageOptions mDisplayImageOptions;
	/**
	 * Passed to startDownloadEvent; the billing callback and purchased() set it.
	 */
	private CabeceraActivity.PURCHASE_TYPE mDownloadType = null; // sera null hasta que se actualice el estado

	/**
	 * Raw publication date, which formatDate parses as yyyyMMdd.
	 */
	private String mDatePubString;

	/**
	 * Prefix that is joined with the dummy's cover path to form the cover image URL.
	 */
	private String mUrlTPU;

	/**
	 * Layout-inflation constructor; it leaves every field unset, and all the setup lives in the
	 * other constructor.
	 */
	public SingleViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Order matters here: the dummy, key and state are set before initView reads them, and the
	 * status returned by starting the download seeds the progress wheel.
	 */
	public SingleViewPage(
			String key,
			Activity a,
			PublicationType pt,
			Publication pub,
			String urlTpu,
			DownloadStates downloadState) {
		super(a);
		mParentActivity = a;
		// Picks the dummy for the current edc; the title fallback, the cover URL and the selected
		// dummy id all come from it.
		mDummy = pub.getDummyByDefault(VisorApp.getManager().getCurrentContext().getCurrentEdc());
		mUrlTPU = urlTpu;
		mDummyState = downloadState;
		mKey = key;

		this.mDatePubString = pub.getDate();
		this.mPublicationType = pt;
		this.mPublication = pub;

		LoginManager.getInstance().addObserver(this);
		ProgressiveDownload.getInstance().addObserver(this);

		// Calls start with the key and two nulls; the returned status may be null, in which case
		// initView leaves the wheel's max and progress untouched.
		ProgressiveDownload.FilesDescriptorStatus fdStatus = ProgressiveDownload.getInstance().start(mKey, null, null);

		VisorApp.getManager().addBookstoreObserver(this);

		// opciones de imagen con la portada por defecto
		if (mDisplayImageOptions == null) {
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.place_holder_singleview)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
		}

		// initView must run before initImages, which looks up a view in the inflated layout. The
		// icons are still null during initView's own refresh, so the refresh below, for downloaded
		// issues, is what actually shows the read icon.
		initView(fdStatus);
		initImages();
		mParentActivity.registerForContextMenu(this);

		// Solo consultar Google play si el dummy no esta descargado
		if (mDummyState == DownloadStates.READ || mDummyState == DownloadStates.DOWNLOADING_AND_READY_FOR_READING) {
			mIsPurchase = true;
			updateButtonStatus();
		} else {
			mIsPurchase = false;
			// While billing setup is still running, the check waits for its finished callback;
			// otherwise it runs now.
			if (VisorBillingService.getInstance().isSetupFinished()) {
				checkBillingPublication(mPublicationType, mPublication);
			} else {
				VisorBillingService.getInstance().addOnFinishedListener(new VisorBillingService.BillingServiceSetupListener() {
					@Override
					public void onFinished() {
						checkBillingPublication(mPublicationType, mPublication);
					}
				});
			}
		}

		// Addon downloads follow the provisional flag; the billing success callback calls this
		// again with the store's answer.
		setAllowDownloadAddons(mIsPurchase);
	}

	/**
	 * Picks the price label text and also stores the purchase flag that later refreshes read. Zero
	 * billing items gives the cannot-download text. Purchased with an empty price gives empty
	 * text, and purchased with a price gives the shop text plus a period. Not purchased, with
	 * items where the publication is not first or there is no subscription, gives the price, or
	 * the subscription-only text when the price is null. Every other case is empty.
	 */
	private void updateDatePubLabel(boolean purchased, String price, BillingItems items) {
		String shopSufix;
		formatDate();
		mIsPurchase = purchased;

		if (items != null && items.getItemCount() == 0) {
			shopSufix = ResourceResolver.getTextByLevel("text_can_not_download");
		} else {
			if (mIsPurchase && TextUtils.isEmpty(price)) {
				shopSufix = "";
			} else if (mIsPurchase) {
				shopSufix = ResourceResolver.getTextByLevel("text_shop") + ".";
			} else if (items != null && (!items.publicationIsFirst() || !items.areThereSuscription())) {

				if (price != null) {
					shopSufix = price;
				} else {
					shopSufix = ResourceResolver.getTextByLevel("text_only_subscription");
				}
			} else {
				shopSufix = "";
			}
		}

		mPriceLabel.setText(shopSufix);
	}

	/**
	 * Tells the manager whether addons may download, using the internal id built from the system,
	 * type and publication ids with an empty last part.
	 */
	private void setAllowDownloadAddons(boolean allow) {
		VisorApp
				.getManager()
				.downloadAddonAllowed(allow,
						IDUtils.generatedInternalId(
								VisorApp.getManager().getCurrentContext().getIdSys(),
								mPublicationType.getId(),
								mPublication.getId(),
								""));
	}

	/**
	 * Asks billing about this publication. On success, updateDatePubLabel sets mIsPurchase before
	 * updateButtonStatus and setAllowDownloadAddons read it, so these calls keep their order.
	 */
	private void checkBillingPublication(PublicationType pt, Publication pub) {
		LogUtils.debugLog(LOG_TAG, "checkBillingPublication: " + pub);

		VisorBillingService.getInstance().checkBillingPublication(
				pt,
				pub,
				new VisorBillingService.AdapterBillingServiceCallback() {
					@Override
					public void onSuccessIsPurchase(
							boolean purchased,
							String price,
							BillingItems items,
							CabeceraActivity.PURCHASE_TYPE type) {
						mBillingItems = items;

						updateDatePubLabel(purchased, price, items);
						updateButtonStatus();

						setAllowDownloadAddons(mIsPurchase);
						setDownloadType(type);
					}

					@Override
					public void onError(IabResult result, final String m, final Throwable t) {
						// The error path switches to the UI thread before touching views, shows
						// the cannot-download text, forbids addons and refreshes the button.
						mParentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtils.wtf("View", "Error conectando a Google play " + m, t);
								mPriceLabel.setText(ResourceResolver.getTextByLevel("text_can_not_download"));
								setAllowDownloadAddons(false);
								mIsPurchase |= false;
								updateButtonStatus();
							}
						});
					}
				});
	}

	/**
	 * Loads the shadow image at publication-type level and the five button icons at issue level,
	 * letting the resolver pick the asset for each level.
	 */
	private void initImages() {
		ImageView sombra = (ImageView) findViewById(R.id.single_sombra);
		sombra.setImageBitmap(ResourceResolver.getImageByLevel(getContext(),
				"sombra_grande.png",
				ResourceResolver.Level.PUBLICATION_TYPE));

		mDownloadIcon = ResourceResolver.getDrawableByLevel(getContext(), "publicacion_download_icon.png",
				ResourceResolver.Level.ISSUE);
		mReadIcon = ResourceResolver.getDrawableByLevel(getContext(), "publicacion_read_icon.png",
				ResourceResolver.Level.ISSUE);
		mResumeIcon = ResourceResolver.getDrawableByLevel(getContext(), "publicacion_resume_icon.png",
				ResourceResolver.Level.ISSUE);
		mForbiddenIcon = ResourceResolver.getDrawableByLevel(getContext(), "publicacion_forbidden_icon.png",
				ResourceResolver.Level.ISSUE);
		mBuyIcon = ResourceResolver.getDrawableByLevel(getContext(), "publicacion_buy_icon.png",
				ResourceResolver.Level.ISSUE);
	}

	/**
	 * Inflates the layout into this view, styles the labels, starts the cover load and prepares
	 * the wheel before the first button refresh.
	 */
	private void initView(ProgressiveDownload.FilesDescriptorStatus fdStatus) {
		inflate(getContext(), R.layout.single_page, this);

		// Etiqueta de precio
		mPriceLabel = (TextView) findViewById(R.id.single_price);
		ResourceResolver.setStyleToTextViewByLevel(
				mPriceLabel,
				"single_price",
				ResourceResolver.Level.PUBLICATION_TYPE);

		// Etiqueta de titulo
		mTitleLabel = (TextView) findViewById(R.id.single_title);
		// The title is the publication name, else the formatted date, else the dummy name. When
		// the publication has more than one dummy and an edc is set, a space and the edc are
		// appended.
		String txt = getPubNameOrDate();
		if (TextUtils.isEmpty(txt)) {
			txt = mDummy.getName();
		}

		if (mPublication.getDummiesList().size() > 1
				&& !TextUtils.isEmpty(VisorApp.getContext().getCurrentEdc())) {
			txt += " " + VisorApp.getContext().getCurrentEdc();
		}
		mTitleLabel.setText(txt);
		ResourceResolver.setStyleToTextViewByLevel(
				mTitleLabel,
				"single_date",
				ResourceResolver.Level.PUBLICATION_TYPE);

		// Descripcion de la Publicacion
		mDescription = (TextView) findViewById(R.id.single_description);
		ResourceResolver.setStyleToTextViewByLevel(
				mDescription,
				"single_description",
				ResourceResolver.Level.PUBLICATION_TYPE);

		// La descripcion se mantiene oculta
		mDescription.setVisibility(View.GONE);

		// Portada
		mCover = (ImageView) findViewById(R.id.single_cover);
		// Cover URL is the prefix followed by the dummy's cover or thumbnail path.
		ImageLoaderWrapper.displayImage(mUrlTPU + mDummy.getCoverOrCoverThumb(), mCover);

		mDownloadProgress = (ProgressWheel) findViewById(R.id.single_progress_download);
		mDownloadProgress.setVisibility(View.GONE);
		// The background color is optional; null keeps the wheel's own background.
		String downloadProgressBgColor = AppConfig.getInstance().getBackgroundValueById(
				"publicacion_download_icon_bg",
				ResourceResolver.Level.ISSUE);
		if (downloadProgressBgColor != null) {
			mDownloadProgress.setBgColor(Color.parseColor(downloadProgressBgColor));
		}

		// A start status sets the wheel's max to the total bytes, and sets both the progress and
		// the running byte count to the bytes already downloaded.
		if (fdStatus != null) {
			mDownloadProgress.setMaxProgress(fdStatus.getTotalBytesForDownload());
			mBytesDownloaded = fdStatus.getBytesDownloaded();
			mDownloadProgress.setProgress(mBytesDownloaded);
		}

		// Cover clicks go to onClick; updateButtonStatus enables or disables the cover according
		// to the state.
		mCover.setOnClickListener(this);

		// Falls back to the given hex when config has none; Color.parseColor throws
		// IllegalArgumentException on a malformed value.
		String colorStr = AppConfig.getInstance().getBackgroundValueById(
				"publicacion_rim_download_color",
				ResourceResolver.Level.ISSUE,
				"#330097D6");
		mRimColor = Color.parseColor(colorStr);

		String c = AppConfig.getInstance().getBackgroundValueById(
				"publicacion_progress_download_color",
				ResourceResolver.Level.ISSUE,
				"#FFFF0000");
		mBarColor = Color.parseColor(c);

		// Runs while mIsPurchase is still null (see the constructor).
		updateButtonStatus();
	}

	/**
	 * Name first; the formatted date only when the name is empty.
	 */
	private String getPubNameOrDate() {
		String txt;
		txt = mPublication.getName();
		if (TextUtils.isEmpty(txt)) {
			txt = formatDate();
		}

		return txt;
	}

	/**
	 * Parses the raw date as yyyyMMdd and reformats it with the device's medium date format; a
	 * date that fails to parse is logged and yields an empty string.
	 */
	private String formatDate() {
		String dateFormated = "";
		SimpleDateFormat format;

		try {
			format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		} catch (Exception e1) {
			return dateFormated;
		}

		Date date = null;
		try {
			date = format.parse(mDatePubString);
		} catch (ParseException e) {
			LogUtils.info("View", "mDatePubString [" + mDatePubString + "]", e);
			return "";
		}
		DateFormat formater = android.text.format.DateFormat.getMediumDateFormat(getContext());
		dateFormated = formater.format(date);

		return dateFormated;
	}

	/**
	 * Once true, updateButtonStatus skips the purchase gate and goes straight to the state switch.
	 * It becomes true on the first call that passes the gate and is never set back to false here.
	 */
	boolean wasNoneAtLeastOnce = false;

	/**
	 * Sets the wheel's icon, colors and spinning, and the cover's enabled state, from mDummyState
	 * after applying an optional forced state.
	 */
	public void updateButtonStatus(DownloadStates st) {
		// Purchase gate, used only until one call gets past it. For an issue that is not
		// downloaded: an unknown purchase hides the wheel; a known non-purchase shows the
		// forbidden icon when there are no billing items or no original id, and the buy icon
		// otherwise.
		if (wasNoneAtLeastOnce == false) {
			// Si la pub ya no esta descargada
			if (mDummyState != DownloadStates.READ
					&& mDummyState != DownloadStates.DOWNLOADING_AND_READY_FOR_READING) {
				// Y aun no se ha iniciado la consulta a google play
				// (mIsPurchase == null)
				if (mIsPurchase == null) {
					mDownloadProgress.setVisibility(View.GONE);
					return;
				}
				// Si dicha consulta falla y no obtenemos el precio (no hay
				// elementos de compra para esa publicacion)
				if (mIsPurchase == false
						&& (mBillingItems == null || mBillingItems.getOriginalIdForType(null) == null)) {
					mDownloadProgress.setVisibility(View.VISIBLE);
					mDownloadProgress.setDrawable(mForbiddenIcon);
					return;
				} else if (mIsPurchase == false) {
					mDownloadProgress.setVisibility(View.VISIBLE);
					mDownloadProgress.setDrawable(mBuyIcon);
					return;
				}
			} else {
				mIsPurchase = true;
			}
		}

		wasNoneAtLeastOnce = true;
		// The database row decides whether an update is pending; an empty cursor is logged and
		// leaves hasUpdate false.
		Cursor c = DBWrapper.getDownloadedPubs(mKey);
		boolean hasUpdate = false;
		if (c.getCount() >= 1) {
			c.moveToFirst();
			int ihasupdate = c.getColumnIndex("hasupdate");
			hasUpdate = c.getInt(ihasupdate) == 0 ? false : true;
		} else {
			Log.wtf("Publications in DB", "There must be only one pub");
		}
		c.close();

		boolean enableCover = false;
		// A forced DOWNLOADING wins; otherwise a pending update turns any state into CAN_UPDATE.
		// Example: READ with hasupdate 1 becomes CAN_UPDATE and shows the download icon.
		if (st != null && st == DownloadStates.DOWNLOADING) {
			mDummyState = DownloadStates.DOWNLOADING;
		} else if (hasUpdate) {
			mDummyState = DownloadStates.CAN_UPDATE;
		}
		// Every listed case marks the issue purchased. Only DOWNLOADING, or a state outside the
		// list, leaves the cover disabled, so a click during a download is not possible.
		switch (mDummyState) {
			case READ:
				// Cargar icono de leido
				mDownloadProgress.setRimColor(android.R.color.transparent);
				mDownloadProgress.setBarColor(android.R.color.transparent);
				mDownloadProgress.setVisibility(View.VISIBLE);
				mDownloadProgress.setDrawable(mReadIcon);
				enableCover = true;
				mIsPurchase = true;
				break;
			case DOWNLOADING_AND_READY_FOR_READING:
				mDownloadProgress.setRimColor(mRimColor);
				mDownloadProgress.setBarColor(mBarColor);
				mDownloadProgress.setVisibility(View.VISIBLE);
				mDownloadProgress.setDrawable(mReadIcon);
				enableCover = true;
				mIsPurchase = true;
				break;
			case NEED_RESUME:
				mDownloadProgress.setRimColor(mRimColor);
				mDownloadProgress.setBarColor(mBarColor);
				mDownloadProgress.setVisibility(View.VISIBLE);
				// Resume stops any spin and shows the resume icon inside the colored ring.
				mDownloadProgress.stopSpinning();
				mDownloadProgress.setDrawable(mResumeIcon);
				enableCover = true;
				mIsPurchase = true;
				break;
			case DOWNLOADING:
				mDownloadProgress.setRimColor(mRimColor);
				mDownloadProgress.setBarColor(mBarColor);
				mDownloadProgress.setVisibility(View.VISIBLE);
				// Shows no icon while downloading; the spin stands in for progress until the first
				// byte report arrives.
				mDownloadProgress.setDrawable(null);
				if (!mDownloadProgress.isSpinning()) {
					mDownloadProgress.spin();
				}
				enableCover = false;
				mIsPurchase = true;
				break;
			case MUST_UPDATE:
			case CAN_UPDATE:
			case NONE:
				// The update and none states all reset the count and show the download icon.
				wasNoneAtLeastOnce = true;
				// Cargar icono de descarga y mostrar el boton
				mDownloadProgress.setRimColor(android.R.color.transparent);
				mDownloadProgress.setBarColor(android.R.color.transparent);
				mDownloadProgress.resetCount();
				mDownloadProgress.setVisibility(View.VISIBLE);
				mDownloadProgress.stopSpinning();
				mDownloadProgress.setDrawable(mDownloadIcon);
				enableCover = true;
				mIsPurchase = true;
				break;
			default:
				break;
		}

		mCover.setEnabled(enableCover);
	}

	public void updateButtonStatus() {
		updateButtonStatus(null);
	}

	/**
	 * Dispatches on the data type. A String is an issue id, an Integer is a login status, and
	 * anything else is cast to a download ObserverValue. View work is posted to the UI thread;
	 * failure and success states are set on the notifying thread before posting.
	 */
	@Override
	public void update(Observable observable, Object data) {

		if (data instanceof String) {
			String issueID = (String) data;
			if (mParentActivity != null) {
				// Ids compare ignoring case; on a match the state is reloaded from the download
				// manager.
				boolean isExpectedIssue = issueID.equalsIgnoreCase(mKey);
				if (isExpectedIssue) {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDummyState = ProgressiveDownload.getInstance().getStateForId(mKey);
							updateButtonStatus();
						}
					});
				}
			}
		} else {
			if (data instanceof Integer) {
				int idStatus = (Integer) data;
				// Only a logout success asks the SingleViewFragment to refresh its data.
				if (idStatus != LoginManager.HTTP_ERROR && idStatus != LoginManager.PARSER_ERROR && idStatus == LoginManager.LOGOUT_SUCCESS) {
					if (mParentActivity != null) {
						mParentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppCompatActivity activity = (AppCompatActivity) mParentActivity;
								SingleViewFragment fragment = (SingleViewFragment) activity
										.getSupportFragmentManager()
										.findFragmentByTag("SingleViewFragment");
								if (fragment != null) {
									fragment.notifyDataSetChanged();
								}
							}
						});
					}
				}
				// Every integer status resets the purchase flag, reloads the state from the
				// database, refreshes the button and asks billing again.
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mIsPurchase = false;
						mDummyState = DBWrapper.getStateForDownload(mKey);
						updateButtonStatus();
						checkBillingPublication(mPublicationType, mPublication);
					}
				});

				LoginManager.getInstance().addObserver(this);
			} else {
				final ProgressiveDownload.ObserverValue obsVal = (ProgressiveDownload.ObserverValue) data;
				// Only notifications for this page's key are handled; others are ignored.
				if (obsVal.getId().equals(mKey)) {
					switch (obsVal.getStatus()) {
						case TOTAL_SIZE:
							mParentActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mDownloadProgress.setDrawable(null);

									mDownloadProgress.setRimColor(mRimColor);
									mDownloadProgress.setBarColor(mBarColor);

									// values[0] is bytes already downloaded and values[1] the
									// total. A nonzero start marks the issue readable and shows
									// the read icon over the ring. Example: {300, 1000} sets max
									// 1000 and progress 300.
									long[] values = (long[]) obsVal.getValue();
									mBytesDownloaded = values[0];
									if (values[0] != 0) {

										mDownloadProgress.setEnabled(true);
										mDownloadProgress.setDrawable(mReadIcon);
										mDownloadProgress.setMaxProgress(values[1]);
										mDownloadProgress.setProgress(values[0]);
										mDummyState = DownloadStates.DOWNLOADING_AND_READY_FOR_READING;
									} else {
										mDownloadProgress.setMaxProgress(values[1]);
									}
								}
							});
							break;
						case DOWNLOADING:
							mParentActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									Hashtable<String, Object> htData = (Hashtable<String, Object>) obsVal
											.getValue();
									Long bytes = (Long) htData.get("bytes_downloaded");

									// The first real progress replaces the indeterminate spin, and
									// progress is reset to 0 before the running total is applied.
									if (mDownloadProgress.isSpinning()) {
										mDownloadProgress.stopSpinning();
										mDownloadProgress.setProgress(0L);
									}

									// Each report is the size of one file that landed.
									mBytesDownloaded += bytes;
									// Example: 300 bytes from TOTAL_SIZE plus a 200-byte file
									// gives progress 500.
									mDownloadProgress.setProgress(mBytesDownloaded);
								}
							});

							break;
						case FINISHED_FAILED:
							// The fallback depends on where the download stood: downloading goes
							// to none, downloading-and-readable goes to need-resume, and
							// can-update goes to must-update.
							if (mDummyState == DownloadStates.DOWNLOADING) {
								mDummyState = DownloadStates.NONE;
							} else if (mDummyState == DownloadStates.DOWNLOADING_AND_READY_FOR_READING) {
								mDummyState = DownloadStates.NEED_RESUME;
							} else if (mDummyState == DownloadStates.CAN_UPDATE) {
								mDummyState = DownloadStates.MUST_UPDATE;
							}

							mParentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Throwable exception = (Throwable) obsVal.getValue();
									// A network failure keeps the fallback state and shows the
									// permanent no-connection bar once; clicking it resets the
									// app. Any other failure, an abort included, resets the state
									// to none.
									if (NetworkUtils.isNetworkException(exception)) {
										if (!VisorApp.getInstance().isShowingNoConnectionMessage()) {
											VisorApp.getInstance()
													.showNoConnectionMessagePermanently(
															mParentActivity,
															new MessageBar.OnMessageClickListener() {
																@Override
																public void onMessageClick(Parcelable token) {
																	VisorApp.getInstance().resetApp(
																			mParentActivity,
																			false);
																}
															});
										}
									} else {
										if (exception instanceof ProgressiveDownload.DownloadAbortException) {
											mDummyState = DownloadStates.NONE;
											LogUtils.info(LOG_TAG, "Descarga cancelada");
										} else {
											mDummyState = DownloadStates.NONE;
											LogUtils.errorLog(LOG_TAG,
													"Error en la descarga de la publicaci\u00f3n.",
													exception);
										}
									}
									updateButtonStatus();
								}
							});
							break;
						case FINISHED_SUCCESS:
							// Success makes the issue readable; the refresh then shows the read
							// icon.
							mDummyState = DownloadStates.READ;
							mParentActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateButtonStatus();
								}
							});
							break;
						case READY_FOR_READING:
							// Part of the issue is readable while the rest downloads.
							mDummyState = DownloadStates.DOWNLOADING_AND_READY_FOR_READING;
							mParentActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateButtonStatus();
								}
							});
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A null flag counts as not purchased.
	 */
	private boolean isPurchased() {
		boolean isPurchased = false;
		if (mIsPurchase != null)
			isPurchased = mIsPurchase;

		return isPurchased;
	}

	@Override
	public void onClick(View v) {
		// Deshabilitar el cover, debido en algunos casos la maquina de
		// estados no salta de forma instantanea o puede fallar el click, y
		// no queremos duplicados
		mCover.setEnabled(false);

		// The database state replaces the one in memory, except that a page already readable
		// mid-download stays that way when the database says resume.
		DownloadStates state = DBWrapper.getStateForDownload(mKey);

		if (mDummyState == DownloadStates.DOWNLOADING_AND_READY_FOR_READING
				&& state == DownloadStates.NEED_RESUME) {
			mDummyState = DownloadStates.DOWNLOADING_AND_READY_FOR_READING;
		} else {
			mDummyState = state;
		}

		// Records this dummy as the selected one before any branch runs.
		VisorApp.getManager().setIdDummySelected(mDummy.getId());
		// Not purchased: when config reports hasGigyaData, the sliding menu opens on the login
		// tile; otherwise the billing dialog opens with this page as its target. The cover is
		// re-enabled in both cases.
		if (!isPurchased()) {
			LogUtils.info(LOG_TAG, "Comprar la publicaci\u00f3n");
			if (AppConfig.getInstance().hasGigyaData()) {
				if (mParentActivity instanceof ProtecFragmentActivity) {
					ProtecFragmentActivity actvy = (ProtecFragmentActivity) mParentActivity;
					SlidingMenu slidingMenu = actvy.getContentMenu();
					slidingMenu.toggle(true);
					ContentMenuTilesFragment contentMenuTilesFragment =
							(ContentMenuTilesFragment) actvy.getSupportFragmentManager()
									.findFragmentByTag(ContentMenuTilesFragment.TAG);
					if (contentMenuTilesFragment != null) {
						contentMenuTilesFragment.selectItem(TileMenu.TileType.LOGIN);
					}
				}
			} else {
				((CabeceraActivity) mParentActivity).showDialogBilling(this, mBillingItems);
			}
			mCover.setEnabled(true);
		} else if (mDummyState != DownloadStates.DOWNLOADING) {
			boolean sendmetric = false;
			// Readable states open the reader. NEED_RESUME sends a retry metric and falls into
			// NONE, where the set flag skips the first-download event.
			switch (mDummyState) {
				case DOWNLOADING_AND_READY_FOR_READING:
				case READ:
					openPublication();
					break;
				case NEED_RESUME:
					sendMetricEventIssueDownload("retry");
					sendmetric = true;
					// sin break: se continua con la descarga
				case NONE:
					mDummyState = DownloadStates.DOWNLOADING;

					// A first download opens the download event only when none exists for this
					// key, and then sends the plain download metric.
					if (!sendmetric && !VisorMASHelper.existsDownloadEvent(mKey)) {
						PubCtx pubCtx = VisorApp.getContext().getPubCtx();
						VisorMASHelper.startDownloadEvent(mKey, pubCtx, mDownloadType);
						sendMetricEventIssueDownload(null);
					}

					// Subscribes again before starting, so that progress notifications for this
					// key reach the page.
					ProgressiveDownload.getInstance().addObserver(this);

					startDownload(false);
					break;
				// Both update states ask first; CAN_UPDATE also offers reading the current
				// version, while MUST_UPDATE offers only cancel.
				case MUST_UPDATE:
				case CAN_UPDATE:
					AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
					adb.setTitle(ResourceResolver.getTextByLevel("text_update_title"));
					adb.setMessage(ResourceResolver.getTextByLevel("text_update_available_pub"));
					adb.setPositiveButton(
							ResourceResolver.getTextByLevel("text_dialog_update_button"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									if (NetworkUtils.isConnected()) {
										// Forces the spinning download look at once while the new
										// issue description is fetched on a background thread.
										updateButtonStatus(DownloadStates.DOWNLOADING);

										try {
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														ResourcesManager resManager = ResourcesManager.getInstance();
														Cursor downloads = DBWrapper.getDownloadedPubs(mKey);

														// Reads the stored issue URL, fetches the issue XML
														// to a temp path under the key, parses the first
														// issue and rewrites the tables. If updatable parts
														// exist and no download event is open, it downloads
														// in update mode; otherwise it marks the issue read
														// and refreshes on the UI thread.
														if (downloads != null && downloads.moveToFirst()) {
															// obtenemos el objeto IssueItems de la nueva version
															String localIssueUrl = downloads
																	.getString(downloads
																			.getColumnIndex("absoluteissueurl"));
															downloads.close();
															String issueXmlTempPath = "quioscos/temp/" + mKey;
															File issueXml = resManager.getResourceFromURL(
																	localIssueUrl,
																	issueXmlTempPath);
															IssueParserSax2 ip2 =
																	new IssueParserSax2(
																			issueXml.getPath());
															IssueItems fullIssueItems =
																	ip2.parse()
																			.get(0);

															// Se actualizan las tablas con los datos del nuevo issue
															DBWrapper.updateDatabaseTables(
																	mKey,
																	fullIssueItems);

															// Si hay fasciculos actualizables y no tienen evento de
															// descarga generado, se inicia la descarga
															if (DBWrapper.checkUpdatablePubDescriptors()
																	&& !VisorMASHelper
																	.existsDownloadEvent(mKey)) {
																mDummyState = DownloadStates.DOWNLOADING;
																PubCtx pubCtx =
																		VisorApp.getContext().getPubCtx();
																VisorMASHelper.startDownloadEvent(
																		mKey,
																		pubCtx,
																		mDownloadType);

																ProgressiveDownload.getInstance().addObserver(
																		SingleViewPage.this);
																startDownload(true);
															} else {
																mDummyState = DownloadStates.READ;
																mParentActivity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		updateButtonStatus();
																	}
																});
															}
														} else {
															if (downloads != null) {
																downloads.close();
															}
															Log.wtf("DOWNLOADS", "'downloads' cursor is null or empty");
														}
													} catch (Throwable e) {
														e.printStackTrace();
														openPublication();
													}
												}
											});
											t.start();
										} catch (RuntimeException e) {
											e.printStackTrace();
										}
									} else {
										// Offline: a dismissable warning is shown instead of
										// updating.
										AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
										ad.setTitle(R.string.text_dialog_billing_warning);
										ad.setMessage(R.string.text_disconnected_info);
										ad.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ad.setCancelable(true);
										AlertDialog d = ad.create();
										d.setCanceledOnTouchOutside(true);
										d.show();
									}
								}
							});

					if (mDummyState == DownloadStates.CAN_UPDATE) {
						adb.setNegativeButton(
								ResourceResolver.getTextByLevel("text_update_read"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openPublication();
									}
								});
					} else if (mDummyState == DownloadStates.MUST_UPDATE) {
						adb.setNegativeButton(
								ResourceResolver.getTextByLevel("text_update_cancel"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}

					adb.setCancelable(true);
					AlertDialog d = adb.create();
					d.setCanceledOnTouchOutside(true);
					d.show();
					break;
				// Unlisted states are reported as handled exceptions.
				default:
					SystemUtils.sendHandledException("Estado no contemplado: " + mDummyState.name());
					break;
			}
			// Refreshes after every branch. For NONE and NEED_RESUME the state is DOWNLOADING by
			// now, so unless an update is flagged, the wheel spins and the cover stays disabled.
			updateButtonStatus();
		} else {
			// Si ya se esta descargando se vuelve a habilitar la portada
			mCover.setEnabled(true);
		}
	}

	/**
	 * Starts the reader with the security version stored for the current dummy's unique key, then
	 * marks that dummy read.
	 */
	private void openPublication() {
		// Abrir el PDF en otra activity
		Intent i = new Intent(mParentActivity, IPVDualPagerActivity.class);
		String currentPubUniqueKey = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		int securityVersion = DBWrapper.getSecurityVersionFor(currentPubUniqueKey);
		i.putExtra("pdf_security_version", securityVersion);
		mParentActivity.startActivity(i);

		DBWrapper.markDummyAsRead(VisorApp.getContext().getUniqueKeyOfCurrentDummy());
	}

	/**
	 * Asks the manager for the dummy's issue items, with doUpdate true for an update. Only the
	 * error path is handled here: it resets the state to none, shows the no-connection bar for
	 * network errors and refreshes.
	 */
	private void startDownload(boolean doUpdate) {
		VisorApp.getManager().getIssueItemsForDummy(mKey, false, doUpdate,
				new IFlowManager.AdapterFlowManagerCallback() {
					@Override
					public void onError(final Throwable exception) {
						mDummyState = DownloadStates.NONE;

						mParentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (NetworkUtils.isNetworkException(exception)) {
									if (!VisorApp.getInstance().isShowingNoConnectionMessage()) {
										VisorApp.getInstance().showNoConnectionMessagePermanently(
												mParentActivity,
												new MessageBar.OnMessageClickListener() {
													@Override
													public void onMessageClick(Parcelable token) {
														VisorApp.getInstance().resetApp(
																mParentActivity,
																false);
													}
												});
									}
								}
								updateButtonStatus();
							}
						});
					}
				});
	}

	/**
	 * Sends an issue-download event now and queues a cloned end event under this key. The clone is
	 * taken before the what value, such as retry, is attached, so only the start event carries it.
	 */
	private void sendMetricEventIssueDownload(String what) {
		PubCtx pubCtx = VisorApp.getManager().getCurrentContext().getPubCtx();
		MetricEvent eventDownload = MetricManager.getInstance()
				.newEvent(MetricEvent.EventType.ISSUEDOWNLOAD)
				.setPubCtx(pubCtx);

		MetricEvent eventDownloadEnd = eventDownload.cloneEvent();
		eventDownloadEnd.setType(MetricEvent.EventType.ISSUEDOWNLOADEND);
		MetricManager.getInstance().addLazyEvent(mKey, eventDownloadEnd);

		if (what != null) {
			eventDownload.setEventData(new EventDataWhat(what));
		}

		eventDownload.send();
	}

	/**
	 * Result of the billing dialog. Success stores the flag and type, updates the label and
	 * confirms; failure shows the error text when one is given and leaves the flag as it is. Addon
	 * permission and the button follow the result in both cases.
	 */
	public void purchased(final boolean purchased, final String tokenError, CabeceraActivity.PURCHASE_TYPE type) {
		if (purchased) {
			mIsPurchase = true;
			setDownloadType(type);
			updateDatePubLabel(purchased, null, null);
			AlertDialog.Builder ad = new AlertDialog.Builder(mParentActivity);
			ad.setTitle(ResourceResolver.getTextByLevel("text_dialog_billing_success_title"))
					.setMessage(ResourceResolver.getTextByLevel("text_dialog_billing_success"))
					.setCancelable(true)
					.setPositiveButton("Ok", null)
					.create()
					.show();
		} else {
			if (tokenError != null) {
				AlertDialog.Builder ad = new AlertDialog.Builder(mParentActivity);
				ad.setTitle(ResourceResolver.getTextByLevel("text_dialog_billing_warning"))
						.setMessage(tokenError)
						.setCancelable(true)
						.setPositiveButton("Ok", null)
						.create()
						.show();
			}
		}

		setAllowDownloadAddons(purchased);

		updateButtonStatus();
	}

	public void setDownloadType(CabeceraActivity.PURCHASE_TYPE type) {
		this.mDownloadType = type;
	}

	/**
	 * Removes this page from the download, login and bookstore observers, cancels a pending cover
	 * load and asks billing to remove its setup listeners.
	 */
	@Override
	protected
	void onDetachedFromWindow() {
		ProgressiveDownload.getInstance().deleteObserver(this);
		LoginManager.getInstance().deleteObserver(this);
		VisorApp.getManager().removeBookstoreObserver(this);
		if (mCover != null) {
			ImageLoaderWrapper.cancelDisplayTask(mCover);
		}
		VisorBillingService.getInstance().removeSetupListeners();

		super.onDetachedFromWindow();
	}

}
