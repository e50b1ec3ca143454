/*
 * Builds a ButtonGrp from the attributes of its element, copying default and allowselfdeactivate
 * as raw strings.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.ButtonGrp;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos ButtonGrp parseados desde el SAX Parser a objetos normales (POJO)
 */
public class ButtonGrpXMLManualMapper extends PageItemMapper<ButtonGrp, Attributes> {

    @Override
    public ButtonGrp map(Attributes attr) {
        // Unlike most page item mappers here, no region or idart is read.
        ButtonGrp buttonGrp = new ButtonGrp();

        // A missing or invalid id falls back to null.
        buttonGrp.setId(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("id"), null));
        buttonGrp.setDefault(attr.getValue("default"));
        buttonGrp.setAllowselfdeactivate(attr.getValue("allowselfdeactivate"));

        return buttonGrp;
    }
}
