/*
 * Hands out a new compiler on each call, chosen by engine type; the factory itself cannot be
 * instantiated.
 */
package es.galdaro.webwrapper.compiler;

/**
 * Builds the compiler of each template engine.
 */
public final class HtmlCompilerFactory {

    public enum HtmlCompilerType {
        MUSTACHE
    }

    private HtmlCompilerFactory() {
    }

    public static HtmlCompiler make(HtmlCompilerType type) {
        switch (type) {
            case MUSTACHE:
            // Any type without its own case falls back to Mustache.
            default:
                return new MustacheHtmlCompiler();
        }
    }
}
