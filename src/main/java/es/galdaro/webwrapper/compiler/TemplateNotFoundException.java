package es.galdaro.webwrapper.compiler;

/**
 * The template file could not be read.
 */
public class TemplateNotFoundException extends Exception {

    public TemplateNotFoundException(String templatePath, Throwable cause) {
        super("Template not found: " + templatePath, cause);
    }
}
