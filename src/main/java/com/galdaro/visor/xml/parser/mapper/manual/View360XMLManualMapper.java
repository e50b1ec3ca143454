package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.View360;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos View360 parseados desde el SAX Parser a objetos normales (POJO)
 */
public class View360XMLManualMapper extends PageItemMapper<View360, Attributes> {

    /**
     * delayms (milliseconds between frames) is required; id defaults to -1, angle to 0 and loop
     * to false.
     */
    @Override
    public View360 map(Attributes attr) {
        View360 view360 = new View360();

        mapRegion(view360, attr);
        view360.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), -1));
        view360.setDelayms(LangUtils.Integer.valueOf(attr.getValue("delayms")));
        view360.setAngle(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("angle"), null));
        view360.setLoop(Boolean.TRUE.equals(parseBoolean(attr.getValue("loop"))));
        view360.setAutoplay(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("autoplay"), null));
        view360.setStartafter(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("startafter"), null));

        return view360;
    }
}
