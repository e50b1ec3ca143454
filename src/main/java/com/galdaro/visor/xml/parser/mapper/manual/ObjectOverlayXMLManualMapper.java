/*
 * Maps one SAX overlay element's attributes into an ObjectOverlay. Unlike the button and embedded
 * mappers, the region is built from LangUtils conversions held as Integer objects, with no
 * try/catch and no zero fallback, so whatever LangUtils yields for a coordinate goes straight to
 * setRegion. Id, timing and hide values use the two-argument LangUtils.Integer.valueOf with true,
 * and movable the one-argument form. The idart list is parsed last with its own
 * NumberFormatException handler.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.ObjectOverlay;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos ObjectOverlay parseados desde el SAX Parser a objetos normales (POJO)
 */
public class ObjectOverlayXMLManualMapper extends PageItemMapper<ObjectOverlay, Attributes> {

    private static final String LOG_TAG = ObjectOverlayXMLManualMapper.class.getSimpleName();

    @Override
    public ObjectOverlay map(Attributes attr) {
        ObjectOverlay objOverlay = new ObjectOverlay();

        Integer x = LangUtils.Integer.valueOf(attr.getValue("x"));
        Integer y = LangUtils.Integer.valueOf(attr.getValue("y"));
        Integer w = LangUtils.Integer.valueOf(attr.getValue("w"));
        Integer h = LangUtils.Integer.valueOf(attr.getValue("h"));
        objOverlay.setRegion(x,y,w,h);

        // The second argument true is passed for id and every delay, time and hide value, but not
        // for movable or the region.
        objOverlay.setId(LangUtils.Integer.valueOf(attr.getValue("id"),true));
        objOverlay.setSrc(attr.getValue("src"));
        objOverlay.setSrchr(attr.getValue("srchr"));
        objOverlay.setMovable(LangUtils.Integer.valueOf(attr.getValue("movable")));
        objOverlay.setShowfx(attr.getValue("showfx"));
        objOverlay.setShowfxtime(LangUtils.Integer.valueOf(attr.getValue("showfxtime"),true));
        objOverlay.setShowdelay(LangUtils.Integer.valueOf(attr.getValue("showdelay"),true));
        objOverlay.setHide(LangUtils.Integer.valueOf(attr.getValue("hide"),true));
        objOverlay.setHidedelay(LangUtils.Integer.valueOf(attr.getValue("hidedelay"),true));
        objOverlay.setHidefx(attr.getValue("hidefx"));
        objOverlay.setHidefxtime(LangUtils.Integer.valueOf(attr.getValue("hidefxtime"),true));

        try{
            objOverlay.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Embedded idart not valid: " + attr.getValue("idart"),exception);
        }

        return objOverlay;
    }
}
