package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.WebLink;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos WebLink parseados desde el SAX Parser a objetos normales (POJO)
 */
public class WebLinkXMLManualMapper extends PageItemMapper<WebLink, Attributes> {

    /**
     * local says whether href is a path inside the TPU payload (default false).
     */
    @Override
    public WebLink map(Attributes attr) {
        WebLink webLink = new WebLink();

        mapRegion(webLink, attr);
        mapArticlesId(webLink, attr);
        webLink.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        webLink.setHref(attr.getValue("href"));
        webLink.setLocal(Boolean.TRUE.equals(parseBoolean(attr.getValue("local"))));
        webLink.setShowIcon(parseBoolean(attr.getValue("showicon")));
        webLink.setIconpos(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("iconpos"), null));

        return webLink;
    }
}
