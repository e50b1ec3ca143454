/*
 * Builds an ArtLink from one SAX element's attributes. The href and the edge values b, l, r and t
 * are copied as raw strings, and id and showicon are converted. The idart list is parsed by the
 * inherited parseArticlesId; a NumberFormatException there is logged, setArticlesId is skipped and
 * the link is still returned.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.ArtLink;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos ArtLink parseados desde el SAX Parser a objetos normales (POJO)
 */
public class ArtLinkXMLManualMapper extends PageItemMapper<ArtLink, Attributes> {

    private static final String LOG_TAG = ButtonXMLManualMapper.class.getSimpleName();

    @Override
    public ArtLink map(Attributes attr) {
        ArtLink artlink = new ArtLink();

        artlink.sethRef(attr.getValue("href"));
        artlink.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        String showIcon = attr.getValue("showicon");
        // Only the exact string "1" turns the icon on. A missing attribute (getValue returns null)
        // or any other value, such as "true" or "0", gives false.
        artlink.setShowIcon(showIcon != null && showIcon.equals("1"));
        artlink.setB(attr.getValue("b"));
        artlink.setL(attr.getValue("l"));
        artlink.setR(attr.getValue("r"));
        artlink.setT(attr.getValue("t"));

        try{
            // Article ids here are parsed from the idart attribute.
            artlink.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Button idart not valid: " + attr.getValue("idart"),exception);
        }


        return artlink;
    }
}
