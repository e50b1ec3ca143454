package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.View360;
import com.galdaro.visor.xml.parser.mapper.Mapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos View360.Frame parseados desde el SAX Parser a objetos normales (POJO)
 */
public class FrameXMLManualMapper implements Mapper<View360.Frame, Attributes> {

    @Override
    public View360.Frame map(Attributes attr) {
        View360.Frame frame = new View360.Frame();

        frame.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), null));
        frame.setSrc(attr.getValue("src"));

        return frame;
    }
}
