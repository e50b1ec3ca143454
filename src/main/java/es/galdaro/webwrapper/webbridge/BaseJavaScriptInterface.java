package es.galdaro.webwrapper.webbridge;

/**
 * Base of the objects that a page's JavaScript can call through BaseWrapperBridge. Only methods
 * annotated with @JavascriptInterface are reachable from the page.
 */
public abstract class BaseJavaScriptInterface {
}
