package com.galdaro.visor.metric;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.True;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Procesa los eventos transformandolos con metric.xsl en un metric.html
 * que se carga en un WebView; el resultado se indica con #OK, #KO o #CANCEL
 * al final de la URL en onPageFinished.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EventProcessGoogle extends EventProcessAdapter {

    public static String LOG_TAG = "ProcessEventGoogle";
    private static boolean DEBUG = false;
    private IEventProcessCallback mCallback;
    private WebView mWebView;
    private int mLoadResourceCount;
    private boolean mResultLastExecution;
    private volatile boolean mLoadFailed; //Error de carga ya notificado en onReceivedError
    private Semaphore mWebViewSem; //Semaforo para esperar a eventos del WebView
    private boolean mNeedMainThread;
    private String mAppDirectory;
    // Event Bitmask
    private long mEventMask = -1;
    private boolean isRunning;
    // VARIABLES for retry mechanism
    private int retriesBeforeDiscard = 3;
    // VARIABLES for discard by TTL
    private long eventsTTL = 7 * 24 * 60 * 60;    // secs

    @SuppressLint("NewApi")
    public EventProcessGoogle() {
        this.setName(LOG_TAG);
        LogUtils.info(LOG_TAG, "Iniciando EventProcessGoogle");
        isRunning = false;
        mWebViewSem = new Semaphore(0);

        retriesBeforeDiscard = VisorApp
                .getInstance().config.getRetriesBeforeDiscard(retriesBeforeDiscard);
        eventsTTL = VisorApp
                .getInstance().config.getEventsTTL(eventsTTL) * 1000L; //conversion valores en millis

        mWebView = new WebView(VisorApp.getInstance());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true); //JS Habilitado

        if (VersionUtils.isJellyBeanOrHigher()) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                mLoadResourceCount++;
                if (DEBUG) {
                    LogUtils.debugLog(LOG_TAG, "onLoadResource " + url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadResourceCount = -1;
                if (DEBUG) {
                    LogUtils.debugLog(LOG_TAG, "onPageStarted (" + url + ")");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                LogUtils.errorLog(LOG_TAG,
                        "onReceivedError(" + errorCode + "," + description + "," + failingUrl + ")");
                mResultLastExecution = false;
                mLoadFailed = true;
                mWebViewSem.release();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (mLoadFailed) {
                    return;
                }

                Boolean resultExecution = null;

                mLoadResourceCount--;

                if ((url != null) && url.endsWith("#OK")) {
                    resultExecution = true;
                    if (DEBUG) {
                        LogUtils.info(LOG_TAG, "[#OK] " + url);
                    }
                    mResultLastExecution = true;

                } else if ((url != null) && url.endsWith("#KO")) {
                    resultExecution = false;
                    if (DEBUG) {
                        LogUtils.info(LOG_TAG, "[ KO] [" + url + "]");
                    }
                    mResultLastExecution = false;

                } else if ((url != null) && url.endsWith("#CANCEL")) {
                    if (DEBUG) {
                        LogUtils.info(LOG_TAG, "[CANCEL] [" + url + "]");
                    }
                    mLoadResourceCount = 0;
                    mResultLastExecution = true;

                } else {
                    SystemUtils.sendHandledException("onPageFinished(" + url + ")");
                    mLoadResourceCount = 0;
                    mResultLastExecution = true;
                }

                if (mLoadResourceCount == 0) {
                    LogUtils.info(LOG_TAG,
                            (resultExecution == null ? "[---]" : resultExecution ? "[#OK]" : "[ KO]"));
                    // Liberar el semaforo indicando el estado de ejecución del metric.xsl
                    mWebViewSem.release();
                }
            }
        });

        try {
            mAppDirectory = ResourcesManager.getInstance().getApplicationDirectory();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.wtf(LOG_TAG, "", e);
            mAppDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Conseguir el fichero metric.xsl copiado en la memoria interna
     *
     * @return InputStream
     */
    private InputStream getXSLTInputStream() {
        InputStream res = null;

        try {
            res = ResourceResolver.getFileByLevel(VisorApp.getInstance(), "metric", ".xsl");

        } catch (IOException e) {
            LogUtils.wtf(LOG_TAG, "", e);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.wtf(LOG_TAG, "", e);
        }
        return res;
    }

    /**
     * Load a specified html file on webview
     *
     * @return boolean
     */
    private boolean processWebViewOnBackground(final String url) {
        mLoadFailed = false;
        if (mNeedMainThread) {
            processWebViewOnMainThread(url);
        } else {
            try {
                mWebView.loadUrl(url);
            } catch (RuntimeException e) {
                e.printStackTrace();
                mNeedMainThread = true;
                processWebViewOnMainThread(url);
            }
        }
        // esperar este semaforo -> hasta que el webView indique el estado de la respuesta
        mWebViewSem.acquireUninterruptibly();

        return mResultLastExecution;
    }

    private void processWebViewOnMainThread(final String url) {
        Handler mUIHandler = new Handler(Looper.getMainLooper());
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Convierte un XML segun una plantilla XSL en un HTML
     *
     * @param metricXml - XML
     * @param xsl       - XSL
     * @return String El path del metric.html creado
     */
    private String processXSLT(String metricXml, InputStream xsl) {
        try {
            Source xmlSource = new StreamSource(new StringReader(metricXml));
            Source xsltSource = new StreamSource(new InputStreamReader(xsl));
            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            if (trans != null) {
                // Obtenemos un fichero sobre el path/metric.html
                File fichero = new File(mAppDirectory + "/" + "metric" + ".html");
                StreamResult result = new StreamResult(fichero);
                trans.transform(xmlSource, result);

                //ajuntar el path del file on es troba
                return fichero.getAbsolutePath();
            } else {
                LogUtils.wtf(LOG_TAG, "La llamada newTransformer() ha devuelto null");
            }

        } catch (TransformerConfigurationException e) {
            LogUtils.errorLog(LOG_TAG, "", e);
        } catch (TransformerFactoryConfigurationError e) {
            LogUtils.errorLog(LOG_TAG, "", e);
        } catch (TransformerException e) {
            LogUtils.errorLog(LOG_TAG, "", e);
        } catch (Throwable e) {
            LogUtils.wtf(LOG_TAG, e);
        }
        //return null, no s'ha transformat metric.html
        return null;
    }

    @Override
    public void interrupt() {
        isRunning = false;
        super.interrupt();
    }

    @Override
    public void run() {
        InputStream isXSLT;
        FlowManager fm = VisorApp.getInstance().manager;

        //comprobar que el payload ya ha sido descargado:
        //si el payload está activado en la ip y no descargado, DUERME
        fm.waitForGlobalPayLoadEndDownload();

        // recuperar el XSLT de la memoria interna
        isXSLT = getXSLTInputStream();
        isRunning = (isXSLT != null);

        if (!isRunning) {
            LogUtils.info(LOG_TAG, "No existe un metric.xsl");
            this.mCallback.eventProcessTerminated(getMask());

            // Coger todos los eventos de este modulo de la BD
            // y notificar que se han procesado
            // EventProcessManager lo eliminara posteriormente
            List<EventFromDB> listEvent = null;
            do {
                listEvent = mCallback.getEventForMask(getMask());
                if (listEvent == null) {
                    break;
                }
                for (EventFromDB item : listEvent) {
                    // Notificamos al EventProcessManager que se ha procesado el evento
                    mCallback.eventDelivered(item);
                }
            } while (true);

            // Descartar tambien los eventos con mask 2
            do {
                listEvent = mCallback.getEventForMask(2);
                if (listEvent == null) {
                    break;
                }
                for (EventFromDB item : listEvent) {
                    mCallback.eventDelivered(item);
                }
            } while (true);

        } else
            LogUtils.info(LOG_TAG, "Listo para procesar eventos.");

        while (mCallback.checkNetworkAvailability() && isRunning) {
            int retryCount;
            // Recuperar los eventos de la BD para su procesamiento
            if (DEBUG) {
                LogUtils.debugLog(LOG_TAG,
                        "Recuperando eventos MASK " + "(" + LangUtils.Integer.displayBinaryString((long) getMask()) + ")");
            }

            List<EventFromDB> listEvent = mCallback.getEventForMask(getMask());

            if (listEvent != null && listEvent.size() > 0) {
                for (EventFromDB item : listEvent) {
                    if (DEBUG) {
                        LogUtils.debugLog(LOG_TAG, "Procesando el evento: " + item.getXML());
                    } else {
                        LogUtils.debugLog(LOG_TAG, "Procesando evento: " + item.getMetricEvent().getType());
                    }

                    // Comprobación del TTL
                    // Pasado el TTL los mensajes se descartan
                    if (System.currentTimeMillis() - item.getDate() > eventsTTL) {
                        this.mCallback.eventDelivered(item);
                        continue;
                    }

                    // evitar tener el recurso abierto si no se utiliza - evitar excepcion
                    if (isXSLT == null) {
                        // volver a coger el recurso
                        isXSLT = getXSLTInputStream();
                    }
                    //llamada procesar XSLT
                    String path = processXSLT(item.getXML(), isXSLT);
                    IOUtils.silentClose(isXSLT);

                    // Cargar el file://.../metric.html en el cliente WEB
                    if (path != null) {
                        retryCount = retriesBeforeDiscard;
                        do {
                            // Llamada a cargar un file:/// con el metric.html
                            if (this.mCallback.checkNetworkAvailability()
                                    && processWebViewOnBackground("file:///" + path)) {
                                // si ha ido bien, no se intenta de nuevo
                                retryCount = 0;

                            } else {
                                retryCount--;
                                LogUtils.errorLog(LOG_TAG, "Reintentar retryCount(" + retryCount + ")");
                            }
                        } while (retryCount > 0);

                    }

                    // Recuperar una copia del metric.xsl -> ya que se ha cerrado el leido anteriormente
                    if (isXSLT != null) {
                        this.mCallback.eventDelivered(item);
                        isXSLT = null;
                    } else {
                        // Ha habido un error de lectura de recurso -> cerrar el loop forzadamente
                        return;
                    }
                }
            }
        }
        IOUtils.silentClose(isXSLT);
        LogUtils.info(LOG_TAG, "EventProcessGoogle terminated");
    }

    /**
     * Establece la callback
     */
    @Override
    public void setup(IEventProcessCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public int getMask() {
        return 1;
    }

    @Override
    public long getEventSubscribeMask() {
        if (mEventMask != -1) {
            return mEventMask;
        } else {
            mEventMask = 0L;
        }
        // Comprueba en el fichero de configuración los eventos de interés
        Map<String, PListObject> auxConfigMap = VisorApp.getInstance().config.getEvents();

        // Si ALLEVENTS = True -> coger todos los eventos
        if (auxConfigMap.get("allevents") instanceof True &&
                ((True) auxConfigMap.get("allevents")).getValue()) {
            // En el fichero plist el allevents = true
            mEventMask = MetricEvent.EventType.allEventsMask();
            // retorna valor del mEventMask
            return mEventMask;

        } else {
            Set<String> auxSendEvents = null;
            try {
                auxSendEvents = VisorApp.getInstance().config
                        .getSendEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Se valida que hay algún evento en la lista
            if (auxSendEvents == null) {
                return mEventMask;
            }

            // Filtrar los EventTypes que deben ser gestionados
            // Recorrer todos los EventType definidos
            for (MetricEvent.EventType type : MetricEvent.EventType.values()) {
                String typeName = type.toString();
                if ((typeName != null) && auxSendEvents.contains(typeName.toLowerCase(Locale.ENGLISH))) {
                    mEventMask |= type.getMask();
                }
            }
            return mEventMask;
        }
    }

}
