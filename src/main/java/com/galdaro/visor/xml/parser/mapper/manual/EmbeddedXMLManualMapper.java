/*
 * Maps one SAX embedded element's attributes into an Embeded. The region is parsed with
 * Integer.valueOf and reset to all zeros on any NumberFormatException. The idart list is parsed
 * separately with its own handler. The offsets, inner size and id go through LangUtils, while the
 * two sources stay raw strings.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Embeded;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Embedded parseados desde el SAX Parser a objetos normales (POJO)
 */
public class EmbeddedXMLManualMapper extends PageItemMapper<Embeded, Attributes> {

    private static final String LOG_TAG = EmbeddedXMLManualMapper.class.getSimpleName();

    @Override
    public Embeded map(Attributes attr) {
        Embeded embedded = new Embeded();

        // A missing or non-numeric x, y, w or h makes Integer.valueOf throw, so the whole region
        // becomes 0,0,0,0 rather than keeping the coordinates already read.
        try{
            int x = Integer.valueOf(attr.getValue("x"));
            int y = Integer.valueOf(attr.getValue("y"));
            int w = Integer.valueOf(attr.getValue("w"));
            int h = Integer.valueOf(attr.getValue("h"));
            embedded.setRegion(x,y,w,h);
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Embedded region not valid.",exception);
            embedded.setRegion(0,0,0,0);
        }

        try{
            embedded.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Embedded idart not valid: " + attr.getValue("idart"),exception);
        }
        embedded.setOffx(LangUtils.Integer.valueOf(attr.getValue("offx")));
        embedded.setOffy(LangUtils.Integer.valueOf(attr.getValue("offy")));
        embedded.setEmbededw(LangUtils.Integer.valueOf(attr.getValue("embededw")));
        embedded.setEmbededh(LangUtils.Integer.valueOf(attr.getValue("embededh")));
        embedded.setSrc(attr.getValue("src"));
        embedded.setSrchr(attr.getValue("srchr"));
        // Unlike the other numeric fields here, id is read with an explicit null default.
        embedded.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"),null));

        return embedded;
    }
}
