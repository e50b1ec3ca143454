package com.galdaro.visor.mas;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.MASClientHelper;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.xml.objects.Article;
import com.galdaro.visor.xml.objects.Audio;
import com.galdaro.visor.xml.objects.Button;
import com.galdaro.visor.xml.objects.ButtonGrp;
import com.galdaro.visor.xml.objects.Embeded;
import com.galdaro.visor.xml.objects.Htmwidget;
import com.galdaro.visor.xml.objects.ObjectOverlay;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.objects.Slide;
import com.galdaro.visor.xml.objects.SlideShow;
import com.galdaro.visor.xml.objects.Strip;
import com.galdaro.visor.xml.objects.Video;
import com.galdaro.visor.xml.objects.View360;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper específico para la gestión de eventos del propio visor.
 */
public class VisorMASHelper extends MASClientHelper {

    /**
     * Identificador de evento para el clic en un botón personalizado.
     */
    public static int EVENT_ID_CUSTOM_BUTTON = 24;

	/**
	 * Identificador de evento para la descarga de una edición.
	 */
	public static int EVENT_ID_DOWNLOAD = 4;

	/**
	 * Identificador de evento para la lectura de una publicación (vista de la
	 * portada).
	 */
	public static int EVENT_ID_READ_PUBLICATION = 5;

	/**
	 * Identificador de evento para la lectura de una página de una edición.
	 */
	public static int EVENT_ID_READ_PAGE = 6;

	/**
	 * Identificador de evento para la lectura de un artículo.
	 */
	public static int EVENT_ID_READ_ARTICLE = 7;

    /**
	 * Identificador de evento para la lectura del contenido de un PageItem de
     * tipo {@link com.galdaro.visor.xml.objects.ArticleLink}.
	 */
	public static int EVENT_ID_READ_ART_LINK = 8;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link PageLink}
	 */
	public static int EVENT_ID_READ_PAGE_LINK = 9;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo WebLink
	 */
	public static int EVENT_ID_READ_WEB_LINK = 10;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Htmwidget}
	 */
	public static int EVENT_ID_READ_HTMLWidget = 11;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Audio}.
	 */
	public static int EVENT_ID_READ_AUDIO = 12;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Video}.
	 */
	public static int EVENT_ID_READ_VIDEO = 13;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link SlideShow}, tanto embebido como en modo fullscreen.
	 */
	public static int EVENT_ID_READ_SLIDESHOW = 14;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Embeded}.
	 */
	public static int EVENT_ID_READ_EMBEDDED = 15;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Button}
	 */
	public static int EVENT_ID_READ_HOTSPOT = 16;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link ObjectOverlay}
	 */
	public static int EVENT_ID_READ_LAYER = 17;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link Strip}
	 */
	public static int EVENT_ID_READ_STRIP = 18;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo {@link View360}
	 */
	public static int EVENT_ID_READ_VISTA360 = 19;

	/**
	 * Identificador de evento para la lectura del contenido de un PageItem de
	 * tipo panorámica.
	 */
	public static int EVENT_ID_READ_VISTA_PANORAMICA = 20;

	/**
	 * Identificador de evento para un PUSH recibido en el cliente.
	 */
	public static int EVENT_ID_NOTIFICATION = 21;

	/**
	 * Identificador de evento para una compra sobre el visor.
	 */
	public static int EVENT_ID_PURCHASE = 22;

	/**
	 * Identificador de evento para una categorizacion sobre a x artículo.
	 */
	public static int EVENT_ID_CATEGORIZE = 23;

	/**
	 * Nombres de los parámetros incluídos en las peticiones.
	 */
	interface ParamNames extends IMASEvent.ParamNames{

		/** Nombre. */
		String NAME = "name";

		/** Orden de páginas vertical, en caso de que esté publicada como Matriz */
		String VERT_PAGE_NUM = "vertPagNum";

		/** Orden de páginas horizontal, en caso de que esté publicada como Matriz */
		String HORZ_PAGE_NUM = "horzPagNum";

		/** Orientación de la página */
		String ORIENTATION = "orientation";

		/** Nombre de la página */
		String PAG_NAME = "pagName";

		/** Tipo de compra */
		String PURCHASE_TYPE = "purchaseType";

		/** Número de páginas leídas en la publicación o edición*/
		String NUM_PAGE = "numPage";

		/** Número de artículos leídos en la publicación o edición*/
		String NUM_ARTICLE = "numArt";
	}

	/**
	 * Prefijos usados en los identificadores únicos para mantener la
	 * coherencia.
	 */
	interface KeyPrefix extends MASClientHelper.KeyPrefix {

		/** Prefijo para los eventos de tipo PageItem Audio */
		String AUDIO = "AUDIO";

		/** Prefijo para los eventos de tipo PageItem Video */
		String VIDEO = "VIDEO";

		/** Prefijo para los eventos de tipo PageItem EmSlideshow */
		String EM_SLIDESHOW = "EM";

		/** Prefijo para los eventos de tipo PageItem Button Group */
		String BUTTON_GROUP = "BG";

		/** Prefijo para los eventos de tipo PageItem Layer */
		String LAYER = "LAYER_";

		/** Prefijo para los eventos de tipo PageItem Strip */
		String STRIP = "ST";
	}

	/**
	 * Constantes para los eventos y parámetros extra que deben ser
	 * totalmente únicos.
	 */
	interface UniqueKeys {

		/** Los eventos de {@link #startReadIssue(PubCtx)} comparten siempre el mismo ID. */
		String READ_ISSUE = ";*readIssue*;";

		/** Los eventos de {@link #startReadPage()} comparten siempre el mismo ID. */
		String READ_PAGE = ";*readPage*;";

		/** Los eventos de {@link #startArtLink(PubCtx, int, Article[])}  comparten siempre el mismo ID. */
		String ART_LINK = ";*artLink*;";

		/** Los eventos de {@link #startWebLink(PubCtx, int, Article[], String)} comparten siempre el mismo ID. */
		String WEB_LINK = ";*webLink*;";

		/** Los eventos de {@link #startPurchase(PubCtx)} comparten siempre el mismo ID. */
		String PURCHASE = ";*purchase*;";

		/** Los eventos de {@link #startFullScreenSlideShow(PubCtx, SlideShow, int)} comparten siempre el mismo id. */
		String FS_SLIDESHOW = ";*fsSlideShow*;";

        /** Los eventos de {@link #startCustomButton(String, String)} comparten siempre el mismo id. */
        String CUSTOM_BUTTON = ";*custom_button*;";
	}
    
	/**
	 * Tipos de compra permitidos para el parámetro purchaseType.
	 * <UL>
	 * <LI>SUS_STORE: Suscripción con cargo en la store</LI>
	 * <LI>INAPP_CONSUMABLE: Compra con cargo en la store</LI>
	 * <LI>INAPP_NONCONSUMABLE: Compra con cargo en la store</LI>
	 * </UL>
	 */
	public interface PURCHASE_EVENT_PURCHASE_TYPES {

		/** 0: SUS_STORE. */
		int SUS_STORE = 0;

		/** 1: INAPP_CONSUMABLE. */
		int INAPP_CONSUMABLE = 1;

		/** 2: INAPP_NONCONSUMABLE. */
		int INAPP_NONCONSUMABLE = 2;
	}

	/**
	 * Tipos de compra permitidos para el parámetro accessType en el evento de
	 * descarga. <UL> <LI>SUS_INT: Suscripción interna</LI> <LI>SUS_STORE:
	 * Suscripción con cargo en la store</LI> <LI>INAPP: Compra en la store (con
	 * o sin cargo)</LI> <LI>FREE: Descarga gratuita sin pagar</LI> </UL>
	 */
	public interface DOWNLOAD_PURCHASE_TYPES {

		/** 0: SUS_INT. */
		int SUS_INT = 0;

		/** 1: SUS_STORE. */
		int SUS_STORE = 1;

		/** 2: INAPP. */
		int INAPP = 2;

		/**	3: FREE. */
		int FREE = 3;
	}

    public static final String[] CUSTOM_BUTTON_ORDER = {ParamNames.NAME, "URL", "timespan"};

    public static final String[] READ_PUBLICATION_ORDER = {
            "tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
            "timespan", ParamNames.NUM_PAGE, ParamNames.NUM_ARTICLE};

    public static final String[] PURCHASE_ORDER = {
            "tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
            ParamNames.PURCHASE_TYPE};


	public static final String[] READ_PAGE_ORDER = {
		"tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
		"timespan", ParamNames.VERT_PAGE_NUM, ParamNames.HORZ_PAGE_NUM, ParamNames.ORIENTATION, ParamNames.PAG_NAME };

	/**
	 * "accesType" is spelled this way both here and in startDownloadEvent; the two must stay
	 * identical.
	 */
	public static final String[] DOWNLOAD_ORDER = {
		"tpuIDsys", "tpuID", "tpuName",
		"pubID", "pubName", "pubDate",
		"edcID", "edcName",
		"addonID", "addonName",
		"accesType", "usuario" };

	public static final String[] WEBLINK_ORDER = {
		"tpuIDsys", "tpuID",
		"pubID", "edcID", "addonID",
		"pageItemId", "artIDs",
		"timespan", "URL" };

    public static final String[] CATEGORIZE_ORDER = {
            "tpuIDsys", "tpuID", "pubID",
            "edcID", "addonID", "artId",
            "categorize"};

	/**
	 * Crea el evento para registrar que el usuario ha realizado un clic en un botón personalizado.
     * Si el evento ya estaba creado, tan solo lo reanuda.
     * @param name nombre del botón personalizado
     * @param URL dirección del botón personalizado.
	 */
	public static void startCustomButton(String name, String URL) {

        // Only the call that finds no queued event records name and URL. Later calls resume the
        // queued event and ignore their own arguments.
        if (!MASClient.MAS().hasEventLazy(UniqueKeys.CUSTOM_BUTTON)) {
            IMASEvent event = MASEvent.newInstance(EVENT_ID_CUSTOM_BUTTON, true, CUSTOM_BUTTON_ORDER);
            event.addExtraParameter(ParamNames.NAME,name);
            event.addExtraParameter("URL",URL);

            event.start();

            MASClient.MAS().pushEventLazy(UniqueKeys.CUSTOM_BUTTON, event);
        } else {
            IMASEvent event = MASClient.MAS().getEventLazy(UniqueKeys.CUSTOM_BUTTON);
            // Reanudamos el evento existente.
            event.resume();
        }
    }

    public static void sendCustomButton() {
        IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.CUSTOM_BUTTON);
        if (event != null) {
            event.finish();
            MASClient.MAS().sendEvent(event);
        }
    }

    /**
     * Envía el registro que indica que el usuario ha realizado un clic en un botón personalizado.
     * Se asumen tiempo de visualización 0.
     * @param name nombre del botón personalizado
     * @param URL dirección del botón personalizado.
     */
    public static void sendCustomButton(String name, String URL) {
            IMASEvent event = MASEvent.newInstance(EVENT_ID_CUSTOM_BUTTON, true, CUSTOM_BUTTON_ORDER);
            event.addExtraParameter(ParamNames.NAME,name);
            event.addExtraParameter("URL",URL);
            // This event is never started, so the view time is set to "0" by hand.
            event.addExtraParameter("timespan","0");

            MASClient.MAS().sendEvent(event);
    }


    /**
	 * Crea el evento asociado a la lectura de la publicación y lo mantiene en
	 * la cola de eventos de forma diferida ({@link MASClient}).
	 * @param ctx objeto con el contexto (ids).
	 */
	public static void startReadIssue(PubCtx ctx) {

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_PUBLICATION, true, READ_PUBLICATION_ORDER);
		addIdsToEvent(ctx, event);
		event.addCounterExtraParameter(ParamNames.NUM_PAGE); // Contador del número de páginas visitadas
        event.addCounterExtraParameter(ParamNames.NUM_ARTICLE); // Contador de  artículos que ha abierto el usuario.

		// Se activa el evento
		event.start();

		// Se almacena en la cola de eventos
		MASClient.MAS().pushEventLazy(UniqueKeys.READ_ISSUE, event);
    }

    /**
     * Incrementa el contador de número de página leídas.
     */
    public static void incReadIssuePageCounter(IssueCtx ctx) {
		// Needs the READ_ISSUE event from startReadIssue still queued and a non-null current page.
		// The page mId is passed along with the counter name.
		MASClient.MAS().getEventLazy(UniqueKeys.READ_ISSUE).incCounter(ParamNames.NUM_PAGE, ctx.getPage().mId);
	}

    /**
     * Incrementa el contador de artículos abiertos (al menos 1 PageItem).
     * @param ctx contexto del issue.
     */
    public static void incReadIssueArtCounter(IssueCtx ctx) {
        // Same preconditions as incReadIssuePageCounter.
        MASClient.MAS().getEventLazy(UniqueKeys.READ_ISSUE).incCounter(ParamNames.NUM_ARTICLE, ctx.getPage().mId);
    }

    /**
	 * Envía el evento de lectura de la publicación.
	 */
	public static void sendReadIssue() {
		// Unlike sendReadPage, there is no presence check here, so this must only follow
		// startReadIssue.
		IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.READ_ISSUE);
		event.finish();
		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Pausa inmediatamente el evento sobre la lectura de issue
	 */
	public static void pauseBackgroundReadIssue() {
		// Requires the read-issue event to be queued.
		MASClient.MAS().getEventLazy(UniqueKeys.READ_ISSUE).pauseBackground();
	}

	/**
	 * Crea el evento asociado a la lectura de una página y lo mantiene en la
	 * cola de eventos de forma diferida ({@link MASClient}). Incluye la
	 * orientación del móvil en el evento (landscape o portrait); el contexto
	 * se añade posteriormente con el método
	 * {@link #setContextToReadPage(PubCtx, IssueCtx)}
	 */
	public static void startReadPage() {

		// Context ids and page data are added later by setContextToReadPage, after this event is
		// already started and queued.
		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_PAGE, false, READ_PAGE_ORDER);
		// Se guarda la orientación del visor
		DeviceUtils.Orientation orientation = DeviceUtils.getDeviceOrientation();
		// Any orientation other than LANDSCAPE, null included, is recorded as "portrait".
		event.addExtraParameter(ParamNames.ORIENTATION, orientation == DeviceUtils.Orientation.LANDSCAPE ? "landscape" : "portrait");

		// Se almacena en la cola de eventos
		MASClient.MAS().pushEventLazy(UniqueKeys.READ_PAGE, event.start());
	}
	
	/**
	 * Añade al evento de lectura de página el contexto, incluyendo el nombre de la
	 * página y su num. de orden.
	 * @param pubCtx	objeto con el contexto.
	 * @param issueCtx	la página leída.
	 */
	public static void setContextToReadPage(PubCtx pubCtx, IssueCtx issueCtx) {

		// Any failure here is swallowed, including a null pubCtx or issueCtx. The queued read-page
		// event keeps whatever parameters were set before the failure and is still sent by
		// sendReadPage.
		try {
			if (MASClient.MAS().hasEventLazy(UniqueKeys.READ_PAGE)) {

				IMASEvent event = MASClient.MAS().getEventLazy(UniqueKeys.READ_PAGE);

				// Ids:
				addIdsToEvent(pubCtx, event);

				if (issueCtx.getPage() != null) {
					// Datos sobre la página que va a ser leída:
					// Sumamos 1 porque la primera página de todos los títulos es 0.
					event.addExtraParameter(ParamNames.VERT_PAGE_NUM, Integer.parseInt(issueCtx.getPage().mVertPageIndex) + 1);
					event.addExtraParameter(ParamNames.HORZ_PAGE_NUM, Integer.parseInt(issueCtx.getPage().mHorzPageIndex) + 1);
					event.addExtraParameter(ParamNames.PAG_NAME, issueCtx.getPage().mName);
					// ID de la página
					event.addExtraParameter("pageId", issueCtx.getPage().mId);
				}
			}
		} catch (Exception e) {
			// evitamos cualquier posible error
		}
	}

	/**
	 * Envía el evento de lectura de página.
	 */
	public static void sendReadPage() {

		if (MASClient.MAS().hasEventLazy(UniqueKeys.READ_PAGE)) {
			IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.READ_PAGE);
			event.finish();
			MASClient.MAS().sendEvent(event);
		}
	}

	/**
	 * Crea un nuevo evento de descarga con los contextos necesarios y lo
	 * mete en la cola ordenada.<br>
	 * @param uniqueKey		identificador asociado a la descarga.
	 * @param pubCtx	objeto con el contexto.
	 * @param editionPurchaseType indica el tipo de acceso, según
	 *            {@link DOWNLOAD_PURCHASE_TYPES}. Debe ser uno de los
	 *            siguientes valores:
	 * <ul>
	 * <li>{@link DOWNLOAD_PURCHASE_TYPES#SUS_STORE}: Suscripción con cargo en la store</li>
	 * <li>{@link DOWNLOAD_PURCHASE_TYPES#INAPP}: Compra/In-App (Número entero. 2)</li>
	 * <li>{@link DOWNLOAD_PURCHASE_TYPES#SUS_INT}: Suscripción interna (incluyendo suscripción paywall)</li>
	 * <li>{@link DOWNLOAD_PURCHASE_TYPES#FREE}: Descarga gratuita sin pagar</li>
	 * </ul>
	 */
	public static void startDownloadEvent(String uniqueKey, PubCtx pubCtx, CabeceraActivity.PURCHASE_TYPE editionPurchaseType) {

		IMASEvent event = MASEvent.newInstance(EVENT_ID_DOWNLOAD, true, DOWNLOAD_ORDER);

		// Indicamos el tipo de acceso a la versión descargada.
		if (editionPurchaseType != null) {
			// A null type leaves accesType unset. Both in-app types map to INAPP (2),
			// STORE_SUBSCRIPTION to SUS_STORE (1), INT_SUBSCRIPTION to SUS_INT (0) and FREE to 3.
			// Any other value throws before the event is queued, so nothing is stored under
			// uniqueKey.
			switch (editionPurchaseType) {
				case INAPP_CONSUMABLE:
				case INAPP_NONCONSUMABLE:
					event.addExtraParameter("accesType", String.valueOf(DOWNLOAD_PURCHASE_TYPES.INAPP));
					break;

				case STORE_SUBSCRIPTION:
					event.addExtraParameter("accesType", String.valueOf(DOWNLOAD_PURCHASE_TYPES.SUS_STORE));
					break;

				case INT_SUBSCRIPTION:
					event.addExtraParameter("accesType", String.valueOf(DOWNLOAD_PURCHASE_TYPES.SUS_INT));
					break;

				case FREE:
					event.addExtraParameter("accesType", String.valueOf(DOWNLOAD_PURCHASE_TYPES.FREE));
					break;

                default:
                    throw new IllegalArgumentException("Tipo de acceso (" + editionPurchaseType + ") no soportado.");

			}
		}

		// Se obtiene el contexto de la publicación/edición.
		// El contexto de las descargas debe ser COMPLETO. El evento se difiere,
		// por lo que se obtiene el contexto del momento de la invocación
		PubCtx.Tpu tpu = pubCtx.getTpu();
		// The download event carries names and the publication date besides the ids, so it fills
		// them here instead of calling addIdsToEvent. Each missing context part yields empty
		// strings.
		event.addExtraParameter("tpuIDsys", tpu != null ? tpu.getIdSys() : "");
		event.addExtraParameter("tpuID", tpu != null ? tpu.getId() : "");
		event.addExtraParameter("tpuName", tpu != null ? tpu.getName() : "");
		PubCtx.Pub pub = pubCtx.getPub();
		event.addExtraParameter("pubID", pub != null ? pub.getId() : "");
		event.addExtraParameter("pubName", pub != null ? pub.getName() : "");
		event.addExtraParameter("pubDate", pub != null ? pub.getDate() : "");
		PubCtx.Edc edition = pubCtx.getEdc();
		event.addExtraParameter("edcID", edition != null ? edition.getId() : "");
		event.addExtraParameter("edcName", edition != null ? edition.getName() : "");
		PubCtx.Addon addon = pubCtx.getAddon();
		event.addExtraParameter("addonID", addon != null ? addon.getId() : "");
		event.addExtraParameter("addonName", addon != null ? addon.getName() : "");

		// Añadimos el usuario
		addUserToEvent(event);

		// Lo guardamos en la cola ordenada.
		MASClient.MAS().pushEventLazy(uniqueKey, event);
	}

	/**
	 * Indica si existe un evento de descarga anterior. Es bastante
	 * improbable cuando se realiza una verificación, pero una descarga pude
	 * estar en curso al mismo tiempo.
	 * @param uniqueKey clave identificativa del evento.
	 * @return  TRUE si existe, FALSE en otro caso.
	 */
	public static boolean existsDownloadEvent(String uniqueKey) {
		return MASClient.MAS().hasEventLazy(uniqueKey);
	}

	/**
	 * Envía el evento de descarga previamente añadido.
	 * @param uniqueKey clave identificativa del evento.
	 */
	public static void sendDownloadEvent(String uniqueKey) {

		// When no event exists for the key, nothing is sent and the missing key is reported
		// through sendHandledException.
		if (MASClient.MAS().hasEventLazy(uniqueKey)){
			IMASEvent event = MASClient.MAS().popEventLazy(uniqueKey);
			MASClient.MAS().sendEvent(event);

		} else {
			SystemUtils.sendHandledException("Envío de evento de descarga perdido: " + uniqueKey);
		}
	}

	/**
	 * Evento de lectura del pageItem ArticleLink enviado al abrir un artículo.
	 *
	 * @param ctx          contexto del issue.
	 * @param pageItemId   identificador del pageItem.
	 * @param articlesById identificadores de los artículos del pageITem.
	 */
	public static void startArtLink(PubCtx ctx, int pageItemId, Article[] articlesById) {

		// Mandamos al eventCategorize.
		sendCategorize(ctx, articlesById);

		// Para registrar el tiempo se debe definir como evento no instantáneo.
		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_ART_LINK, false, BASIC_ORDER_CAT_TIME);
		addIdsToEvent(ctx, event);
		addArtsId(event, articlesById);

		// Añadimos los parámetros específicos del artículo que se acaba de abrir.
		if (pageItemId >= 0) {
			// A negative pageItemId leaves the parameter out.
			event.addExtraParameter("pageItemId", String.valueOf(pageItemId));
		}
		event.start();

		// Display handling:
		MASClient.MAS().pushEventLazy(UniqueKeys.ART_LINK, event);
	}

	/**
	 * Envía el evento de lectura de artículo.
	 */
	public static void sendArtLink() {
		IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.ART_LINK);
		event.finish();
		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Evento de lectura del pageItem PageLink enviado al abrir un artículo.
	 * @param ctx contexto del issue.
	 * @param pageLink pageItem.
	 */
	public static void sendPageLink(PubCtx ctx, PageLink pageLink){

		// Categorize events for the linked articles go out before the read event itself, as in the
		// other page item handlers.
		sendCategorize(ctx, pageLink.getArticles());

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_PAGE_LINK, false, BASIC_ORDER_CAT);
		addIdsToEvent(ctx, event);
		addArtsId(event, pageLink.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(pageLink.getId()));

		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Crea el evento asociado a la lectura del pageItem WebLink cuando está
	 * asociado con un id de artículo.
	 * @param ctx con los datos del issue.
	 * @param pageItemId identificador del pageItem.
	 * @param articlesById identificadores de los artículos del pageItem.
	 * @param url ruta del enlace.
	 */
	public static void startWebLink(PubCtx ctx, int pageItemId, Article[] articlesById, String url) {

		// Mandamos al eventCatogirize.
		sendCategorize(ctx, articlesById);

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_WEB_LINK, false, WEBLINK_ORDER);
		addIdsToEvent(ctx, event);
		addArtsId(event, articlesById);
		event.addExtraParameter("pageItemId", String.valueOf(pageItemId));
		event.addExtraParameter("URL", url);
		event.start();

		// Para trabajar con el display handling:
		MASClient.MAS().pushEventLazy(UniqueKeys.WEB_LINK, event);
	}

	/**
	 * Envía el evento de lectura de web link con time.
	 */
	public static void sendWebLink() {

		IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.WEB_LINK);
		event.finish();
		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Envía el evento de webLink instantaneo.
	 * @param ctx  objeto con el contexto.
	 * @param pageItemId identificador del pageItem.
	 * @param articlesById identificadores de los artículos del pageItem.
	 * @param url ruta del enlace.
	 */
	public static void sendWebLinkNoTime(PubCtx ctx, int pageItemId, Article[] articlesById, String url) {

		// No mandamos categorize!

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_WEB_LINK, false, WEBLINK_ORDER);
		addIdsToEvent(ctx, event);
		addArtsId(event, articlesById);
		event.addExtraParameter("pageItemId", String.valueOf(pageItemId));
		event.addExtraParameter("URL", url);
		event.start();

		// En este caso se manda el evento directamente.
		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Envía el evento de lectura del pageItem HtmlWidget.
	 * @param ctx contexto del issue.
	 * @param htmlWidget pageItem
	 */
	public static void sendHtmlWidget(PubCtx ctx, Htmwidget htmlWidget){

		// HtmlWidgets se pueden asociar a artículos
		sendCategorize(ctx, htmlWidget.getArticles());

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_HTMLWidget, false, BASIC_ORDER_CAT);
		addIdsToEvent(ctx, event);
		addArtsId(event, htmlWidget.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(htmlWidget.getId()));

		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Crea el evento asociado a la lectura del pageItem audio y lo mantiene en
	 * la cola de eventos de forma diferida ({@link MASClient}).
	 * @param ctx con los datos del issue.
	 * @param audio pageItem.
	 */
	public static void startAudioEvent(PubCtx ctx, Audio audio) {

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, audio.getArticles());

		// The key is prefix plus id, so audio 42 gives "AUDIO42". Audio and video items with the
		// same id therefore use different keys.
		String audioKey = KeyPrefix.AUDIO + audio.getId();

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_AUDIO, false, BASIC_ORDER_CAT_TIME);
		addIdsToEvent(ctx, event);
		addArtsId(event, audio.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(audio.getId()));
		event.start();

		// The new event is built and started before this check. If one is already queued for this
		// audio, the new one is discarded and the queued one is left as is.
		if (!MASClient.MAS().hasEventLazy(audioKey)) {
			MASClient.MAS().pushEventLazy(audioKey, event);
		}
	}

	/**
	 * Envía el evento de lectura del audio.
	 * @param audio pageItem.
	 */
	public static void sendAudioEvent(Audio audio) {
		String audioKey = KeyPrefix.AUDIO + audio.getId();

		if (MASClient.MAS().hasEventLazy(audioKey)) {
			IMASEvent event = MASClient.MAS().popEventLazy(audioKey);
			event.finish();
			MASClient.MAS().sendEvent(event);
		}
	}

	/**
	 * Crea el evento asociado a la lectura del pageItem video y lo mantiene en
	 * la cola de eventos de forma diferida ({@link MASClient}).
	 * @param ctx con los datos del issue.
	 * @param video pageItem.
	 */
	public static void startVideoEvent(PubCtx ctx, Video video) {
		// Mandamos al eventCatogorize:
		sendCategorize(ctx, video.getArticles());

		String videoKey = KeyPrefix.VIDEO + video.getId();

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_VIDEO, false,
			BASIC_ORDER_CAT_TIME);
		addIdsToEvent(ctx, event);
		addArtsId(event, video.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(video.getId()));
		event.start();

		// Same rule as for audio: an already queued video event is kept and the new one is
		// discarded.
		if (!MASClient.MAS().hasEventLazy(videoKey)) {
			MASClient.MAS().pushEventLazy(videoKey, event);
		}
	}

	/**
	 * Envía el evento de lectura del video.
	 * @param video pageItem.
	 */
	public static void sendVideoEvent(Video video) {
		String videoKey = KeyPrefix.VIDEO + video.getId();

		if (MASClient.MAS().hasEventLazy(videoKey)) {
			IMASEvent event = MASClient.MAS().popEventLazy(videoKey);
			event.finish();
			MASClient.MAS().sendEvent(event);
		}
	}

	/**
	 * Crea el evento de lectura de Fotogalería Fullscreen y la almacena en la
	 * cola propia. Si ya existía el evento, lo reutiliza. Existe un
	 * parámetro llamado artIDs que se gestiona diferente con respecto a otros
	 * eventos.
	 * @param ctx con los datos del issue.
	 * @param slideShow pageItem.
	 * @param slideSelected índice de la posición de la foto (slide) leída.
	 */
	public static void startFullScreenSlideShow(PubCtx ctx, SlideShow slideShow, int slideSelected) {

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, slideShow.getArticles());

		IMASEvent event;
		// All fullscreen slideshows share one key. While an event is queued, a later call reuses
		// it, so its context and pageItemId stay those of the first call. This call only adds its
		// selected slide's articles and calls start() again.
		if (MASClient.MAS().hasEventLazy(UniqueKeys.FS_SLIDESHOW)) {
			event = MASClient.MAS().getEventLazy(UniqueKeys.FS_SLIDESHOW);
		} else {
			// Configuración inicial del envento para fotogallerías fullscreen.
			event = MASEvent.newInstance(EVENT_ID_READ_SLIDESHOW, false,
					BASIC_ORDER_CAT_TIME, new String[] { "artIDs" });

			// Configuramos el evento básico.
			addIdsToEvent(ctx, event);
			event.addExtraParameter("pageItemId", String.valueOf(slideShow.getId()));

			// Metemos el evento en la cola de diferidos.
			MASClient.MAS().pushEventLazy(UniqueKeys.FS_SLIDESHOW, event);
		}
		// Añadimos los artículos del slide mostrado al usuario.
		if(slideShow.getSlides().size() > 0){
			// slideSelected must be a valid index into getSlides(). The size check only guards an
			// empty list. Each call appends the selected slide's ids to artIDs with "," as
			// separator.
			event.concatExtraParameter("artIDs", slideShow.getSlides().get(slideSelected).getArticlesId(), ",");
		}
		// Empezamos a contar el tiempo.
		event.start();
	}

	/**
	 * Añade un artículo al evento de la galería de fotos fullscreen.
	 * @param slide slide mostrado.
	 */
	public static void addArtIdToFullScreenSlideShow(Slide slide){
		// Requires a fullscreen slideshow event queued by startFullScreenSlideShow and not yet
		// sent.
		MASClient.MAS().getEventLazy(UniqueKeys.FS_SLIDESHOW).concatExtraParameter("artIDs", slide.getArticlesId(), ",");
	}

	/**
	 * Envía el evento de lectura del slideShow en Fullscreen.
	 */
	public static void sendFullScreenSlideShow() {
		if (MASClient.MAS().hasEventLazy(UniqueKeys.FS_SLIDESHOW)) {
			IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.FS_SLIDESHOW);
			event.finish();
			MASClient.MAS().sendEvent(event);
		} else {
			SystemUtils.sendHandledException("Error en el envío del evento SlideShow en Fullscreen. " +
					"Se produce cuando se abren dos galerías al mismo tiempo.");
		}
	}

	/**
	 * Crea el evento "EM" de lectura para una Fotogalería dentro del texto y
	 * lo registra en la cola de la página.
	 * @param ctx con los datos del issue.
	 * @param issue actual.
	 * @param emSlideShow pageItem.
	 */
	public static void startEmbeddedSlideShow(PubCtx ctx, IssueCtx issue, SlideShow emSlideShow){

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, emSlideShow.getArticles());

		String key = KeyPrefix.EM_SLIDESHOW + emSlideShow.getId();
		// getPage() must be non-null, since its id selects the page group the event joins.
		String pageIdSys = issue.getPage().getIdValue();

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_SLIDESHOW, false,
				BASIC_ORDER_CAT_TIME, new String[] { "artIDs" });

		// Configuramos el evento básico.
		addIdsToEvent(ctx, event);
		event.addExtraParameter("pageItemId", String.valueOf(emSlideShow.getId()));

		// Añadimos el primer artículo del slide mostrado.
		if(emSlideShow.getSlides().size() > 0){
			event.concatExtraParameter("artIDs", emSlideShow.getSlides().get(0).getArticlesId(), ",");
		}

		// Empezamos a contar el tiempo.
		// Para registrar el tiempo se debe definir como evento no instantáneo.
		event.start();

		// Incluimos el evento en la cola interna de eventos diferidos
		if (!MASClient.MAS().hasEventLazy(key)) {
			// Events for embedded slideshows, hotspot groups, layers and strips are grouped under
			// the page's getIdValue(). sendAllEventsFromPage pops that group, so the page id used
			// when pushing and when sending must match. If the key is already queued, the event
			// built above is dropped.
			MASClient.MAS().pushEventLazy(pageIdSys, key, event);
		}
	}

	/**
	 * Añade el identificador de un artículo para un evento de fotogalería
	 * embebida.
	 * @param emSlideShow pageItem.
	 * @param slide fotogalería abierta.
	 */
	public static void addArtIdToEmbeddedSlideShow(SlideShow emSlideShow, Slide slide){

		String key = KeyPrefix.EM_SLIDESHOW + emSlideShow.getId();
		// Requires the event queued by startEmbeddedSlideShow for the same slideshow. The key is
		// rebuilt the same way, so slideshow 5 gives "EM5".
		MASClient.MAS().getEventLazy(key).concatExtraParameter("artIDs", slide.getArticlesId(), ",");
	}

	/**
	 * Envía el evento de lectura del pageItem embebido.
	 * @param slideshow pageItem.
	 */
	public static void sendEmbedded(PubCtx ctx, Embeded slideshow){

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_EMBEDDED, false, BASIC_ORDER_CAT);
		addIdsToEvent(ctx, event);
		addArtsId(event, slideshow.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(slideshow.getId()));

		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Prepara el evento de lectura del pageItem hotspot.
	 * @param ctx contexto del issue.
	 * @param hotspot pageItem.
	 */
	public static void sendHotspot(PubCtx ctx, Button hotspot){
		// Mandamos al eventCatogorize:
		sendCategorize(ctx, hotspot.getArticles());

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_HOTSPOT, false, BASIC_ORDER_CAT);
		addIdsToEvent(ctx, event);
		addArtsId(event, hotspot.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(hotspot.getId()));

		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Crea el evento hotspotGroup.
	 * @param ctx contexto del issue.
	 * @param issue contexto de la página.
	 * @param buttonGrp pageItem.
	 */
	public static void startHotspotGroup(PubCtx ctx, IssueCtx issue, ButtonGrp buttonGrp){
		// Mandamos al eventCatogorize con los artículos de todos los botones.
		sendCategorize(ctx, buttonGrp.getArticles());

		String key = KeyPrefix.BUTTON_GROUP + buttonGrp.getId();
		if(!MASClient.MAS().hasEventLazy(key)) {
			// The group event starts without article ids; addArtIdToHotspotGroup appends them
			// later. It reuses the hotspot event id.
			IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_HOTSPOT, false, BASIC_ORDER_CAT);
			addIdsToEvent(ctx, event);
			event.addExtraParameter("pageItemId", String.valueOf(buttonGrp.getId()));

			// Incluimos el evento en la cola interna de eventos diferidos.
			String pageIdSys = issue.getPage().getIdValue();
			MASClient.MAS().pushEventLazy(pageIdSys, key, event);
		}
	}

	/**
	 * Añade todos los artículos asociados a un hotspot.
	 * @param itemView hotspot.
	 */
	public static void addArtIdToHotspotGroup(Button itemView){

		String key = KeyPrefix.BUTTON_GROUP + itemView.getButtonGrp().getId();
		// The key comes from the button's group, so it matches the one built in startHotspotGroup.
		// That group event must already be queued.
		MASClient.MAS().getEventLazy(key).concatExtraParameter("artIDs", itemView.getArticlesId(), ",");
	}

	/**
	 * Crea el evento de lectura para pageItem de tipo layer y lo registra.
	 * Existe un único evento por Layer; si ya existe, se concatenan al mismo
	 * evento los artículos del overlay.
	 * @param ctx contexto del issue.
	 * @param issue contexto de la página.
	 * @param layer pageItem.
	 */
	public static void startLayer(PubCtx ctx, IssueCtx issue, ObjectOverlay layer){

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, layer.getArticles());

		// The key uses the parent layer id, so all overlays of one layer share a single event. For
		// parent id 7 the key is "LAYER_7". The first overlay sets pageItemId and its article ids;
		// later ones only append their getArticlesId() with a comma.
		String key = KeyPrefix.LAYER + layer.getParentLayer().getId();

		if(!MASClient.MAS().hasEventLazy(key)){
			IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_LAYER, false, BASIC_ORDER_CAT);
			addIdsToEvent(ctx, event);
			addArtsId(event, layer.getArticles());
			event.addExtraParameter("pageItemId", String.valueOf(layer.getId()));

			// Si no existe se añade un evento Layer nuevo.
			String pageIdSys = issue.getPage().getIdValue();
			MASClient.MAS().pushEventLazy(pageIdSys, key, event);
		} else {
			// Si ya existía, se concatena el nuevo artículo al mismo evento.
			MASClient.MAS().getEventLazy(key).concatExtraParameter("artIDs", layer.getArticlesId(), ",");
		}
	}

	/**
	 * Crea, si no existe, el evento de lectura del pageItem strip y lo
	 * activa. El evento strip debe poseer el tiempo activado.
	 * @param ctx contexto del issue.
	 * @param issue contexto de la página.
	 * @param strip pageItem.
	 */
	public static void startStrip(PubCtx ctx, IssueCtx issue, Strip strip) {

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, strip.getArticles());

		String key = KeyPrefix.STRIP + strip.getId();

		if(!MASClient.MAS().hasEventLazy(key)){

			IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_STRIP, false, BASIC_ORDER_CAT_TIME);
			addIdsToEvent(ctx, event);
			addArtsId(event, strip.getArticles());
			event.addExtraParameter("pageItemId", String.valueOf(strip.getId()));

			// Si no existe se añade un eventStrip nuevo.
			String pageIdSys = issue.getPage().getIdValue();
			MASClient.MAS().pushEventLazy(pageIdSys, key, event);
		}

		// Activamos el evento
		MASClient.MAS().getEventLazy(key).start();
	}

	/**
	 * Cuando la lectura del strip del CurrentView acabe, llamamos al evento
	 * para pararlo.
	 */
	public static void stopStrip(Strip strip) {

		String key = KeyPrefix.STRIP + strip.getId();
		// Does nothing if the strip was never started or its page group was already sent.
		if (MASClient.MAS().hasEventLazy(key)) {
			MASClient.MAS().getEventLazy(key).pause();
		}
	}

	/**
	 * Evento View360 de lectura de un Pageitem View360.
	 *
	 * @param ctx contexto del issue.
	 * @param view360 pageItem.
	 */
	public static void send360View(PubCtx ctx, View360 view360){

		// Mandamos al eventCatogorize:
		sendCategorize(ctx, view360.getArticles());

		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_VISTA360, false, BASIC_ORDER_CAT);
		addIdsToEvent(ctx, event);
		addArtsId(event, view360.getArticles());
		event.addExtraParameter("pageItemId", String.valueOf(view360.getId()));

		MASClient.MAS().sendEvent(event);
	}



	/**
	 * Cuando ocultamos el CurrentView se deben enviar todos los pageItem que
	 * estuviesen abiertos.
	 * @param issue actual.
	 */
	public static void sendAllEventsFromPage(IssueCtx issue) {

		// En el caso de que queden eventos enCola
		String strPageSelected = String.valueOf(issue.getPage().getIdValue());
		// Returns null when nothing is queued for the page. Each queued event is finished before
		// it is sent, which is what closes strips, layers, hotspot groups and embedded slideshows.
		ArrayList<IMASEvent> eventList = MASClient.MAS()
				.popGroupEventsLazy(strPageSelected);
		// Si existen eventos en cola
		if (eventList != null) {
			Iterator<IMASEvent> it = eventList.iterator();

			while (it.hasNext()) {

				IMASEvent tmp = it.next();
				tmp.finish();
				MASClient.MAS().sendEvent(tmp);
			}
		}
	}

	/**
	 * Método encargado de enviar al eventCategorize el articulo con sus metadatos.
	 * @param ctx contexto del issue.
	 * @param articles debe contener un artículo para incluir los metadatos de los
	 *            tags.
	 */
	public static void sendCategorize (PubCtx ctx, Article[] articles) {
		IMASEvent event;
		String categorize, articleId;

		// articles must not be null, and an empty array sends nothing. One categorize event is
		// built per article, but it is sent only when that article's metadata is non-null.
		for (Article art : articles) {
			event = MASEvent.newInstance(EVENT_ID_CATEGORIZE, false, CATEGORIZE_ORDER);

			// Contexto:
			addIdsToEvent(ctx, event);
			// Metadatos del artículo y su ArticleId:
			categorize = art.getMetadata();
			event.addExtraParameter("categorize", categorize);
			articleId = String.valueOf(art.getArtId());
			event.addExtraParameter("artId", articleId);
			// Envío del evento (solo si el artículo tiene metadatos):
			if(categorize != null){
				MASClient.MAS().sendEvent(event);
			}
		}
	}

	/**
	 * Rellena el evento con el contexto actual de la publicación.
	 * @param ctx contexto a añadir al evento.
	 * @param event en el que se añade el evento.
	 */
	private static void addIdsToEvent(PubCtx ctx, IMASEvent event){

		PubCtx.Tpu tpu = ctx.getTpu();
		// Missing context parts are stored as empty strings; ctx itself must not be null.
		event.addExtraParameter("tpuIDsys", tpu != null ? tpu.getIdSys() : "");
		event.addExtraParameter("tpuID", tpu != null ? tpu.getId() : "");

		PubCtx.Pub pub = ctx.getPub();
		event.addExtraParameter("pubID", pub != null ? pub.getId() : "");

		PubCtx.Edc edition = ctx.getEdc();
		event.addExtraParameter("edcID", edition != null ? edition.getId() : "");

		PubCtx.Addon addon = ctx.getAddon();
		event.addExtraParameter("addonID", addon != null ? addon.getId() : "");
	}

	/**
	 * Método que añade el usuario (ofuscado) al evento si el usuario está
	 * autenticado mediante usuario y contraseña.
	 * @param event evento al que se añade el usuario.
	 */
	private static void addUserToEvent(IMASEvent event){

		ProfileData data = LoginManager.getInstance().getCurrentLogin().getProfileData();
		// Only user-and-password logins add "usuario"; any other profile leaves it absent.
		// getCurrentLogin() must return a login here.
		if(data instanceof UserPasswordProfile){
			event.addOfuscatedExtraParameter("usuario", ((UserPasswordProfile) data).getUser());
		}
	}

	private static void addArtsId(IMASEvent event, Article[] arts){

		String articlesId = null;
		// A null or empty array stores null under artIDs. Otherwise ids are joined with a comma
		// and a space: articles with ids 12, 7 and 30 give "12, 7, 30".
		if(arts != null && arts.length >= 1){
			StringBuffer artsIdBuffered = new StringBuffer();
			artsIdBuffered.append(arts[0].getArtId());
			for(int i = 1; i < arts.length; i++){
				artsIdBuffered.append(", ").append(arts[i].getArtId());
			}
			articlesId = artsIdBuffered.toString();
		}
		event.addExtraParameter("artIDs", articlesId);
	}


	public static void startReadSection (PubCtx pubCtx, IssueCtx issueCtx) {
		HashMap<String, Object> metricsCtx = new HashMap<>();
		// Unlike addIdsToEvent, missing parts are stored here as null rather than as empty
		// strings.
		metricsCtx.put("tpuID", pubCtx.getTpu() == null?null:pubCtx.getTpu().getId());
		metricsCtx.put("tpuIDsys", pubCtx.getTpu() == null?null:pubCtx.getTpu().getIdSys());
		metricsCtx.put("pubID", pubCtx.getPub() == null?null:pubCtx.getPub().getId());
		metricsCtx.put("edcID", pubCtx.getEdc() == null?null:pubCtx.getEdc().getId());
		metricsCtx.put("addonID", pubCtx.getAddon() == null?null:pubCtx.getAddon().getId());
		// The section passed is null when the issue has no current item.
		MASClientHelper.startReadSection(issueCtx.getItem() != null ? issueCtx.getItem().getSect() : null, metricsCtx);
	}

	public static void startPurchase (PubCtx pubCtx) {
		// Same pattern as custom buttons: while a purchase is queued, later calls only resume it
		// and their context is ignored.
		if(!MASClient.MAS().hasEventLazy(UniqueKeys.PURCHASE)) {
			IMASEvent event = MASEvent.newInstance(EVENT_ID_PURCHASE, true, PURCHASE_ORDER);
            addIdsToEvent(pubCtx, event);

            MASClient.MAS().pushEventLazy(UniqueKeys.PURCHASE, event);
		} else {
			IMASEvent event = MASClient.MAS().getEventLazy(UniqueKeys.PURCHASE);
			// Reanudamos el evento existente.
			event.resume();
		}
	}

	public static void discardPurchase() {

		if (MASClient.MAS().hasEventLazy(UniqueKeys.PURCHASE)) {
			// The pending purchase is removed without being finished or sent.
			MASClient.MAS().popEventLazy(UniqueKeys.PURCHASE);
		}
	}

	/**
	 * Envía el evento de la compra(subscripción) sobre el visor.
	 * @param purchaseType indica el tipo de compra, y tiene que ser uno de estos
	 *            valores:
	 * <ul>
	 * <li>INAPP_CONSUMABLE: En miniventas</li>
	 * <li>INAPP_NONCONSUMABLE: En miniventas</li>
	 * <li>STORE_SUBSCRIPTION: Suscripción en la Store</li>
	 * </ul>
	 */
	public static void sendPurchase(CabeceraActivity.PURCHASE_TYPE purchaseType) {

		if (MASClient.MAS().hasEventLazy(UniqueKeys.PURCHASE)) {
			IMASEvent event = MASClient.MAS().popEventLazy(UniqueKeys.PURCHASE);

			// The event is popped before the type is checked. A null type makes the switch throw
			// NullPointerException, and any type not listed here throws IllegalArgumentException.
			// In both cases the pending purchase is gone without being sent.
			switch (purchaseType) {
				case INAPP_CONSUMABLE:
					event.addExtraParameter(ParamNames.PURCHASE_TYPE, String.valueOf(PURCHASE_EVENT_PURCHASE_TYPES.INAPP_CONSUMABLE));
					break;

				case INAPP_NONCONSUMABLE:
					event.addExtraParameter(ParamNames.PURCHASE_TYPE, String.valueOf(PURCHASE_EVENT_PURCHASE_TYPES.INAPP_NONCONSUMABLE));
					break;

				case STORE_SUBSCRIPTION:
					event.addExtraParameter(ParamNames.PURCHASE_TYPE, String.valueOf(PURCHASE_EVENT_PURCHASE_TYPES.SUS_STORE));
					break;

				default:
					throw new IllegalArgumentException("Tipo no contemplado en el evento purchase " + purchaseType);

			}

			event.finish();
			MASClient.MAS().sendEvent(event);
		}
	}
}
