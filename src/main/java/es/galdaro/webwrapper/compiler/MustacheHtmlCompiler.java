package es.galdaro.webwrapper.compiler;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * Mustache templates read from a file. Keys missing from the scopes render empty, and the html is
 * handed to the listener on the calling thread.
 */
class MustacheHtmlCompiler implements HtmlCompiler {

    private final Mustache.Compiler mCompiler = Mustache.compiler().defaultValue("");

    @Override
    public void compile(String templatePath, Map<String, Object> scopes, CompileListener listener) throws TemplateNotFoundException {
        Template template;
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(templatePath), "UTF-8");
            template = mCompiler.compile(reader);
        } catch (IOException e) {
            throw new TemplateNotFoundException(templatePath, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onCompileFinish(template.execute(scopes));
    }
}
