/*
 * Converts one SAX button element's attributes into a Button. The region is parsed first as four
 * plain ints, then the idart list through the inherited parseArticlesId, and the rest are copied,
 * with id going through LangUtils. Each parse has its own NumberFormatException handler, so a bad
 * region does not stop the article ids and vice versa.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Button;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Button parseados desde el SAX Parser a objetos normales (POJO)
 */
public class ButtonXMLManualMapper extends PageItemMapper<Button, Attributes> {

    private static final String LOG_TAG = ButtonXMLManualMapper.class.getSimpleName();

    @Override
    public Button map(Attributes attr) {
        Button button = new Button();

        // Integer.valueOf throws NumberFormatException for a missing (null) or non-numeric value.
        // One bad coordinate, e.g. w="10px", discards all four, and the region falls back to
        // 0,0,0,0.
        try{
            int x = Integer.valueOf(attr.getValue("x"));
            int y = Integer.valueOf(attr.getValue("y"));
            int w = Integer.valueOf(attr.getValue("w"));
            int h = Integer.valueOf(attr.getValue("h"));
            button.setRegion(x,y,w,h);
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Button region not valid.",exception);
            button.setRegion(0,0,0,0);
        }

        try{
            button.setArticlesId(parseArticlesId(attr.getValue("idart")));
        }catch(NumberFormatException exception){
            LogUtils.wtf(LOG_TAG,"Button idart not valid: " + attr.getValue("idart"),exception);
        }
        button.setButtonsrc(attr.getValue("buttonsrc"));
        button.setHighlightedsrc(attr.getValue("highlightedsrc"));
        button.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        button.setTargetsrc(attr.getValue("targetsrc"));
        button.setTargetsrcHr(attr.getValue("targetsrchr"));
        // Target geometry and the effect settings below are kept as the raw attribute strings,
        // null when absent, unlike the region, which is parsed to ints.
        button.setTargetx(attr.getValue("targetx"));
        button.setTargety(attr.getValue("targety"));
        button.setTargetw(attr.getValue("targetw"));
        button.setTargeth(attr.getValue("targeth"));

        button.setAlwaysontop(attr.getValue("alwaysontop"));
        button.setHidefx(attr.getValue("hidefx"));
        button.setHidefxtime(attr.getValue("hidefxtime"));
        button.setShowfx(attr.getValue("showfx"));
        button.setShowfxtime(attr.getValue("showfxtime"));

        return button;
    }
}
