package es.galdaro.webwrapper.compiler;

/**
 * Receives the html compiled from a template.
 */
public interface CompileListener {

    void onCompileFinish(String compiledHtml);
}
