package es.galdaro.webwrapper.webbridge;

/**
 * Base of the callbacks a JavaScript interface forwards the page's calls to.
 */
public interface BaseWebViewProvider {
}
