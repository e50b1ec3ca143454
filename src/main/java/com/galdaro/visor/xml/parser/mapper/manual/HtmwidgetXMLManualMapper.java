package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Htmwidget;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Htmwidget parseados desde el SAX Parser a objetos normales (POJO)
 */
public class HtmwidgetXMLManualMapper extends PageItemMapper<Htmwidget, Attributes> {

    /**
     * local (url is a file under the issue folder) and transparent default to false.
     */
    @Override
    public Htmwidget map(Attributes attr) {
        Htmwidget htmwidget = new Htmwidget();

        mapRegion(htmwidget, attr);
        mapArticlesId(htmwidget, attr);
        htmwidget.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), null));
        htmwidget.setUrl(attr.getValue("url"));
        htmwidget.setLocal(Boolean.TRUE.equals(parseBoolean(attr.getValue("local"))));
        htmwidget.setTransparent(Boolean.TRUE.equals(parseBoolean(attr.getValue("transparent"))));

        return htmwidget;
    }
}
