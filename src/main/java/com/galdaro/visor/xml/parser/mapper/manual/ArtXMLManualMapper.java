package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Art;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Art parseados desde el SAX Parser a objetos normales (POJO)
 */
public class ArtXMLManualMapper extends PageItemMapper<Art, Attributes> {

    /**
     * The id is the article id. An art without a valid id maps to null and is skipped.
     */
    @Override
    public Art map(Attributes attr) {
        Integer id = LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), null);
        if (id == null) {
            return null;
        }
        Art art = new Art();
        art.setId(id);

        return art;
    }
}
