/*
 * Drives the kiosk reading flow on background threads. init loads the global payload only when a
 * HEAD check finds it changed, then the kiosk list. getPublicationsForTPU loads one TPU's
 * publications with their dummies and its payload. getIssueItemsForDummy reloads that TPU, fetches
 * the issue payload and issue XML, and passes file descriptors to ProgressiveDownload. All getters
 * work on mCurrentContext, which stays null until init, restoreFlowContext or createContextFrom
 * sets it, and a stack keeps the saved contexts. Results reach callbacks on the worker threads,
 * and a semaphore lets other threads wait for the global payload step.
 */
package com.galdaro.visor.flowmanager;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.addonsmanager.AddonsManager;
import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.resourcesmanager.FileDescriptor;
import com.galdaro.visor.resourcesmanager.IResourcesManager;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.UrlHelper;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;
import com.galdaro.visor.xml.objects.Publications;
import com.galdaro.visor.xml.objects.RsrcType;
import com.galdaro.visor.xml.parser.InvalidateXMLException;
import com.galdaro.visor.xml.parser.dummies.PublicationDummiesParserSax2;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;
import com.galdaro.visor.xml.parser.publication.PublicationParserSax2;
import com.galdaro.visor.xml.parser.publicationtype.PublicationTypesParserSax2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FlowManager implements IFlowManager{

	private static final String LOG_TAG = "FlowManager";

	/**
	 * Context that every getter and loader reads and changes; init, restoreFlowContext,
	 * createContextFrom and popContext replace it.
	 */
	private FlowContext mCurrentContext;

	/**
	 * Contexts pushed by createContextFrom and taken back by popContext; init replaces it with an
	 * empty stack, and saveFlowContext treats a size of one as a bookstore context above an
	 * initial one.
	 */
	private Stack<FlowContext> mContextStack;

	/**
	 * Last callback given to init, getNextPublicationsForLastTPU or getIssueItemsForDummy; init's
	 * thread reads this field when it reports, so a later call to one of those methods redirects
	 * init's notifications.
	 */
	private IFlowManagerCallback managerCallback;

	/**
	 * Bundle keys written by saveFlowContext and read by restoreFlowContext; the BK key holds the
	 * context above the initial one.
	 */
	private final String FLOWCONTEXT_BUNDLEI_ID = "FlowContextBundle";
	private final String FLOWCONTEXT_BK_BUNDLE_ID = "FlowContextBkBundle";

	private AddonsManager mAddonsManager;

	/**
	 * In-memory copy of the JSON stored in shared preferences, loaded by getLastModifiedData and
	 * sent as validators by checkIfUpdated.
	 */
	private String mHost, mETag;
	private long mLastModified;
	/**
	 * Gate for the global payload step: the semaphore starts with no permits, and
	 * updateGlobalPayLoadDownload sets the flag and releases one permit.
	 */
	private boolean mGlobalPayLoadEndDownload;
	private Semaphore mWaitForGlobalPayLoadEndDownload;

	/**
	 * java.util.Observable delivers nothing unless setChanged was called first, so this override
	 * marks a change on each call and every notify reaches the addon observers.
	 */
	private Observable mAddonsObservable = new Observable() {

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};

	/**
	 * Same always-notify pattern; deleteDummys sends the internalId of each deleted download
	 * through it.
	 */
	private Observable mBookstoreObservable = new Observable() {

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};


	/**
	 * constructor del flowManager
	 */
	public FlowManager() {
		// No context is built here, so getCurrentContext returns null until init or
		// restoreFlowContext has run.
		mAddonsManager = new AddonsManager();
		initGlobalPayLoadEndDownload();
	}

	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#isMultiKiosk()
	 */
	@Override
	public boolean isMultiKiosk(){
		// True when the loaded kiosk list holds more than one publication type; throws a
		// NullPointerException if no context exists yet.
		return getCurrentContext().getPublicationTypesSize() > 1;
	}

	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#getPublicationsForLastTPU()
	 */
	@Override
	public List<Publication> getPublicationsForLastTPU(){
		return getCurrentContext().getPublicationsOrdered();
	}

	/**
	 * Sends the error to the callback.
	 *
	 * @param error
	 * @param callback if callback is <code>null</code> then is printed in log.
	 */
	private void onCallbackError(final Throwable error,
			final IFlowManagerCallback callback){
		// A null callback falls back to the log, so loaders can report errors whether or not the
		// caller passed one.
		if(callback != null){
			callback.onError(error);
		}else{
			LogUtils.errorLog(LOG_TAG, "", error);
		}
	}


	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#getPublicationsForTPU(java.lang.String, com.galdaro.visor.flowmanager.IFlowManager.AdapterFlowManagerCallback)
	 */
	@Override
	public void getPublicationsForTPU(final String idTPU, final AdapterFlowManagerCallback callback){
		// Runs on a new thread, and onSuccess or onError is called from that thread, not from the
		// caller's.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Establecemos el id
				getCurrentContext().setIdTpu(idTPU);

				ResourcesManager resManager = ResourcesManager.getInstance();

				// Se añaden los addons del tpu
				mAddonsManager.parseAddonsOfPublicationType(idTPU, getCurrentContext().getCurrentTPU().getAddonslist(), getCurrentContext().getUrlBase(), 0);

				InputStream isPublications = null;
				try {
					// Publications URL is the context base plus the relative path of the current
					// TPU; only the first Publications element of the parse is used.
					String urlPublications = getCurrentContext().getUrlBase() + getCurrentContext().getCurrentTPU().getPubs();
					isPublications = resManager.getResourceFromURL(urlPublications);
					PublicationParserSax2 parser = new PublicationParserSax2(isPublications);
					Publications publications = parser.parse().get(0);

					// Preparamos el siguiente enlace
					getCurrentContext().setNextPublications(publications.getNext());

					// Each publication needs its dummies document. An HTTP error only logs and
					// drops that publication; a parse error reports onError but the loop goes on,
					// so the callback can get onError and later onSuccess; other IO errors abort
					// the whole load below.
					for (Publication pub : publications.getPublications()){
						InputStream isDummies = null;
						try{
							String dummiesURL = getCurrentContext().getUrlBase() + pub.getDummies();
							isDummies = resManager.getResourceFromURL(dummiesURL);
							PublicationDummiesParserSax2 dummyParser = new PublicationDummiesParserSax2(isDummies);
							pub.setDummies(dummyParser.parse());
							// A publication is added to the context only after its dummies parsed.
							getCurrentContext().addPublication(pub);
						}catch(HttpResponseException e){
							LogUtils.wtf(LOG_TAG, "idTPU ["+idTPU+"] HttpResponseException (" + e.getStatusCode() + ")[" + e.getMessage() + "]");
						}catch(SAXParseException e){
							LogUtils.debugLog(LOG_TAG, "idTPU ["+idTPU+"] SAXParseException ["+e.getMessage()+"]");
							onCallbackError(e, callback);
						}finally{
							IOUtils.silentClose(isDummies);
						}
					}//end for

					// The old TPU payload is removed before the new zip is fetched; a failed
					// download is only logged, and loading continues with no payload.
					resManager.deleteTPUpayload(getCurrentContext().getTpupayloadPath());
					try {
						String urlTPUPayload = getCurrentContext().getUrlBase() + "tpupayload_appandroid.zip";
						resManager.downloadFromURLAndUnzip(urlTPUPayload, "recursos/"+getCurrentContext().getTpupayloadPath(), true);	
					} catch (Throwable e) {
						LogUtils.info(LOG_TAG, getCurrentContext().getUrlBase() + "tpupayload_appandroid.zip", e);
					}
					


					// Establecemos la id de la publicacion que se verá, por defecto
					// se ve la primera publicacion que viene en el xml de publications
					if(getCurrentContext().getPublicationsOrdered().isEmpty()){
						onCallbackError(new IOException("No publications for idTPU [" + idTPU + "]"), callback);
						return;
					}
					// Selects the first publication of the ordered list, so callers have a current
					// publication before onSuccess.
					getCurrentContext().setIdPub(getCurrentContext().getPublicationsOrdered().get(0).getId());

					if(callback != null){
						callback.onSuccess();
					}
				} catch (IOException e) {
					// IO, SAX and XML validation errors all end the load through onCallbackError;
					// other runtime exceptions end the thread with no callback.
					onCallbackError(e, callback);
				} catch (SAXException e) {
					onCallbackError(e, callback);
				} catch (InvalidateXMLException e) {
					onCallbackError(e, callback);
				} finally{
					// Runs on every path, including the early return for an empty list.
					IOUtils.silentClose(isPublications);
				}
			}
		});

		thread.start();
	}

	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#getNextPublicationsForLastTPU(com.galdaro.visor.flowmanager.IFlowManager.AdapterFlowManagerCallback)
	 */
	@Override
	public void getNextPublicationsForLastTPU(final AdapterFlowManagerCallback callback) {
		// Stored for shared use; this method itself reports through the local callback.
		managerCallback = callback;
		Thread thread = new Thread(new Runnable() {

			@SuppressLint("UseSparseArrays")
			@Override
			public void run() {
				final ResourcesManager resManager = ResourcesManager.getInstance();

				InputStream isPublications = null;
				try {
					// Uses the next link saved by the previous page load; hasNext tells whether
					// one is left.
					String urlPublications = getCurrentContext().getUrlBase() + getCurrentContext().getNextPublications();
					isPublications = resManager.getResourceFromURL(urlPublications);
					PublicationParserSax2 parser = new PublicationParserSax2(isPublications);
					Publications publications = parser.parse().get(0);

					// Preparamos el siguiente enlace
					getCurrentContext().setNextPublications(publications.getNext());
					
					// Keyed by publication id, so a duplicate id within one page keeps the last
					// one, and the page is merged into the context in one addAllPublication call.
					Map<String, Publication> newPubs = new HashMap<String, Publication>();
					
					for (Publication pub : publications.getPublications()){
						InputStream isDummies = null;
						try{
							String dummiesURL = getCurrentContext().getUrlBase() + pub.getDummies();
							isDummies = resManager.getResourceFromURL(dummiesURL);
							PublicationDummiesParserSax2 dummyParser = new PublicationDummiesParserSax2(isDummies);
							pub.setDummies(dummyParser.parse());

							newPubs.put(pub.getId(), pub);
						}catch(HttpResponseException e){
							LogUtils.wtf(LOG_TAG, "idTPU ["+ getCurrentContext().getIdTpu() +"] HttpResponseException (" + e.getStatusCode() + ")[" + e.getMessage() + "]");
						}catch(SAXParseException e){
							LogUtils.debugLog(LOG_TAG, "idTPU ["+ getCurrentContext().getIdTpu() +"] SAXParseException ["+e.getMessage()+"]");
							onCallbackError(e, callback);
						}finally{
							IOUtils.silentClose(isDummies);
						}
					}//end for
					
					// Addon parsing for the TPU is repeated with position 0 after each page is
					// merged.
					getCurrentContext().addAllPublication(newPubs);

					// Se añaden los addons del tpu
					mAddonsManager.parseAddonsOfPublicationType(getCurrentContext().getCurrentTPU().getId(), getCurrentContext().getCurrentTPU().getAddonslist(), getCurrentContext().getUrlBase(), 0);

					if(callback != null){
						callback.onSuccess();
					}
				} catch (IOException e) {
					onCallbackError(e, callback);
				} catch (SAXException e) {
					onCallbackError(e, callback);
				} catch (InvalidateXMLException e) {
					onCallbackError(e, callback);
				} finally{
					IOUtils.silentClose(isPublications);
				}
			}
		});

		thread.start();
	}


	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#getPublicationTypes()
	 */
	@Override
	public List<PublicationType> getPublicationTypes() {
		// Never returns null: an empty list stands in when no kiosk list has been parsed.
		return null == getCurrentContext().getPublicationTypes() ? new LinkedList<PublicationType>() : getCurrentContext().getPublicationTypes();
	}

	public String getUrlTPU(){
		return getCurrentContext().getUrlBase();
	}

	/* (non-Javadoc)
	 * @see com.galdaro.visor.flowmanager.IFlowManager#init(com.galdaro.visor.flowmanager.IFlowManager.AdapterFlowManagerCallback)
	 */
	@Override
	public void init(final AdapterFlowManagerCallback callback){

		// The worker thread below reports through this field, not through the callback parameter.
		managerCallback = callback;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Stack and context are replaced on the worker thread, so a getter called before
				// this runs still sees the previous context, or null on first use.
				mContextStack = new Stack<FlowContext>();
				mCurrentContext = new FlowContext();

				IResourcesManager resManager = ResourcesManager.getInstance();
				
				AppConfig.getInstance().clearConfigDownloaded();

				Context appContext = VisorApp.getInstance().getApplicationContext();
				
				// Versionado para el cacheo del WebApp
				int versionCode = SharedPreferencesWrapper.getLastVersionCodeApp();
				// Compares the stored app version with 5: a stored 4 saves 5 and copies the four
				// webapp asset folders, and a stored 5 skips the copy. The new value is saved
				// before the copies run.
				int actualVersionCode = 5;
				if(actualVersionCode > versionCode){
					SharedPreferencesWrapper.saveLastVersionCodeApp(actualVersionCode);
					IOUtils.copyAssets("webapp/css", appContext);
					IOUtils.copyAssets("webapp/img", appContext);
					IOUtils.copyAssets("webapp/js", appContext);
					IOUtils.copyAssets("webapp/templates", appContext);
				}

				// Offline, no download happens and the payload already on disk is the one loaded
				// below.
				if(NetworkUtils.isConnected()) {
					String strUrl = AppConfig.getInstance().getQuioscoBaseURL() + "/globalpayload_appandroid.zip";
                    if(globalpayloadUpdated(strUrl)) {
						// The old global payload is deleted before the download, and a failed
						// download clears the stored host, which forces a new download on the next
						// init.
						resManager.deleteGlobalpayload();
						try {
							resManager.downloadFromURLAndUnzip(strUrl, "recursos", true);
						} catch (IOException e) {
							Log.e(LOG_TAG, "Globalpayload no encontrado: " + strUrl);
							e.printStackTrace();
							setLastModifiedData("", "", 0);
						}
						catch (Throwable e) {
							e.printStackTrace();
							setLastModifiedData("", "", 0);
						}
					}
				}

				// Cargamos la configuración de la app.
				VisorApp.getInstance().config.loadPayloadInLevel(ResourceResolver.Level.GLOBAL_PAYLOAD);

				MASClient.MAS().isNotificationEnabled(true);

				// The gate opens and onGlobalPayloadDownloaded fires even when offline or after a
				// failed download, and before the kiosk list is read.
				updateGlobalPayLoadDownload();
				managerCallback.onGlobalPayloadDownloaded();
				try {
					// quioscos.xml is fetched to a local file, which is then parsed into the
					// publication types of the context.
					File quioscosXmlLocalPath = 
							resManager.getResourceFromURL(AppConfig.getInstance().getQuioscoUrl(),
									"", "quioscos.xml");

					PublicationTypesParserSax2 parser = new PublicationTypesParserSax2(quioscosXmlLocalPath.getAbsolutePath());
					getCurrentContext().setPublicationTypes(parser.parse());
				} catch (IOException e) {
					if(managerCallback != null){
						managerCallback.onError(e);
						return ;
					}
					LogUtils.wtf(LOG_TAG, e);
					return;
				} catch (InvalidateXMLException e) {
					if(managerCallback != null){
						managerCallback.onError(e);
					}
					LogUtils.wtf(LOG_TAG, e);
					return;
				} catch (Throwable e) {

					if(managerCallback != null){
						managerCallback.onError(e);
					}
					LogUtils.wtf(LOG_TAG, e);
					return;
				}

				// onSuccess is reached only when the kiosk list parsed; each failure above returns
				// after onError.
				if(managerCallback != null)
					managerCallback.onSuccess();
			}


		});
		thread.start();
	}
	
	/**
	 * Decides whether to download the global payload. A host other than the stored one counts as
	 * changed without a request and stores that host with an empty ETag and the current time; for
	 * example a stored host of "" after a failure always downloads. The same host goes to a HEAD
	 * check, and an encoding or URL error returns false.
	 */
	private boolean globalpayloadUpdated(String strUrl) {
		boolean updated;
		getLastModifiedData();
		try {
			String encodedUrl = UrlHelper.stringByAddingPercentEscapesUsingEncoding(strUrl);
			URL url = new URL(encodedUrl);

			// mHost comes from getLastModifiedData just above, so the stored host is read before
			// the comparison.
			if(!url.getHost().equals(mHost)) {
				updated = true;
				setLastModifiedData(url.getHost(), "", System.currentTimeMillis());

			}
			else 
				updated = checkIfUpdated(url);

		} catch (UnsupportedEncodingException e) {
			updated = false;
			e.printStackTrace();
		} catch (MalformedURLException e) {
			updated = false;
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Sends a HEAD request with the stored ETag and last-modified time as conditions. Only a 200
	 * counts as changed and stores the new ETag (empty if absent) and Last-Modified header; any
	 * other code, such as 304, and any IO error return false.
	 */
	private boolean checkIfUpdated(URL url) {
		boolean updated = false;

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// HEAD returns the headers without the zip body.
			urlConnection.setRequestMethod("HEAD");
			if(mETag !=null && !mETag.isEmpty())
				urlConnection.addRequestProperty("If-None-Match", mETag);
			urlConnection.setIfModifiedSince(mLastModified);
			int responseCode = urlConnection.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				updated = true;
				String eTag = urlConnection.getHeaderField("ETag");
				setLastModifiedData(url.getHost(), (null!=eTag ? eTag : ""), urlConnection.getLastModified());
				break;
			default:
				urlConnection.getResponseMessage();
				break;
			}
			urlConnection.disconnect();
		} catch (IOException e) {
			updated = false;
			e.printStackTrace();
		}

		return updated;
	}

	/**
	 * Loads host, ETag and time from the stored JSON. On a parse error the fields keep their
	 * earlier values, and since they are set in order, a missing later key leaves the earlier ones
	 * already updated.
	 */
	private void getLastModifiedData(){
		String strLastModifiedJSON = SharedPreferencesWrapper.getGlobalpayloadLastModifiedJson();
		try {
			JSONObject lastModifiedJSON = new JSONObject(strLastModifiedJSON);

			mHost = lastModifiedJSON.getString("host");
			mETag = lastModifiedJSON.getString("ETag");
			mLastModified = lastModifiedJSON.getLong("lastModified");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the three values as one JSON string, the format getLastModifiedData reads back.
	 */
	private void setLastModifiedData(String host, String eTag, long lastModified){
		JSONObject lastModifiedJSON = new JSONObject();
		try {
			lastModifiedJSON.put("host", host);
			lastModifiedJSON.put("ETag", eTag);
			lastModifiedJSON.put("lastModified", lastModified);

			SharedPreferencesWrapper.setGlobalPayloadLastModified(lastModifiedJSON.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads one dummy's issue and starts its progressive download. It first reloads the TPU's
	 * publications; then, on a new thread, it selects the publication and dummy, fetches the issue
	 * payload, finds the dummy, downloads and parses the issue XML, and builds descriptors: all
	 * files for a first or changed download, or only rows marked updated for an unchanged update.
	 */
	@Override
	public void getIssueItemsForDummy(final String idKey, final boolean isAddon,
			final boolean isUpdating, final AdapterFlowManagerCallback callback) {
		// Nested steps report through the callback parameter; the field is stored for other
		// methods.
		managerCallback = callback;

		// idKey is split by IDUtils into publication, dummy and TPU ids used in the steps below.
		final String idPublication = IDUtils.getIdPub(idKey);
		final String idDummy = IDUtils.getIdDummy(idKey);
		IDUtils.getIdSys(idKey);
		final String idTpu = IDUtils.getIdTPU(idKey);

		// Publications for the TPU in idKey are reloaded first. Errors from that reload go to the
		// caller, and the issue work starts only after it succeeds, on another thread.
		getPublicationsForTPU(idTpu, new AdapterFlowManagerCallback(){
			@Override
			public void onError(Throwable exception) { if (callback != null) callback.onError(exception); }

			@Override
			public void onSuccess() {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						final FlowContext currentCxt = getCurrentContext();

						// Publication id and then dummy id are set on the context before the
						// current publication, PubCtx and derived paths are read from it.
						setPublicationSelected(idPublication);

						// publicación, del json PUB
						final Publication currentPublication = currentCxt.getCurrentPublication();
						final PubCtx currentPubCtx = currentCxt.getPubCtx();
						
						currentCxt.setIdDummy(idDummy);

						final ResourcesManager resManager = ResourcesManager.getInstance();

						/*
						 * Se descargan el IssueItems y todos los items asociados
						 * a esta ventana de contexto.
						 */
						// borra el issuepayload
						resManager.deleteIssuepayload(currentCxt.getIssuepayloadPath());

						String finalIssuepayloadUrl = null; 
						try {
							// Issue payload URL is the folder of the publication's dummies path
							// plus issuepayload_appandroid.zip, under the context base; any
							// failure here is only logged and the issue load goes on.
							String issuepayloadUrl = IOUtils.getParentFolderOfPath(currentPublication.getDummies()) + "/issuepayload_appandroid.zip";
							finalIssuepayloadUrl = currentCxt.getUrlBase() + issuepayloadUrl;

							resManager.downloadFromURLAndUnzip(finalIssuepayloadUrl, "recursos/" + currentCxt.getIssuepayloadPath(), true);
						} catch (HttpResponseException e) {
							LogUtils.wtf(LOG_TAG, "HttpResponseException url ["+finalIssuepayloadUrl+"] code [" + 
																			e.getStatusCode() + "] " + e.getMessage());
						}catch (Throwable e) {
						    LogUtils.wtf(LOG_TAG, "Error al descargar "+finalIssuepayloadUrl, e);
						}

						// Name used when the publication has none: the current TPU's name for a
						// first download; when updating, or when that name is empty, the name
						// stored for idKey, or "" if no row exists.
						String tpuNameTemp = "";
						
						if(!isUpdating) {
							tpuNameTemp = VisorApp.getContext().getCurrentTPU().getName();
						}
						
						if(tpuNameTemp.equals("")){
							Cursor currentPub = DBWrapper.getDownloadedPubs(idKey);
							
							currentPub.moveToFirst();
							
							if(currentPub.getCount() > 0){
								tpuNameTemp = currentPub.getString(currentPub.getColumnIndex("publicationname"));
							}							
							currentPub.close();
						}
						
						final String tpuName = tpuNameTemp;
						
						
						//DUMMyType
						DummyType auxDummy = null;
						//busca en los individuales
						if(isAddon){
							// Searches the addons stored by getCurrentAddons. The break leaves
							// only the inner loop, so a later wrapper with the same id replaces an
							// earlier match.
							List<DummyTypeListWrapper> addons = currentCxt.getAddons();

							for(DummyTypeListWrapper addonsList : addons){
								for(DummyType dum : addonsList.getDummyTypes()){
									if(dum.getId().equals(idDummy)){
										auxDummy = dum;
										break;
									}
								}//END DUMMIES
							}

							if(auxDummy == null){
								currentPublication.getAddonById(idDummy);
							}
							
						}else{
							// Looks first by dummy type and then by dummy id; the result may still
							// be null, which fails in saveDataBase and downloadCover.
							auxDummy = currentPublication.getDummyType(idDummy);

							if(auxDummy == null)
								auxDummy = currentPublication.getDummyById(idDummy);
						}

						// Effectively-final copies let the provider callbacks below use these
						// values.
						final DummyType currentDummy = auxDummy;

						//XML ISSUE
						final String issuePath = currentCxt.getIssueXmlPath();
						final String pathRelative = getCurrentContext().getTpupayloadPath();
						final String pathForCurrentState = getCurrentContext().getPathForCurrentState();
						final String urlBase = getCurrentContext().getUrlBase();
						final String callId = getCurrentContext().getUniqueKeyOfCurrentDummy();

						/*
						 * dir donde estan TODOS los items
						 */
						final String directory = "quioscos/" + pathForCurrentState;

						//DUMMY CONCRETO
						String urlIssueXmlTemp = null;
						try {
							// Without an issue URL nothing can be fetched, so an encoding error
							// reports and stops the load.
							urlIssueXmlTemp = currentCxt.getUrlIssueXml();
						} catch (UnsupportedEncodingException e) {
							LogUtils.wtf(LOG_TAG, e);
							if(callback != null){
								callback.onError(e);
							}
							return;//Aborta la descarga
						}
						
						final String urlIssueXml = urlIssueXmlTemp;
						

						/*
						 * La descarga y parseo del xml de issue
						 */
						IssueItems issueItemsTemp = null;
						String urlZipsTemp = null;
						try {
							// Item and resource zips are resolved against the folder of the issue
							// XML URL.
							urlZipsTemp = IOUtils.getParentFolderOfPath(urlIssueXml);
							
							String issueXmlRelativePath = "quioscos/" + pathForCurrentState;
							// The issue XML is saved under quioscos plus the current state path
							// and parsed, and its first IssueItems is used; any error reports
							// onError and the null check below stops the load.
							File issueXml = resManager.getResourceFromURL(urlIssueXml, issueXmlRelativePath);

							issueItemsTemp = new IssueParserSax2(issueXml.getPath()).parse().get(0);

						} catch (Throwable e) {
							LogUtils.wtf(LOG_TAG, e);
							if(callback != null){
								callback.onError(e);
							}
						}

						if(issueItemsTemp == null){
							return;
						}

						final IssueItems issueItems = issueItemsTemp;
						final String urlZips = urlZipsTemp;
						boolean hasUpdates = false;

						final Cursor dbItemsCursor = DBWrapper.getPubDescriptors(callId, true);
						final int numberOfDBItems = dbItemsCursor.getCount();
						dbItemsCursor.close();
						final int numberOfNewItems = issueItems.getItems().size() + issueItems.getListRsrc().size();


						// Comprobamos si hay alguna revista cacheada y si el número de articulos en el quiosco es distinto a los actuales
						// almacenados en la BD.
						hasUpdates = (numberOfDBItems != 0 && numberOfDBItems != numberOfNewItems);

						// Redownload is chosen only when rows exist for this dummy and their count
						// differs from items plus resources: 12 stored against 10 items and 3
						// resources gives true, 13 stored gives false, and 0 stored (a first
						// download) gives false.
						final boolean downloadAgain = hasUpdates;

						/*
						 * Descarga progresiva, provee la información
						 * sobre estados de descarga, no información sobre el error
						 * dentro de la descarga de cada recurso (using-HTTP).
						 *
						 */
						ProgressiveDownload.getInstance()
						.start(callId, 
								directory, 
								new ProgressiveDownload.ProviderFilesDescriptor() {

							// Fills the list ProgressiveDownload passes in. A first download, or a
							// changed one, gets a descriptor for every item and resource after
							// stale rows are deleted; an unchanged update gets only rows marked
							// hasupdate. Errors go to the callback and are not rethrown.
							@Override
							public void newFilesDescriptor(ProgressiveDownload.FilesDescriptorStatus fDescriptorNew) throws Throwable {
								// Crea las instancias prototipo a descargar
								try{
									List<FileDescriptor> filesDescriptor = fDescriptorNew.getListFileDescriptor();

									if(!isUpdating){ // Si no es una actualización

										if(downloadAgain){
											DBWrapper.deleteDownloadEntryById(callId);
											DBWrapper.deletePubDescriptorsById(callId);
										}

										generateNewFileDescriptors(issueItems, filesDescriptor, callId, urlZips);
									} else { // Si es una actualización

										if(downloadAgain){
											DBWrapper.deleteDownloadEntryById(callId);
											DBWrapper.deletePubDescriptorsById(callId);

											generateNewFileDescriptors(issueItems, filesDescriptor, callId, urlZips);
										} else {

											// Se añaden sólo los archivos que se han modificado
											String strBelongsToDummy = "downloadId='" + VisorApp.getContext().getUniqueKeyOfCurrentDummy() + "'";
											String strHasUpdate = "hasupdate!=0";
											String isResourceType = "fileType='" + ProgressiveDownload.FileTypeEnum.OTHERS.toString() + "'";
											String isItemType = "fileType='" + ProgressiveDownload.FileTypeEnum.ITEM.toString() + "'";
											final Cursor cursor = VisorApp.getInstance().getContentResolver()
													.query(DBClasses.PubDescriptorsEntry.CONTENT_URI, null, "("+isItemType+" OR "+isResourceType+") AND " + strBelongsToDummy + " AND " + strHasUpdate, null, null);

											try{
											if(cursor != null && cursor.moveToFirst()){
												do{
													String file = cursor.getString(cursor.getColumnIndex("fileurl"));
													FileDescriptor fileDescriptor;

													String fileUrl = cursor.getString(cursor.getColumnIndex("fileurl"));
													int idIndex = cursor.getInt(cursor.getColumnIndex("_id"));

													// ITEM rows are rebuilt from the issue item whose id
													// is the zip name in fileurl and keep the stored
													// URL; OTHERS rows are rebuilt from urlZips and the
													// resource id. If no match is found, the null result
													// throws and the catch below reports it.
													if(cursor.getString(cursor.getColumnIndex("fileType")).equals(ProgressiveDownload.FileTypeEnum.ITEM.name())){

														Item item = findItem(issueItems, fileUrl);
														String check = item.getCheck();

														fileDescriptor = new FileDescriptor(file, item.getSize().intValue(), ProgressiveDownload.FileTypeEnum.ITEM, check); 

													}else {
														RsrcType rsrcType = findRsrcType(issueItems, fileUrl);
														fileDescriptor = new FileDescriptor(urlZips+"/" + rsrcType.getId() + ".zip", rsrcType.getSize().intValue(), ProgressiveDownload.FileTypeEnum.OTHERS, rsrcType.getCheck());														
													}

													// Keeping the database row id and hasUpdate 1 lets
													// updateFileDescriptors in saveDataBase update these
													// rows rather than add new ones.
													fileDescriptor.setId(idIndex);
													fileDescriptor.setDownloadId(callId);
													fileDescriptor.setHasUpdate(1);
													filesDescriptor.add(fileDescriptor);

												}while(cursor.moveToNext());												
											}
											} finally {
												if(cursor != null)
													cursor.close();
											}

										}
									}

								}catch (Throwable e){

									if(callback != null)
										callback.onError(e);

									e.printStackTrace();
								}
							}

							// Records the download in the database. A first or changed download
							// stores full metadata and inserts a row; an unchanged update
							// refreshes the issue data and the file descriptors. A download event
							// is sent after the write, and any error is logged and passed to the
							// callback.
							@Override
							public void saveDataBase(final ProgressiveDownload.FilesDescriptorStatus fDescriptorStatus) {
								try{
									String pubName = currentPublication.getName();
									// A date that does not parse as yyyyMMdd in UTC falls back to
									// 0, which is then stored as the epoch in ISO 8601 form.
									long dateInMiliseconds = LangUtils.parseDateWithDefault(currentPublication.getDate(), "yyyyMMdd", "UTC", 0L);
									String dateISO8601 = LangUtils.Date.dateToStringInISO8601(new Date(dateInMiliseconds));

									/*
									 * Guarda en la BD los detalles iniciales de la descarga.
									 */
									ContentValues values = new ContentValues();
									values.put("issuepath", issuePath);								

									// Full metadata is written only for a new row; the name falls
									// back to tpuName when the publication's name is null or
									// empty.
									if(!isUpdating || downloadAgain){ // Si no es una actualización
										pubName = ( pubName == null || pubName.length() == 0 ? tpuName : pubName );
										values.put("publicationname", pubName);
										values.put("coverpath", pathRelative + "/" + currentDummy.getCoverOrCoverThumb());
										values.put("editionname", currentDummy.getName());
										values.put("publicationdate", dateISO8601);
										values.put("pubctx", currentPubCtx.toJSON().toString());
									}

									values.put("checkdate", issueItems.getCheck());
									values.put("absoluteissueurl", urlIssueXml);
									values.put("hasupdate", 0);

									if(!isUpdating || downloadAgain){ // No es una actualización 
										DBWrapper.insertDownload(fDescriptorStatus.getCallId(), values);
									}else{ // Es una actualización
										DBWrapper.updateDownload(fDescriptorStatus.getCallId(), values);

										List<FileDescriptor> listFileDescriptor = fDescriptorStatus.getListFileDescriptor();
										DBWrapper.updateFileDescriptors(callId, listFileDescriptor);
									}

									VisorMASHelper.sendDownloadEvent(callId);
								}catch(Throwable e){
									LogUtils.wtf(LOG_TAG, e);

									if(callback != null)
										callback.onError(e);
								}
							}

							// Fetches the dummy cover from the URL base and saves it under the TPU
							// payload folder plus the cover's own folder; failures are only
							// logged, so the download goes on without a cover.
							@Override
							public void downloadCover() {
								try {
									String url = urlBase + currentDummy.getCoverOrCoverThumb();
									String saveToRelativeDir = "quioscos/" + pathRelative + "/" + IOUtils.getParentFolderOfPath(currentDummy.getCoverOrCoverThumb());
									resManager.getResourceFromURL(url, saveToRelativeDir);
								} catch (Throwable e) {
									LogUtils.wtf(LOG_TAG, e);
								}
							}

						});
					}

				});
				t.start();
			}
		});
	}

	/**
	 * Builds one descriptor per item and then one per resource, each pointing at urlZips plus its
	 * id and .zip; item 7 becomes urlZips + "/7.zip", the name findItem later reads back as "7".
	 */
	private void generateNewFileDescriptors(IssueItems issueItems, List<FileDescriptor> filesDescriptor, String callId, String urlZips) {
		for(Item item : issueItems.getItems()){

			// Only item descriptors carry the item id and download id; resource descriptors get
			// neither here.
			FileDescriptor fileDescriptor = new FileDescriptor(urlZips + "/" + item.getId() + ".zip", item.getSize().intValue(), ProgressiveDownload.FileTypeEnum.ITEM, item.getCheck());
			fileDescriptor.setItemId(item.getId());
			fileDescriptor.setDownloadId(callId);
			filesDescriptor.add(fileDescriptor);
		}

		for(RsrcType rSrc : issueItems.getListRsrc()){
			FileDescriptor fileDescriptor = new FileDescriptor(urlZips +"/" + rSrc.getId() + ".zip",
					rSrc.getSize().intValue(), ProgressiveDownload.FileTypeEnum.OTHERS, rSrc.getCheck());

			filesDescriptor.add(fileDescriptor);
		}
	}


	@Override
	public ProgressiveDownload.DownloadStates getStateOfDummy(String idDummy) {
		return getCurrentContext().getStateOfDummy(idDummy);
	}

	@Override
	public void setPublicationSelected(final String idPub) {
		getCurrentContext().setIdPub(idPub);
	}

	@Override
	public void setIdDummySelected(final String idDummy) {
		// Choosing a dummy clears any addon held in the publication context.
		getCurrentContext().setIdDummy(idDummy);	
		getCurrentContext().getPubCtx().setAddon(null);
	}

	@Override
	public void setIdAddonSelected(final String idDummy) {
		getCurrentContext().setIdAddon(idDummy);
	}

	public void addAddonsObserver(Observer obs){
		mAddonsObservable.addObserver(obs);
	}

	public void removeAddonsObserver(Observer obs){
		mAddonsObservable.deleteObserver(obs);
	}

	/**
	 * Requests addons once per position, edition, publication and dummy. Each of the two parts is
	 * either parsed or marked done, so AddonsManager gets an outcome for both; dummy addons are
	 * parsed only when the publication has a dummies list and the dummy has addons.
	 */
	@Override
	public void downloadAddonsForCurrentTPU(Publication pub, DummyType dummy, String edicion, int position) {
		String idTPU = getCurrentContext().getIdTpu();
		String urlBase = getCurrentContext().getUrlBase();

		if(!mAddonsManager.alreadyAdded(position, edicion, pub.getId(), dummy.getId())){

			//Addons de las publicaciones
			if(pub.getAddonlist() != null && !pub.getAddonlist().isEmpty()){
				mAddonsManager.parseAddonsOfPublication(idTPU, pub.getId(), pub.getAddonlist(), urlBase, position);
			} else {
				mAddonsManager.setAddonsOfPublicationDone(position, pub.getId());
			}

			//Addons de los dummys
			if(pub.getDummiesList() != null && dummy.getAddonlist() != null && !dummy.getAddonlist().isEmpty()){
				mAddonsManager.parseAddonsOfDummy(idTPU, pub.getId(), dummy.getId(), dummy.getAddonlist(), urlBase, edicion, position);
			} else {
				mAddonsManager.setAddonsOfDummyDone(position, edicion, dummy.getId());
			}
		}
	}

	/**
	 * Returns null when no publication is selected; otherwise it returns the addons for the
	 * default dummy of the current edition and stores them in the context, where
	 * getIssueItemsForDummy looks for addon dummies.
	 */
	@Override
	public List<DummyTypeListWrapper> getCurrentAddons(int position){
		List<DummyTypeListWrapper> res = null;
		FlowContext context = getCurrentContext();
		Publication currentPublication = context.getCurrentPublication();
		if(null != currentPublication){
			DummyType dummy = currentPublication.getDummyByDefault(getCurrentContext().getCurrentEdc());
			
			Publication pub = getCurrentContext().getCurrentPublication();
			
			res = mAddonsManager.getAddonsFor(getCurrentContext().getIdTpu(), pub.getId(),
					dummy.getId(), VisorApp.getInstance().manager.getCurrentContext().getCurrentEdc());
			
			getCurrentContext().setAddons(res);
		}
		return res;
	}
	
	/**
	 * Observers get an int array of the position and the TPU id as a number; a non-numeric id
	 * throws NumberFormatException.
	 */
	public void onAddonsCompleted(int position, String idTpu){
		mAddonsObservable.notifyObservers(new int[]{position, Integer.valueOf(idTpu)});
	}

	/**
	 * Null until init, restoreFlowContext or createContextFrom has run.
	 */
	public FlowContext getCurrentContext(){ return mCurrentContext; }

	/**
	 * Depuracion del flujo logico: devuelve el elemento de la pila de llamadas en la posicion 4
	 * @return el elemento como texto, o null si no existe
	 */
	private String getLastMethodCalled(){
		StackTraceElement[] stackTrace =  (Thread.currentThread()).getStackTrace();

		int index = 4;

		String lastMethodName = null;

		if(stackTrace != null && stackTrace.length > index && stackTrace[(index)] != null){
			lastMethodName = stackTrace[(index)].toString();
		}

		return lastMethodName;
	}

	/**
	 * With one saved context, the current one is written under the BK key and the saved one under
	 * the initial key; otherwise only the current context is written, under the initial key.
	 */
	public void saveFlowContext(Bundle bundle) {

		if(mContextStack != null && mContextStack.size() == 1){
			bundle.putSerializable(FLOWCONTEXT_BK_BUNDLE_ID, mCurrentContext);//bookstore
			bundle.putSerializable(FLOWCONTEXT_BUNDLEI_ID, mContextStack.elementAt(0));//inicio
		}else{
			bundle.putSerializable(FLOWCONTEXT_BUNDLEI_ID, mCurrentContext);//el nivel uno
		}
	}

	/**
	 * Acts only when no context is in memory, which keeps a live context over a saved copy. Both
	 * keys rebuild a one-element stack under the bookstore context, one key restores the current
	 * context alone, and no key is logged.
	 */
	public void restoreFlowContext(final Bundle bundle){
		if(mCurrentContext == null){
			FlowContext context = (FlowContext)bundle.getSerializable(FLOWCONTEXT_BUNDLEI_ID);
			FlowContext contextBk = (FlowContext)bundle.getSerializable(FLOWCONTEXT_BK_BUNDLE_ID);

			if (contextBk != null && context != null ) {
				if (mContextStack == null) {
					mContextStack = new Stack<>();
				}
				mContextStack.push(context);
				mCurrentContext =  contextBk;
			}else if (context != null) {
				mCurrentContext = context;
			}else{
				LogUtils.wtf(LOG_TAG, "No existe la key [" + FLOWCONTEXT_BUNDLEI_ID + "] " +
						"en el objeto Bundle, no se pudo recuperar FlowContext");
			}
		}
	}

	/**
	 * Saves the current context (null if none exists yet) on the stack and builds a new one from
	 * the given ids; its TPU payload path is the folder of relativePathIssueXml.
	 */
	@Override
	public void createContextFrom(final String idSys, final String idTpu, 
			final String idPub, final String idDummy,final String relativePathIssueXml,
			final String jsonPubCtx) {
		if(mContextStack == null){
			mContextStack = new Stack<>();
		}

		mContextStack.push(mCurrentContext);
		String relativeTpupayLoadPath = IOUtils.getParentFolderOfPath(relativePathIssueXml);
		mCurrentContext = new FlowContext(idSys, idTpu, idPub, idDummy, jsonPubCtx,
				relativeTpupayLoadPath);
	}

	@Override
	public String getCurrentIssue(){
		// Joins the local kiosks folder and the issue path with no separator added between them.
		return ResourcesManager.getInstance().getQuioscosLocalPath() + getCurrentContext().getIssueXmlPath();
	}

	/**
	 * finds if has more publications to load
	 * @return true if there is a next publications link
	 */
	public boolean hasNext(){
		// False when the last page had no next link, whether null or empty.
		return getCurrentContext().getNextPublications() != null 
				&& getCurrentContext().getNextPublications().length() != 0 ;
	}

	@Override
	public void popContext(){
		// Every pop must match an earlier push; an empty stack throws EmptyStackException.
		if(mContextStack != null){
			mCurrentContext = mContextStack.pop();
		}
	}

	/**
	 * Notifica al gestor de addons la posición en la que está el usuario
	 */
	public void moveTo(int currentItem){
		mAddonsManager.moveTo(currentItem);
	}

	@Override
	public void downloadAddonAllowed(boolean can, String key) {
		getCurrentContext().setCanDownloadAddon(can, key);
	}

	@Override
	public boolean canDownloadAddon() {
		return getCurrentContext().getCanDownloadAddon();
	}
	
	/**
	 * Deletes downloads by internalId with a bound IN list: ids {"a","b"} give "internalId IN (?,
	 * ?)" with arguments "a" and "b".
	 */
	public void deleteDummys(String[] ids){
		int count = ids == null ? 0 : ids.length;
		StringBuilder placeholders = new StringBuilder();
		String[] selectionArgs = new String[count];
		for(int i = 0; i < count; i++){
			placeholders.append(i == 0 ? "?" : ", ?");
			selectionArgs[i] = String.valueOf(ids[i]);
		}
		ContentResolver cr = VisorApp.getInstance().getContentResolver();
		
		Cursor c = cr.query(DBClasses.DownloadEntry.CONTENT_URI, new String[]{"internalId", "issuepath", "pubctx"}, 
				"internalId IN (" + placeholders + ")", selectionArgs, null);
		
		// Each row uses its own internalId for the deletion, the bookmark and the
		// notification.
		if(c.moveToFirst()){
			do{
				String pubCtx = c.getString(2);
				String rowId = c.getString(0);
				MetricEvent eventDelete = MetricManager.getInstance().newEvent(MetricEvent.EventType.ISSUEDELETION);
				// The deletion metric carries the PubCtx saved in the row when the issue was
				// downloaded.
				eventDelete.setPubCtx(PubCtx.fromJSON(pubCtx));
				eventDelete.send();
				
				DBWrapper.deletePublicationById(rowId);

				// Column 1 is the stored issuepath, whose files are removed after the database
				// row.
				ResourcesManager.getInstance().deleteDummy(c.getString(1));
				SharedPreferencesWrapper.deleteBookmark(rowId);
				
				mBookstoreObservable.notifyObservers(rowId);
			}while(c.moveToNext());
		}
		c.close();
	}
	
	public void addBookstoreObserver(Observer obs){
		mBookstoreObservable.addObserver(obs);
	}

	public void removeBookstoreObserver(Observer obs){
		mBookstoreObservable.deleteObserver(obs);
	}
	
	@Override
	public void resetAddonsManager(){
		mAddonsManager.reset();
	}
	

	/**
	 * Resets the flag and replaces the semaphore with one that has no permits, so the next wait
	 * blocks until updateGlobalPayLoadDownload runs again.
	 */
	public void initGlobalPayLoadEndDownload(){
		mGlobalPayLoadEndDownload = false;
		mWaitForGlobalPayLoadEndDownload = new Semaphore(0);
	}

	/**
	 * The flag makes this release a single permit per cycle: two calls in a row release one.
	 */
	public void updateGlobalPayLoadDownload(){
		if(!mGlobalPayLoadEndDownload){
			mGlobalPayLoadEndDownload = true;
			mWaitForGlobalPayLoadEndDownload.release();
		}
	}

	public void waitForGlobalPayLoadEndDownload(){
		// Returns at once once the flag is set. Otherwise it blocks until
		// updateGlobalPayLoadDownload releases the permit. An interruption returns without waiting
		// further, and the thread stays interrupted, so a stopped metric process does not run on.
		if(mWaitForGlobalPayLoadEndDownload != null && !mGlobalPayLoadEndDownload){
			try {
				mWaitForGlobalPayLoadEndDownload.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}	
	
	/**
	 * Finds the item whose numeric id equals the last path segment up to its first dot, so
	 * ".../42.zip" matches id 42. Returns null when none matches; a segment without a dot throws
	 * StringIndexOutOfBoundsException.
	 */
	private static Item findItem(IssueItems items, String itemUri){
		String urizips = Uri.parse(itemUri).getLastPathSegment();
		String idZip = urizips.substring(0, urizips.indexOf("."));

		for(Item i : items.getItems()){
			if(Integer.toString(i.getId().intValue()).equals(idZip)){
				return i;
			}
		}

		return null;
	}

	/**
	 * Matches resource ids as strings against the zip name parsed the same way as in findItem;
	 * with no break, the last match wins, and null means none matched.
	 */
	private static RsrcType findRsrcType(IssueItems items, String itemUri){
		RsrcType res = null;

		for(RsrcType i : items.getListRsrc()){
			String urizips = Uri.parse(itemUri).getLastPathSegment();
			String idZip = urizips.substring(0, urizips.indexOf("."));

			if(i.getId().equals(idZip)){
				res = i;
			}
		}
		return res;
	}

}
