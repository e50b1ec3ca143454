package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos PageLink parseados desde el SAX Parser a objetos normales (POJO)
 */
public class PageLinkXMLManualMapper extends PageItemMapper<PageLink, Attributes> {

    /**
     * itemid and pageid name the target item and page; both default to 0.
     */
    @Override
    public PageLink map(Attributes attr) {
        PageLink pageLink = new PageLink();

        mapRegion(pageLink, attr);
        mapArticlesId(pageLink, attr);
        pageLink.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        pageLink.setItemid(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("itemid"), 0));
        pageLink.setPageId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("pageid"), 0));
        pageLink.setShowIcon(parseBoolean(attr.getValue("showicon")));
        pageLink.setIconpos(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("iconpos"), null));

        return pageLink;
    }
}
