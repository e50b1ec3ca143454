package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Audio;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Audio parseados desde el SAX Parser a objetos normales (POJO)
 */
public class AudioXMLManualMapper extends PageItemMapper<Audio, Attributes> {

    /**
     * loop defaults to false, showcontrols to true and startafter to 0, since those Audio setters
     * keep a null.
     */
    @Override
    public Audio map(Attributes attr) {
        Audio audio = new Audio();

        mapRegion(audio, attr);
        mapArticlesId(audio, attr);
        audio.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        audio.setSource(attr.getValue("src"));
        audio.setLoop(Boolean.TRUE.equals(parseBoolean(attr.getValue("loop"))));
        audio.setLocal(parseBoolean(attr.getValue("local")));
        audio.setShowControls(!Boolean.FALSE.equals(parseBoolean(attr.getValue("showcontrols"))));
        audio.setAutoplay(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("autoplay"), null));
        audio.setStartafter(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("startafter"), 0));
        audio.setIconpos(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("iconpos"), null));

        return audio;
    }
}
