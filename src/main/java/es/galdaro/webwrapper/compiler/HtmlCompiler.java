package es.galdaro.webwrapper.compiler;

import java.util.Map;

/**
 * Compiles a template file with the given scopes and hands the html to the listener.
 */
public interface HtmlCompiler {

    void compile(String templatePath, Map<String, Object> scopes, CompileListener listener) throws TemplateNotFoundException;
}
