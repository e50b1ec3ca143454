/*
 * Maps one SAX slide element's attributes into a Slide. fsze, src, srchr and id are copied as raw
 * strings with no numeric conversion, and only the idart list is parsed, through the inherited
 * parseArticlesId. A NumberFormatException there is logged, and the article ids are left unset
 * while the slide is still returned.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Slide;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Slide parseados desde el SAX Parser a objetos normales (POJO)
 */
public class SlideXMLManualMapper extends PageItemMapper<Slide, Attributes> {

    private static final String LOG_TAG = SlideXMLManualMapper.class.getSimpleName();

    @Override
    public Slide map(Attributes attr) {
        Slide slide = new Slide();

        slide.setFsze(attr.getValue("fsze"));
        slide.setSrc(attr.getValue("src"));
        slide.setSrchr(attr.getValue("srchr"));
        slide.setId(attr.getValue("id"));

        try{
            slide.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Embedded idart not valid: " + attr.getValue("idart"),exception);
        }

        return slide;
    }
}
