/*
 * Maps one SAX strip element's attributes into a Strip. Playback timing, step, dimension and
 * spacing go through LangUtils.Integer.valueOf, while direction, disposition and the two sources
 * stay raw strings. The idart list is parsed last, with a handler that logs a
 * NumberFormatException and leaves the article ids unset.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Strip;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Strip parseados desde el SAX Parser a objetos normales (POJO)
 */
public class StripXMLManualMapper extends PageItemMapper<Strip, Attributes> {

    private static final String LOG_TAG = StripXMLManualMapper.class.getSimpleName();

    @Override
    public Strip map(Attributes attr) {
        Strip strip = new Strip();

        // id falls back to 0 here, whereas the embedded mapper passes null as the default for the
        // same attribute.
        strip.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"),0));
        strip.setAutoplay(LangUtils.Integer.valueOf(attr.getValue("autoplay")));
        strip.setStartafter(LangUtils.Integer.valueOf(attr.getValue("startafter")));
        strip.setDelayms(LangUtils.Integer.valueOf(attr.getValue("delayms")));
        strip.setStep(LangUtils.Integer.valueOf(attr.getValue("step")));
        strip.setSrc(attr.getValue("src"));
        strip.setSrchr(attr.getValue("srchr"));
        strip.setDirection(attr.getValue("direction"));
        strip.setDisposition(attr.getValue("disposition"));
        strip.setDimension(LangUtils.Integer.valueOf(attr.getValue("dimension")));
        strip.setDistX(LangUtils.Integer.valueOf(attr.getValue("distX")));
        strip.setDistY(LangUtils.Integer.valueOf(attr.getValue("distY")));

        try{
            strip.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Strip idart not valid: " + attr.getValue("idart"),exception);
        }

        return strip;
    }
}
