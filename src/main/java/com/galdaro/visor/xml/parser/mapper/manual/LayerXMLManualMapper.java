package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Layer;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Layer parseados desde el SAX Parser a objetos normales (POJO)
 */
public class LayerXMLManualMapper extends PageItemMapper<Layer, Attributes> {

    /**
     * Only the id; the region and articles come from the layer's objects.
     */
    @Override
    public Layer map(Attributes attr) {
        Layer layer = new Layer();

        layer.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), null));

        return layer;
    }
}
