package es.galdaro.webwrapper;

import es.galdaro.webwrapper.compiler.CompileListener;
import es.galdaro.webwrapper.compiler.HtmlCompiler;
import es.galdaro.webwrapper.compiler.HtmlCompilerFactory;
import es.galdaro.webwrapper.compiler.TemplateNotFoundException;

import java.io.File;
import java.util.Map;

/**
 * WebWrapper class provides a way to use the library. It allows to compile
 * a template using data scopes.
 */

public class WebWrapper {

    private HtmlCompiler mHtmlCompiler;
    private String webappPath;

    /**
     * This is null until initInstance or updateInstance runs, so getInstance returns null before
     * then.
     */
    private static WebWrapper mInstance;

    /**
     * Only the first init call creates the instance; later calls are ignored, even with a
     * different type.
     */
    public static void initInstance(HtmlCompilerFactory.HtmlCompilerType type) {
        if (mInstance == null) {
            mInstance = new WebWrapper(type, "file:///");
        }
    }

    public static void initInstance(HtmlCompilerFactory.HtmlCompilerType type, String webappPath) {
        if (mInstance == null) {
            mInstance = new WebWrapper(type, webappPath);
        }
    }

    public static WebWrapper getInstance() {
        return mInstance;
    }

    /**
     * Unlike initInstance, this always replaces the instance with a new compiler and path.
     */
    public static void updateInstance(HtmlCompilerFactory.HtmlCompilerType type, String webappPath) {
        mInstance = new WebWrapper(type, webappPath);
    }

    /**
     * Builds an instance of {@code WebWrapper}
     *
     * @param type the enum with the type that is wanted
     * @param webappPath base path prepended to the template files
     */
    private WebWrapper(HtmlCompilerFactory.HtmlCompilerType type, String webappPath) {
        mHtmlCompiler = HtmlCompilerFactory.make(type);
        this.webappPath = webappPath;

    }

    /**
     * Compiles the template with the scopes.
     * The action completion will be given through the <code>CompileListener</code>
     * @param templateFile source path of the html file to compile.
     * @param scopes       data to scope the <code> templateFile </code>
     *
     * @param mListener    listener with the callback to be notified with the compiled file
     */
    public void compile(final String templateFile, final Map<String, Object> scopes, final CompileListener mListener) {
        try {
            // For example, webappPath "/data/app" and templateFile "index.html" give
            // "/data/app/index.html". A missing template is only logged and never reaches the
            // caller.
            mHtmlCompiler.compile(webappPath + File.separator + templateFile, scopes, mListener);
        } catch (TemplateNotFoundException e) {
            e.printStackTrace();
        }
    }

}
