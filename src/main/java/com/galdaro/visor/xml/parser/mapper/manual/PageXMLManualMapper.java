package com.galdaro.visor.xml.parser.mapper.manual;

import android.text.TextUtils;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Page;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Page parseados desde el SAX Parser a objetos normales (POJO)
 */
public class PageXMLManualMapper extends PageItemMapper<Page, Attributes> {

    /**
     * A missing size gives 0 (unset), a missing bckcolor white, a missing fit "" and a missing
     * zoomable true. Name and thmb may stay null: the parser falls back to the item's.
     */
    @Override
    public Page map(Attributes attr) {
        Page page = new Page();

        page.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        page.setName(attr.getValue("name"));
        page.setPdf(attr.getValue("pdf"));
        page.setThmb(attr.getValue("thmb"));
        page.setWidth(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("w"), 0));
        page.setHeight(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("h"), 0));
        String bckcolor = attr.getValue("bckcolor");
        page.setBckcolor(TextUtils.isEmpty(bckcolor) ? "#FFFFFF" : bckcolor);
        String fit = attr.getValue("fit");
        page.setFit(fit == null ? "" : fit);
        Boolean zoomable = parseBoolean(attr.getValue("zoomable"));
        page.setZoomable(zoomable == null || zoomable);

        return page;
    }
}
