package com.galdaro.visor.xml.parser.mapper.manual;

import android.text.TextUtils;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.RsrcType;
import com.galdaro.visor.xml.parser.mapper.Mapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos RsrcType parseados desde el SAX Parser a objetos normales (POJO)
 */
public class RsrcTypeXMLManualMapper implements Mapper<RsrcType, Attributes> {

    /**
     * As for items, a missing or empty size gives -1 (unknown).
     */
    @Override
    public RsrcType map(Attributes attr) {
        RsrcType rsrc = new RsrcType();

        rsrc.setId(attr.getValue("id"));
        rsrc.setCheck(attr.getValue("check"));
        String sizeStr = attr.getValue("size");
        rsrc.setSize(TextUtils.isEmpty(sizeStr) ? -1 : LangUtils.Integer.valueOfWithDefaultValue(sizeStr, -1));

        return rsrc;
    }
}
