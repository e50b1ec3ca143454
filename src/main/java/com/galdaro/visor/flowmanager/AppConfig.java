/*
 * Gives read access to the app's layered plist configuration through one lazily built instance
 * that wraps a ConfigCompacter. The constructor loads the application-resource layer.
 * loadPayloadInLevel later fills or refreshes the issue, publication-type and global-payload
 * layers. Each getter asks the compacter for one key at a fixed level, and many turn a missing
 * value into a default. The same data also yields tile menus for custom buttons, an ad-server map
 * and video regex matches, and drives launching external apps or the store for URLs matched by
 * configured schemes. Several static methods read through the static instance, so getInstance must
 * have run before them, and the gigya getters read a static map that only hasGigyaData assigns.
 */
package com.galdaro.visor.flowmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.IPListSimpleObject;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.galdaro.mas.android.library.utils.IOUtils;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.configcompacter.ConfigCompacter;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.fragments.TileMenu.TileType;
import com.galdaro.visor.resourcesmanager.ConfigResolver;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourceResolver.Level;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.AppUtils;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SystemUtils;

import es.galdaro.pmandroidutils.ExternalAppUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class AppConfig {

	private static final String LOG_TAG = "AppConfig";

	public static final boolean DISABLE_PAGE_ITEM_DEBUG = true;

	/**
	 * These keys, like MAX_EVENTS_IN_QUEUE, RETRIES_BEFORE_DISCARD and EVENTS_TTL below, are
	 * looked up in the events dictionary returned by getEvents, not in the options dictionary.
	 */
	public static final String SEND_APP_CONTEXT = "sendAppCtx";
	public static final String SEND_DEVICE_CONTEXT = "sendDeviceCtx";
	public static final String SEND_DEVICE_INFO = "sendDeviceInfo";
	public static final String ALL_EVENTS = "allevents";
	public static final String ENTITLEMENTS_SERVICE_ID = "entitlementsService";
	public static final String MAX_EVENTS_IN_QUEUE = "maxEventsInQueue";
	public static final String RETRIES_BEFORE_DISCARD = "retriesBeforeDiscard";
	public static final String EVENTS_TTL = "eventTTL";
	public static final String TIME_IN_BACKGROUND_TO_RELOAD = "timeInBackgroundToReload";
	public static final String FREE_SASH_POSITION = "freeImageMosaico";
	public static final String USE_PROMO_CODE = "promocode";

	/**
	 * Selector passed to getKeyForDict to obtain the plist key of a top-level configuration
	 * dictionary.
	 */
	public static enum DICTIONARYS {
		OPTIONS, FONT, EVENTS, URL, BACKGROUNDS, CUSTOM_BUTTONS, GIGYA
	};

	public static final String OPTIONS_KEY = "options";
	public static final String FONTS_KEY = "font";
	/**
	 * Font entry that getFontValueById falls back to, at the same level, when the requested font
	 * id is absent and a default is wanted.
	 */
	private static final String DEFAULT_FONT_ID = "visorFontDefault";
	public static final String NAME_FONT_ID = "fontName";
	public static final String SIZE_FONT_ID = "size";
	public static final String COLOR_FONT_ID = "color";
	public static final String EVENTS_KEY = "events";
	public static final String URLS_KEY = "URL";
	public static final String ANDROID_KEY = "Android";
	public static final String BACKGROUNDS_KEY = "Backgrounds";
	public static final String CUSTOM_BOTTOMS_KEY = "customButtons";

	public static final String MAS_URL_ID = "mas_service";
	public static final String QUIOSCO_URL_ID = "quiosco";
	public static final String ISAPI_SERVICE_ID = "registrar_iphone";
	public static final String HERRAMIENTS_ID = "herramientas";
	public static final String PUB_UPDATE_TIME = "updatableTime";
	private static final String DATE_FORMAT = "dateFormat";
	public static final String GIGYA_DATA_KEY = "gigya";
	public static final String GIGYA_API_KEY = "gigyaAPIKey";
	public static final String GIGYA_SERVER = "gigyaServer";
	public static final String GIGYA_REGISTRATION_LOGIN_SCREEN = "registrationLoginScreen";
	public static final String GIGYA_PROFILE_UPDATE_SCREEN = "profileUpdateScreen";
	public static final String SIGN_UP_URL = "signUpUrl";
	public static final String LOGOUT_URL = "logoutURL";
	public static final String APP_USER_AGENT_ID = "appUserAgent";
	public static final String GPLAY_BILLING_PUBLIC_KEY = "gpkey";
	public static final String VERIFY_TRANSACTION = "verify_transaction";

	public static final String AD_SERVER = "advserver";
	public static final String AD_SERVER_NAME = "adname";
	public static final String AD_SERVER_ID = "idserver";
	public static final String GCM_SENDER_ID = "gcmSenderID";
	public static final String GCM_SECRET = "gcmSecret";

	public static final String BANNER_EN_SAFARI_ID = "bannerEnSafari";
	public static final String COLOR_BACKGROUND_FOUR_THIRDS = "fourThirdsBackground";
	public static final String MULTICABECERA_WEBVIEW = "multicabeceraWebView";
	public static final String ASPECT_RATIO_FOUR_THIRDS = "aspectRatioFourThirds";
	public static final String SHOW_DATE_KIOSK = "lastDateMosaico";
	public static final String AD_SERVER_INTERSTITIAL_DFP_TARGET = "InterstitialDfpTarget";
	public static final String WEEKLY_VIEW_ID = "weeklyView";

	public static final String MOBILE = "mobile";
	public static final String TABLET = "tablet";
	public static final String BOTH = "both";
	public static final String NONE = "none";

	public static final String POST_OR_GET_ENTLITEMENTS = "loginMethodPost";
	public static final String SANDBOX = "sandbox";
	public static final String DEFAULT_EDITION = "edicionPorDefecto";

	public static final String SHOW_LOGIN_DIALOG_TIME = "showLoginDialogTime";
	public static final String RELOGIN_TIME = "reloginTime";

	public static final String SHOW_TITLE_DIALOG_BILLING = "MostrarTituloVentanaCompras";

	public static final String SEND_EVENT_LIST_KEY = "sendEventList";

	public static final String SHOW_AUTO_LOGIN_DISABLE_BUTTON = "showAutoLoginDisableButton";


	public static final boolean PUSH_ENABLED = true;

	public static final String CUSTOM_LOGIN_FRAGMENT = "customLogin";
	public static final String CUSTOM_LOGIN_MESSAGE = "loginMessage";

	/**
	 * Static cache of the gigya options. Every hasGigyaData call replaces it and the four gigya
	 * getters read it, so its content is whatever the latest hasGigyaData call found.
	 */
	private static HashMap<String, String> gigyaHashMap = new HashMap<String, String>();  

	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
	 * other threads.
	 */
	private static volatile AppConfig _instance = null;

	
	/**
	 * Holds every loaded configuration layer; every lookup in this class goes through it.
	 */
	private ConfigCompacter mConfigCompacter = new ConfigCompacter();

	private AppConfig() {
		// Loads the application-resource layer at construction, so lookups at that level work
		// before any loadPayloadInLevel call.
		mConfigCompacter.setConfigInApp(ResourceResolver.getConfigFileByLevel(VisorApp.getInstance(), ResourceResolver.Level.APPLICATION_RESOURCE));
	}

	/**
	 * Reloads one configuration layer from its source through ConfigResolver and hands it to the
	 * compacter for that level; callers decide when each payload becomes available.
	 */
	public void loadPayloadInLevel(ResourceResolver.Level level) {
		switch (level) {
		case ISSUE:
			mConfigCompacter.setConfigInIssuepayload(ConfigResolver.getConfigInIssueByName(VisorApp.getInstance()));
			break;
		case PUBLICATION_TYPE:
			mConfigCompacter.setConfigInTpupayload(ConfigResolver.getConfigInPublicationTypeByName(VisorApp.getInstance()));
			break;
		case GLOBAL_PAYLOAD:
			mConfigCompacter.setConfigInGlobalpayload(ConfigResolver.getConfigInGlobalPayloadByName(VisorApp.getInstance()));
			break;
		default:
			// APPLICATION_RESOURCE and any level without its own case land here and reload the
			// application configuration by name, whereas the constructor loads it through
			// ResourceResolver.
			mConfigCompacter.setConfigInApp(ConfigResolver.getConfigInApplicationResourceByName(VisorApp.getInstance()));
			break;
		}
	}

	/**
	 * Patrón singleton.
	 * 
	 * @return Objeto estatico de la clase.
	 */
	public static AppConfig getInstance() {
		// Double-checked locking: the unsynchronized test skips the lock once the instance exists,
		// and the second test inside the lock stops two threads that both saw null from building
		// two instances.
		if (_instance == null) {
			synchronized (AppConfig.class) {
				if (_instance == null) {
					_instance = new AppConfig();
				}
			}
		}
		return _instance;
	}

	/**
	 * Realiza la llamada al metodo getUrlByLevel.
	 * 
	 * @return String con la URL del quiosco definida en el fichero de propiedades de la aplicacion.
	 */

	public String getQuioscoUrl() {
		// Read at application-resource level; setQuioscoURL writes under the same key and level.
		return mConfigCompacter.getUrlByLevel(QUIOSCO_URL_ID, ResourceResolver.Level.APPLICATION_RESOURCE);
	}

	/**
	 * Realiza la llamada al metodo getUrlByLevel para obtener la direcion del MAS.
	 * 
	 * @return String que contiene el valor de la direccion del MAS.
	 */
	public static String getMASUrl() {
		// Static access through _instance, so getInstance must have been called before this.
		return _instance.mConfigCompacter == null? null : _instance.mConfigCompacter.getUrlByLevel(MAS_URL_ID, ResourceResolver.Level.APPLICATION_RESOURCE);
	}

	/**
	 * @return La clave PUBLICA de Google Play Billing.
	 */
	public String getGPlayBillingPublicKey() {
		return (String) mConfigCompacter.getOptionsByLevel(GPLAY_BILLING_PUBLIC_KEY, ResourceResolver.Level.APPLICATION_RESOURCE, ConfigCompacter.Type.STRING);		
	}

	/**
	 * Get Verify Transaction URL String, obtained from IPVConfig
	 * @return URL if exist, or null
	 */
	public String getVerifyTransaction() {
		// Returns null when the key is missing, after logging an error, so callers must handle
		// null.
		String url = this.mConfigCompacter.getUrlByLevel(VERIFY_TRANSACTION, Level.APPLICATION_RESOURCE);
		if (url == null) {
			LogUtils.errorLog(LOG_TAG, "No se ha definido la variable verify_transaction en IPVConfig");
		}

		return url;
	}

	public Boolean isBannerEnSafari() {
		// A missing boolean becomes false; the boolean getters below follow the same pattern.
		Boolean res = (Boolean) mConfigCompacter.getOptionsByLevel(BANNER_EN_SAFARI_ID, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.BOOLEAN);
		return ( res == null ) ? false : res;
	}

	public Boolean showLastDateKiosk() {
		Boolean res = (Boolean) mConfigCompacter.getOptionsByLevel(SHOW_DATE_KIOSK, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.BOOLEAN);
		return ( res == null ) ? false : res;
	}

	public String getDateFormat() {
		String dateFormat = (String) mConfigCompacter.getOptionsByLevel(DATE_FORMAT, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.STRING);

		if ( dateFormat == null ) {
			// Fallback pattern used when the global payload defines no dateFormat.
			dateFormat = "yyyy-MM-dd";
		}

		return dateFormat;
	}

	public Boolean isWeeklyView() {
		Boolean res = (Boolean)mConfigCompacter.getOptionsByLevel(WEEKLY_VIEW_ID, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.BOOLEAN);
		return ( res == null ) ? false : res;
	}

	/**
	 * Decides whether the 4:3 ratio applies on this device, from an issue-level string that names
	 * the device class that gets it.
	 */
	public Boolean isFixedRatio43() {
		Boolean resiveRatio43;

		boolean isTablet = DeviceUtils.isTabletHigherSevenInch();

		String ratioStr =(String) mConfigCompacter.getOptionsByLevel(ASPECT_RATIO_FOUR_THIRDS, ResourceResolver.Level.ISSUE, ConfigCompacter.Type.STRING);
		if ( ratioStr == null ) {
			resiveRatio43 = false;
		}
		else {
			// Example: "mobile" gives true on a device that is not a tablet over seven inches and
			// false on such a tablet. "tablet" gives the reverse, "both" always gives true, and
			// "none", null or any unknown text gives false.
			switch ( ratioStr ) {
			case MOBILE:
				resiveRatio43 = !isTablet;
				break;
			case TABLET:
				resiveRatio43 = isTablet;
				break;
			case BOTH:
				resiveRatio43 = true;
				break;
			case NONE:
			default:
				resiveRatio43 = false;
				break;
			}
		}

		return resiveRatio43;

	}


	public Boolean isMulticabeceraWebView() {
		Boolean resive;
		resive = (Boolean) mConfigCompacter.getOptionsByLevel(MULTICABECERA_WEBVIEW, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.BOOLEAN);
		
		if (resive == null) {
			resive = false;
		}

		return resive;
	}

	/**
	 * Muestra el tiempo en horas que hay entre revisiones de publicaciones de quiosco.
	 * @return Numero de horas entre revisiones.
	 */
	public int getUpdatableHours() {
		// Cast and unboxed directly with no default, so the value has to be configured as an
		// integer in the global payload.
		return (Integer) mConfigCompacter.getOptionsByLevel(PUB_UPDATE_TIME, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.INTEGER);
	}

	/**
	 * Segun el valor introducido devuelve la clave del diccionario.
	 * 
	 * @param dict DICTIONARYS dicciorio a consultar.
	 * @return String clave del diccionario.
	 */
	private static String getKeyForDict(DICTIONARYS dict) {
		// GIGYA has no case here, so it yields null.
		String res = null;

		switch (dict) {
		case OPTIONS:
			res = OPTIONS_KEY;
			break;
		case FONT:
			res = FONTS_KEY;
			break;
		case EVENTS:
			res = EVENTS_KEY;
			break;
		case URL:
			res = URLS_KEY;
			break;
		case BACKGROUNDS:
			res = BACKGROUNDS_KEY;
			break;
		case CUSTOM_BUTTONS:
			res = CUSTOM_BOTTOMS_KEY;
			break;
		default:
			break;
		}
		return res;
	}


	/**
	 * Returns a VideoRegex for the first issue-level pattern that matches the whole URL, or null
	 * when no patterns are configured or none matches.
	 */
	public VideoRegex videoRegex( String urlVideo ) {
		Object videosRegex = mConfigCompacter.getOptionsByLevel("videoRegex", ResourceResolver.Level.ISSUE, ConfigCompacter.Type.ARRAY_HASHMAP_STRING);
		if ( videosRegex != null ) {
			return VideoRegex.matches(urlVideo, videosRegex);
		}
		return null;
	}


	public Map<String, Object> getAdServer() {
		// Flattens the issue-level ad-server dictionary into plain Java values. String entries
		// keep their value, nested dictionaries become maps that hold only their string entries,
		// and entries of any other type are left out. Returns null when there is no ad-server
		// dictionary.
		Dict adServerDict = mConfigCompacter.getAdServerByLevel(ResourceResolver.Level.ISSUE);

		if(adServerDict == null)
			return null;
		else
		{
			final Map<String, PListObject> configMap = adServerDict.getConfigMap();
			Map<String, Object> ret = new HashMap<String, Object>();

			for(Entry<String, PListObject> item : configMap.entrySet())
			{

				if(item.getValue().getType() == PListObjectType.STRING)
				{
					// Re-reads the value by key instead of using item.getValue(); the entry was
					// already confirmed to be a string.
					ret.put(item.getKey(), ((IPListSimpleObject<?>)(adServerDict.getConfiguration(item.getKey()))).getValue());

				}
				else if(item.getValue().getType() == PListObjectType.DICT)
				{
					final Map<String, String> value = new HashMap<String, String>();
					final Dict subDict = (Dict) adServerDict.getConfigurationObject(item.getKey());
					final Map<String, PListObject> subConfigMap = subDict.getConfigMap();

					for(Entry<String, PListObject> subItem : subConfigMap.entrySet())
					{
						// Non-string values inside a nested dictionary are dropped: for example, a
						// nested dictionary with a string w of "320" and an integer n of 5 becomes
						// a map holding only w.
						if(subItem.getValue().getType() == PListObjectType.STRING)
						{
							value.put(subItem.getKey(), subDict.getConfiguration(subItem.getKey()).getValue());
						}
					}

					ret.put(item.getKey(), value);
				}
			}
			return ret;
		}
	}

	public Boolean getOptionValueBoolean(String key, Level level) {
		Boolean res = (Boolean)mConfigCompacter.getOptionsByLevel(key, level, ConfigCompacter.Type.BOOLEAN);
		// A missing value (null) becomes false, so callers always get a non-null result.
		return ( res == null ) ? false : res.booleanValue();
	}

	public Integer getOptionValueInteger(String key, Level level) {
		// Unlike the boolean variant, this passes null through when the key is absent.
		return (Integer)mConfigCompacter.getOptionsByLevel(key, level, ConfigCompacter.Type.INTEGER);
	}

	/**
	 * Returns true only when ExternalAppUtils rates the URL as 1 against the global
	 * "externalAppSchemes" list, and in that case also tries to launch the matching app. Any
	 * exception is printed and reported as false.
	 */
	public static boolean handledByExternalApp( Context context, String url ) {
		try {
			boolean isExternalUrl = false;
			// -1 stands for "not handled" and stays when no schemes are configured, so the switch
			// falls to default and the URL is left to the caller.
			int result = -1;
			HashMap<String, String>[] mHashMaps = (HashMap<String, String>[]) _instance.mConfigCompacter.getOptionsByLevel("externalAppSchemes", ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.ARRAY_HASHMAP_STRING);
			if(mHashMaps != null) {
				result = ExternalAppUtils.getResultFromData(mHashMaps, url);
			}

			switch ( result ) {
			case 1:
				openExternalApp( context, url );
				isExternalUrl = true;

				break;
			default:
				isExternalUrl = false;
				break;
			}

			return isExternalUrl;
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Launches the installed app whose package name is derived from the URL, passing any trailing
	 * parameters as data, and falls back to the store when the package is not installed.
	 * Exceptions are printed and swallowed.
	 */
	private static void openExternalApp( Context context, String url ) {
		try {
			String appPackageName = ExternalAppUtils.getPackageNameFromUrl( url );

			// An empty package name means there is nothing to launch, so the method does nothing.
			if ( !appPackageName.isEmpty() ) {
				// Verificamos que la app exista.
				PackageManager packageManager = context.getPackageManager();
				Intent appIntent = packageManager.getLaunchIntentForPackage( appPackageName );

				if( appIntent != null ) {
					// Agregamos los parametros finales (si los hay)
					String params = ExternalAppUtils.getParamFromUrl( url );
					if ( !params.isEmpty() ) {
						// Agregamos la URI final.
						String uriData = "http://" + appPackageName + "/" + params;
						appIntent.setData( Uri.parse( uriData ) );
					}

					// Asignamos la actividad.
					context.startActivity( appIntent );
				} else {
					// Tratamos de abrir el Play Store.
					openPlayStore( context, appPackageName, url );
				}
			}

		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tries the market scheme first. If no activity handles it, opens either a store URL carried
	 * in the original URL or the web details page for the package.
	 */
	private static void openPlayStore( Context context, String packageName, String url ) {
		try {
			Intent myIntent = new Intent ( Intent. ACTION_VIEW, Uri. parse ( "market://details?id=" + packageName));
			// NEW_TASK lets the intent start from a context that is not an Activity, such as the
			// application context.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity( myIntent);
		} catch ( ActivityNotFoundException ex ) {
			ex.printStackTrace();
			String storeUrl = ExternalAppUtils.getStoreUrlFromUrl( url );
			Intent myIntent;
			// The URL's own store address wins when present and non-empty; otherwise the web
			// details page for the package is built.
			if ( storeUrl != null && !storeUrl.isEmpty() ) {
				myIntent = new Intent ( Intent. ACTION_VIEW, Uri. parse ( storeUrl ) );
			}
			else {
				myIntent = new Intent ( Intent. ACTION_VIEW, Uri. parse ( "https://play.google.com/store/apps/details?id=" + packageName ) );
			}
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity( myIntent);
		}
	}

	/**
	 * Conocer el valor de la variable herramientas para en caso de que exista mostrarlas o no.
	 * @return True o false en caso de no que exista.
	 */
	public boolean displayTools(){
		// Read at application-resource level; createTileMenu uses it to decide whether the ABOUT
		// tile is created.
		Boolean displayTools = (Boolean) mConfigCompacter.getOptionsByLevel(HERRAMIENTS_ID, ResourceResolver.Level.APPLICATION_RESOURCE, ConfigCompacter.Type.BOOLEAN);
		return (displayTools == null)? /*Valor por defecto*/ false : displayTools;
	}

	public void setQuioscoURL( String url ) {
		// Writes into the URL dictionary at application-resource level, the same key and level
		// that getQuioscoUrl reads.
		mConfigCompacter.setConfigInArrayForLevel(URLS_KEY, QUIOSCO_URL_ID, url, Level.APPLICATION_RESOURCE);
	}

	/**
	 * Cuts off the last path segment: a URL ending in "/feed/list" has last segment "list", so the
	 * result stops just before "/list" and ends in "/feed". If that text is not found, the full
	 * URL is returned unchanged.
	 */
	public String getQuioscoBaseURL() {
		String quioscoFull = getQuioscoUrl();
		int index = quioscoFull.indexOf("/" + Uri.parse(getQuioscoUrl()).getLastPathSegment());
		if ( index != -1 ) {
			quioscoFull = quioscoFull.substring(0, index);
		}
		return quioscoFull;
	}


	public String getBackgroundValueById(String id, Level level, String defaultValue) {
		// Null from the compacter means the id is not defined at that level, so the caller's
		// default is returned.
		String value = mConfigCompacter.getBackgroundByLevel(id, level);
		if ( value != null  ) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * Same lookup without a default, so it may return null.
	 */
	public String getBackgroundValueById(String id, Level level) {
		return mConfigCompacter.getBackgroundByLevel(id, level);
	}


	/**
	 * Metodo que devuelve los datos de la font que le llegan en el id.
	 * @param id String clave del diccionario
	 * @param attribute String atributo a seleccionar de la fuente
	 * @param level Level nivel del quiosco
	 * @return String
	 */
	public String getFontValueById(String id, String attribute, Level level) {
		// Delegates with takeDefault true, so a missing font falls back to the default font entry.
		return getFontValueById( id, attribute, level, true );
	}
	
	/**
	 * Returns one attribute, such as fontName, size or color, of the font dictionary at the given
	 * level. With takeDefault, a missing font is replaced by the default font at the same level. A
	 * null id, a missing attribute, or a missing font without takeDefault gives null.
	 */
	public String getFontValueById(String id, String attribute, Level level, boolean takeDefault) {
		String res = null;

		if ( id != null ) {
			// Obtenemos la fuente en el estilo seleccionado.
			Dict  fontDict = mConfigCompacter.getFontByLevel(id, level);

			// Si no existe la fuente y es un default retornamos la fuente por default generica.
			if ( fontDict == null ) {
				if ( takeDefault ) {
					fontDict = mConfigCompacter.getFontByLevel(DEFAULT_FONT_ID, level);
				} else {
					return res;
				}
			}

			// Si obtuvimos la fuente por default, existe y el attributo existe lo obtenemos.
			if ( fontDict != null && attribute != null && fontDict.getConfigMap().containsKey(attribute) ) {
				res = fontDict.getConfiguration(attribute).getValue();
			}
		}
		return res;
	}

	/**
	 * Obtiene los botones personalizados segun configuracion.
	 * @return List<TileMenu> Listado de los botones.
	 */
	@SuppressWarnings("unchecked")
	public List<TileMenu> getCustomButtons() {

		// The global-payload custom buttons arrive as a plist Array of Dict entries, one per
		// button.
		Object obj = mConfigCompacter.getCustomButtonsByLevel(ResourceResolver.Level.GLOBAL_PAYLOAD);

		List<TileMenu> customButtons = new LinkedList<TileMenu>();

		if ( obj != null ) {
			Array cButtons = (Array) obj;

			for( int i = 0; i < cButtons.size(); i++ ) {
				Dict d = (Dict) cButtons.get( i );
				// Entries for which createTileMenu returns null are left out of the list, such as
				// an ABOUT tile when tools are hidden or a LOGIN tile with no entitlements URL.
				TileMenu tileMenu = createTileMenu( d );

				if ( tileMenu != null ) {
					customButtons.add( tileMenu );
				}
			}
		} else {
			// Null tells callers that no custom buttons are configured. An empty list means
			// buttons were configured but none of them produced a tile.
			customButtons = null;
		}

		return customButtons;
	}

	/**
	 * Obtiene el primer boton personalizado con autoplay que no se abre en el navegador.
	 * @return TileMenu del boton, o null si no existe.
	 */
	@SuppressWarnings("unchecked")
	public TileMenu getCustomButtonAuto() {

		// Returns the first button with autoplay equal to 1 whose openOnBrowser is missing or
		// false. Example: for a first button with autoplay 1 and openOnBrowser true and a second
		// with autoplay 1 and no openOnBrowser, the second is returned; with no qualifying button
		// the result is null.
		Object obj = mConfigCompacter.getCustomButtonsByLevel(ResourceResolver.Level.GLOBAL_PAYLOAD);

		if ( obj != null ) {
			Array cButtons = (Array) obj;

			for( int i = 0; i < cButtons.size(); i++ ) {
				Dict d = (Dict) cButtons.get( i );

				IPListSimpleObject<Integer> actionType = (IPListSimpleObject<Integer>) d.getConfigurationInteger( "autoplay" );
				IPListSimpleObject<Boolean> openInBrowser = (IPListSimpleObject<Boolean>) d.getConfigurationObject("openOnBrowser");

				// Esta logica permite multiples botones autoplay, siempre y cuando la primera ocurrencia sea OnBrowser.
				if ( actionType != null && actionType.getValue() == 1 ) {
					if ( openInBrowser == null || !openInBrowser.getValue() ) {
						return createTileMenu( d );
					}
				}
			}
		}

		return null;
	}

	/**
	 * Crea un TileMenu a partir de los datos en la configuracion.
	 * @param d Dict diccionario TileMenu.
	 * @return TileMenu con datos obtenidos del diccionario.
	 */
	private TileMenu createTileMenu( Dict d ) {
		// Builds a tile from one button dictionary. Fixed tile types get their text from
		// ResourceResolver and fixed icon names, while WEB_LINK takes its content from the
		// dictionary. Returns null for types without a case and when the ABOUT or LOGIN conditions
		// fail.
		TileMenu tm = null;

		TileType tileType;
		if(d.getConfigurationInteger("type") == null) {
			tileType = TileType.WEB_LINK;
		} else {
			// The integer is used as an index into TileType.values(), so it must lie between 0 and
			// the number of constants minus one; an absent type means WEB_LINK.
			tileType = TileType.values()[d.getConfigurationInteger("type").getValue()];
		}

		boolean visible = true;
		// visible defaults to true when the key is absent.
		if(d.getConfigurationObject("visible") == null) {
			visible = true;
		} else {
			visible = ((IPListSimpleObject<Boolean>) d.getConfigurationObject("visible")).getValue();
		}

		switch(tileType) {
		case BOOKSTORE:
			tm = new TileMenu(TileType.BOOKSTORE, null, ResourceResolver.getTextByLevel("text_myfolder_title"), "menu_micarpeta_icon_off.png", "menu_micarpeta_icon_on.png", visible);
			break;
		case ABOUT:
			if (VisorApp.getInstance().config.displayTools()) {
				tm = new TileMenu(TileType.ABOUT, null, ResourceResolver.getTextByLevel("text_about_title"), "menu_acerca_icon_off.png", "menu_acerca_icon_on.png", visible);
			}
			break;
		case REFRESH:
			tm = new TileMenu(TileType.REFRESH, null, ResourceResolver.getTextByLevel("text_refresh_title"), "menu_refresh_icon_off.png", "menu_refresh_icon_on.png", visible);
			break;
		case LOGIN:
			// The LOGIN tile is created only when the entitlements service URL is set and not
			// blank after trimming.
			String urlLogin = AppConfig.getInstance().getURLService(ENTITLEMENTS_SERVICE_ID);
			if(urlLogin != null && !TextUtils.isEmpty(urlLogin.trim())) {
				tm = new TileMenu(TileType.LOGIN, null, ResourceResolver.getTextByLevel("text_login_title"), "menu_login_icon_off.png", "menu_login_icon_on.png", visible);
			}
			break;
		case SETTINGS:
			tm = new TileMenu(TileType.SETTINGS, null , ResourceResolver.getTextByLevel("text_settings"), "menu_configura_icon_off.png", "menu_configura_icon_on.png", visible);
			break;
		case WEB_LINK:
			tm = new TileMenu();
			tm.setType(tileType);
			tm.setVisible(visible);

			// The title is optional and becomes empty text, but url and icon are read without
			// checks, so a WEB_LINK entry must define both.
			tm.setDisplayText( (d.getConfiguration("title") != null)? d.getConfiguration("title").getValue(): "" );
			tm.setUrl(d.getConfiguration("url").getValue());
			tm.setIconNormal(d.getConfiguration("icon").getValue());

			com.longevitysoft.android.xml.plist.domain.String naMessage = d.getConfiguration("NAMessage");

			if(naMessage != null) {
				tm.setmNoAccessMessage(naMessage.getValue());
			}

			// openOnBrowser defaults to false; getCustomButtonAuto reads the same key when
			// choosing the autoplay button.
			if(d.getConfigurationObject("openOnBrowser") == null) {
				tm.setOpenOnBrowser(false);
			}else{
				IPListSimpleObject<Boolean> value = (IPListSimpleObject<Boolean>) d.getConfigurationObject("openOnBrowser");
				tm.setOpenOnBrowser(value.getValue());
			}
			// Each element of suscriptioncodes and of arscodes is cast to a plist String, so these
			// arrays must hold strings only.
			Array susCodes = d.getConfigurationArray("suscriptioncodes");
			if(susCodes != null) {
				for(int j = 0; j < susCodes.size(); j++) {
					com.longevitysoft.android.xml.plist.domain.String code = (com.longevitysoft.android.xml.plist.domain.String) susCodes.get(j);
					tm.addSuscriptionCode(code.getValue());
				}
			}
			Array arsCodes = d.getConfigurationArray("arscodes");
			if(arsCodes != null) {
				for(int j =0; j < arsCodes.size(); j++) {
					com.longevitysoft.android.xml.plist.domain.String code = (com.longevitysoft.android.xml.plist.domain.String) arsCodes.get(j);
					tm.addArsCodes(code.getValue());
				}
			}


			// When prodscodes is present, it must hold hoursAvailable and a products array of
			// strings, because both are read without checks.
			Dict prodscode = (Dict) d.getConfigurationObject("prodscodes");
			if(prodscode != null) {
				String hours = prodscode.getConfiguration("hoursAvailable").getValue();

				List<String> codes = new LinkedList<String>();

				Array products = prodscode.getConfigurationArray("products");
				for(int j = 0; j < products.size(); j++) {
					com.longevitysoft.android.xml.plist.domain.String code = (com.longevitysoft.android.xml.plist.domain.String) products.get(j);
					codes.add(code.getValue());
				}
				tm.setGooglePlayShopsCodes(codes, hours);
			}

			break;
		default:
			break;
		}
		return tm;
	}

	/**
	 * Indicara si debe mostrarse el nombre del suplemento, revista exclusiva.
	 * @return boolean 
	 */
	public boolean showAddonsName() {
		Boolean res = getOptionValueBoolean("labelSuplementoDummy", ResourceResolver.Level.GLOBAL_PAYLOAD);
		return ( res != null ) ? (boolean) res : /*Valor por defecto*/ false;
	}
	
	/**
	 * Indicara si debe mostrarse el boton de subir cupon.
	 * @return boolean 
	 */
	public boolean usePromoCode() {
		Boolean res = getOptionValueBoolean(USE_PROMO_CODE, ResourceResolver.Level.GLOBAL_PAYLOAD);
		return ( res != null ) ? (boolean) res : /*Valor por defecto*/ false;
	}

	/**
	 * Obtiene la URL de un servicios en particular, basados en el id que queramos.
	 */
	public String getURLService( String service ) {
		// Resolves any service id in the URL dictionary at application-resource level, for example
		// ENTITLEMENTS_SERVICE_ID as used by createTileMenu.
		return mConfigCompacter.getUrlByLevel(service, ResourceResolver.Level.APPLICATION_RESOURCE);
	}

	/**
	 * Devuelve el userAgent.
	 * @return String con el userAgent.
	 */
	public String getUserAgentFormatted() {
		// Builds "agent/version/deviceclass". The agent is the custom appUserAgent from the global
		// payload, or the package name when that is empty; the version is the app version or empty
		// text; the device class is TABLET for tablets over seven inches and HANDSET otherwise.
		// Example: agent "app" and version "2.1" on a phone give "app/2.1/HANDSET".
		String userAgent = (String) mConfigCompacter.getOptionsByLevel(APP_USER_AGENT_ID, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.STRING);

		if ( TextUtils.isEmpty( userAgent ) ) {
			userAgent = AppUtils.getAppPackageName( VisorApp.getInstance() );
			if ( TextUtils.isEmpty( userAgent ) ) {
				LogUtils.wtf( LOG_TAG, "No se encontro el packageName" );
			}
		}

		String appVersion = AppUtils.getAppVersion( VisorApp.getInstance() );
		if ( TextUtils.isEmpty( appVersion ) ) {
			LogUtils.wtf( LOG_TAG, "No se encontro el versionName" );
			appVersion = "";
		}

		return userAgent + "/" + appVersion + "/" + ( ( DeviceUtils.isTabletHigherSevenInch() )? "TABLET" : "HANDSET" ); 
	}
	

	/**
	 * Devuelve el userAgent custom, si no existe devuelve vacio.
	 * @return String con el userAgent.
	 */
	public String getUserAgent() {
		// A missing agent becomes empty text, so the suffix checks in ignoreAllShops and
		// ignoreMarketShops never receive null.
		String userAgent = (String) mConfigCompacter.getOptionsByLevel(APP_USER_AGENT_ID, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.STRING);

		if ( TextUtils.isEmpty( userAgent ) ) {
			userAgent = "";
		}
		return userAgent; 
	}
	
	/**
	 * Devuelve el customLoginMessage 
	 * @return String con el customLoginMessage.
	 */
	public String getCustomLoginMessage() {
		String loginMessage = (String) mConfigCompacter.getOptionsByLevel(CUSTOM_LOGIN_MESSAGE, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.STRING);

		// Same rule as getUserAgent: a missing message is returned as empty text.
		if ( TextUtils.isEmpty( loginMessage ) ) {
			loginMessage = "";
		}
		return loginMessage; 
	}
	

	public static boolean ignoreAllShops(){
		// True only when the custom user agent ends with "_TotalFree"; an unset agent gives false.
		return getInstance().getUserAgent().endsWith("_TotalFree");
	}

	/**
	 * Devuelve si esta SI tienes suscripcion de Visor activa, para pagar directamente por InAPPS.
	 * @return true si el userAgent termina en "_InternalSubsOnly".
	 */
	public static boolean ignoreMarketShops(){
		// Same suffix test, with "_InternalSubsOnly".
		return getInstance().getUserAgent().endsWith("_InternalSubsOnly");
	}

	/**
	 * Obtiene la direccion del senderId de GCM
	 * @return String direccion del senderId del GCM
	 */
	public String getGCMSenderId() {
		return (String) mConfigCompacter.getOptionsByLevel(GCM_SENDER_ID, ResourceResolver.Level.APPLICATION_RESOURCE, ConfigCompacter.Type.STRING);
	}

	// *********************************************************************************************
	// *GIGYA********************************************************************************GIGYA*
	// *********************************************************************************************
	// Getters para los datos de los registros de Gigya.
	
	@SuppressWarnings("unchecked")
	public boolean hasGigyaData() {
		// Must run before the gigya getters, because they read the static map assigned here.
		// Returns false for both a missing map and an empty one.
		gigyaHashMap = (HashMap<String, String>)_instance.mConfigCompacter.getOptionsByLevel(GIGYA_DATA_KEY, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.HASHMAP_STRING);
		      
		return !(gigyaHashMap == null || gigyaHashMap.isEmpty());		
	}

	public String getGigyaApiKey() {
		return gigyaHashMap.get(GIGYA_API_KEY);
	}
	
	public String getGigyaServer() {
		return gigyaHashMap.get(GIGYA_SERVER);
	}
	
	public String getGigyaRegistrationLoginScreen() {
		String screen = gigyaHashMap.get(GIGYA_REGISTRATION_LOGIN_SCREEN);
		// A missing or empty screen name falls back to "Default-RegistrationLogin";
		// getGigyaProfileUpdateScreen uses the same fallback.
		return (screen == null || screen.isEmpty())? "Default-RegistrationLogin" : screen;
	}
	
	public String getGigyaProfileUpdateScreen() {
		String screen = gigyaHashMap.get(GIGYA_PROFILE_UPDATE_SCREEN);
		return (screen == null || screen.isEmpty())? "Default-RegistrationLogin" : screen;
	}
	
	// *********************************************************************************************
	// *AppConfig********************************************************************AppConfig*
	// *********************************************************************************************
	
	public static boolean getEntitlementsPost() {
		// These static option readers pass the options dictionary key and a default to the
		// compacter, and they read through _instance, so getInstance must have been called first.
		return _instance.mConfigCompacter.getBooleanWithDefault(getKeyForDict(DICTIONARYS.OPTIONS), POST_OR_GET_ENTLITEMENTS, Level.GLOBAL_PAYLOAD, false);  
	}

	public static boolean isSandbox() {
		return _instance.mConfigCompacter.getBooleanWithDefault(getKeyForDict(DICTIONARYS.OPTIONS), SANDBOX, Level.GLOBAL_PAYLOAD, false);  
	}

	public static String getDefaultEdition() {
		// Unlike the two readers above, this passes no default, so the caller receives whatever
		// getString yields for a missing edition.
		return _instance.mConfigCompacter.getString(getKeyForDict(DICTIONARYS.OPTIONS), DEFAULT_EDITION, ResourceResolver.Level.GLOBAL_PAYLOAD);
	}

	public static int getFreeSashPosition() {
		int defaultValue = 0;
		int res = _instance.mConfigCompacter.getIntegerWithDefault(getKeyForDict(DICTIONARYS.OPTIONS), FREE_SASH_POSITION, Level.GLOBAL_PAYLOAD, defaultValue);
		
		// Valid positions are 0 to 4. Any other value, for example 7 or -1, becomes 0 and is
		// reported as a handled exception without failing the call.
		if ( res < 0 || res > 4 ) {
			res = defaultValue;
			SystemUtils.sendHandledException( new IllegalArgumentException("El valor de " + FREE_SASH_POSITION + " está fuera de rango.") );
		}
		
		return res;
	}

	public String getGCMSecret() {
		return (String) mConfigCompacter.getOptionsByLevel(GCM_SECRET, ResourceResolver.Level.APPLICATION_RESOURCE, ConfigCompacter.Type.STRING);
	}

	/**
	 * @see com.galdaro.visor.configcompacter.ConfigCompacter#getSendEvents()
	 */
	public Set<String> getSendEvents() {
		return mConfigCompacter.getSendEvents();
	}

	/**
	 * @see com.galdaro.visor.configcompacter.ConfigCompacter#getEvents()
	 */
	public Map<String, PListObject> getEvents() {
		return mConfigCompacter.getEvents();
	}

	/**
	 * @return Valor del envio de App context
	 */
	public boolean getSendAppCtx() {
		// Reads through VisorApp's config field instead of this object. This flag and the two
		// below default to true when their key is absent from the events dictionary.
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();

		return eventsMap.get(SEND_APP_CONTEXT) == null ? true : ((IPListSimpleObject<Boolean>) eventsMap.get(SEND_APP_CONTEXT)).getValue();
	}

	/**
	 * @return Valor del envio de Device context
	 */
	public boolean getSendDevCtx() {
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();
		return eventsMap.get(SEND_DEVICE_CONTEXT) == null ? true : ((IPListSimpleObject<Boolean>) eventsMap.get(SEND_DEVICE_CONTEXT)).getValue();
	}

	/**
	 * @return Valor de la sumarización de datos del device.
	 */
	public boolean getSendDeviceInfo() {
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();
		return eventsMap.get(SEND_DEVICE_INFO) == null ? true : ((IPListSimpleObject<Boolean>) eventsMap.get(SEND_DEVICE_INFO)).getValue();
	}

	/**
	 * @param defaultValue Valor por defecto
	 * @return Número máximo de eventos a tener en la cola
	 */
	public int getMaxEventsInQueue(int defaultValue) {
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();
		// Numbers arrive as plist Integer objects, and an absent key gives the caller's default:
		// for example, getMaxEventsInQueue(50) returns 50 when maxEventsInQueue is unset.
		return eventsMap.get(MAX_EVENTS_IN_QUEUE) != null ? ((com.longevitysoft.android.xml.plist.domain.Integer) eventsMap.get(MAX_EVENTS_IN_QUEUE)).getValue() : defaultValue;
	}

	/**
	 * @param defaultValue Valor por defecto
	 * @return Número de reintentos a realizar antes de descartar el evento
	 */
	public int getRetriesBeforeDiscard(int defaultValue) {
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();
		return eventsMap.get(RETRIES_BEFORE_DISCARD) != null ? ((com.longevitysoft.android.xml.plist.domain.Integer) eventsMap.get(RETRIES_BEFORE_DISCARD)).getValue() : defaultValue;
	}

	/**
	 * @param defaultValue Valor a retornar en caso de que no exista el dato de "time to live" de eventos
	 * @return Tiempo que va a pasar antes de descartar los eventos (eventTTL)
	 */
	public long getEventsTTL(long defaultValue) {
		Map<String, PListObject> eventsMap = VisorApp.getInstance().config.getEvents();
		// The int from the plist Integer is widened to long for the return value.
		return eventsMap.get(EVENTS_TTL) != null ? ((com.longevitysoft.android.xml.plist.domain.Integer) eventsMap.get(EVENTS_TTL)).getValue() : defaultValue;
	}

	/**
	 * @return Devolverá cuanto tiempo se debe esperar en segundo plano para lanzar la recarga.
	 */
	public int getTimeInBackgroundToReload() {
		// Like getUpdatableHours, this is unboxed with no default, so the key has to be configured
		// in the global payload.
		return (Integer) mConfigCompacter.getOptionsByLevel(TIME_IN_BACKGROUND_TO_RELOAD, ResourceResolver.Level.GLOBAL_PAYLOAD, ConfigCompacter.Type.INTEGER);
	}

	public void clearConfigDownloaded() {
		mConfigCompacter.clearAllConfigDownloaded();
	}

	// *********************************************************************************************
	// *Videoregex***************************************************************************Videoregex*
	// *********************************************************************************************
	public static class VideoRegex {
		/**
		 * Set true only by matches, which is the only code here that builds instances.
		 */
		private boolean mIsVideo = false;
		/**
		 * The configuration entry that matched, holding the regex key and optionally the
		 * javascript key.
		 */
		private HashMap<String, String> mMapValue;

		public static final String REGEX_KEY = "regex";
		public static final String JAVASCRIPT_KEY = "javascript";

		public VideoRegex( HashMap<String, String> mapValue, boolean val ) {
			mMapValue = mapValue;
			mIsVideo = val;
		}

		/**
		 * Loads the script file named under the javascript key, looking first in the global
		 * payload assets and then in the app assets. Returns null when there is no entry, no
		 * javascript key, or no file in either place.
		 */
		public String getJavascript() {
			if ( mMapValue == null ) {
				return null;
			}

			String translate = null;
			String fileStr = mMapValue.get( JAVASCRIPT_KEY );
			InputStream is = null;

			if ( fileStr != null ) {
				is = ResourcesManager.getInstance().getFileInAssetsFromGlobalpayload(fileStr);

				if ( is == null ) {
					is = ResourcesManager.getInstance().getFileInAssets(fileStr);
				}
			}

			if ( is != null ) {
				translate = IOUtils.streamToString(is);
			}

			return translate;
		}

		public static VideoRegex matches( String urlVideo, Object result ){
			// The configuration value is an array of string maps, one per pattern, checked in
			// array order.
			HashMap<String, String>[] values = (HashMap<String, String>[]) result;

			for ( HashMap<String, String> regex : values ) {
				String url = regex.get( REGEX_KEY );
				try {
					// String.matches requires the pattern to match the whole URL, not a substring.
					// An entry whose pattern fails to compile is skipped and the next one is
					// tried.
					if ( urlVideo.matches(url) ) {
						return new VideoRegex( regex, true );
					}
				} catch ( PatternSyntaxException psEx ) {
				}
			}

			return null;
		}

		public boolean isVideo() {
			return mIsVideo;
		}
	}

}
