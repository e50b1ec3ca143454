package com.galdaro.visor.xml.parser.mapper.manual;

import android.text.TextUtils;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.SlideShow;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos SlideShow parseados desde el SAX Parser a objetos normales (POJO)
 */
public class SlideShowXMLManualMapper extends PageItemMapper<SlideShow, Attributes> {

    /**
     * The article ids come from the slides. delay (seconds) defaults to 0 and delayms to delay in
     * milliseconds, fullscreen to 0 (embedded only) and showicon to false, as the view and the
     * parcel need them set.
     */
    @Override
    public SlideShow map(Attributes attr) {
        SlideShow slideShow = new SlideShow();

        mapRegion(slideShow, attr);
        slideShow.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        slideShow.setAutoplay(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("autoplay"), null));
        slideShow.setAutoplayfx(attr.getValue("autoplayfx"));
        int delay = LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("delay"), 0);
        slideShow.setDelay(delay);
        slideShow.setDelayms(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("delayms"), delay * 1000));
        slideShow.setFullscreen(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("fullscreen"), 0));
        slideShow.setFullscreenfx(attr.getValue("fullscreenfx"));
        slideShow.setLoop(parseBoolean(attr.getValue("loop")));
        slideShow.setShowicon(Boolean.TRUE.equals(parseBoolean(attr.getValue("showicon"))));
        String swipe = attr.getValue("swipe");
        if (!TextUtils.isEmpty(swipe)) {
            slideShow.setSwipe(swipe.charAt(0));
        }
        slideShow.setFszext(parseBoolean(attr.getValue("fszext")));
        slideShow.setIconpos(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("iconpos"), null));
        slideShow.setStartafter(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("startafter"), null));

        return slideShow;
    }
}
