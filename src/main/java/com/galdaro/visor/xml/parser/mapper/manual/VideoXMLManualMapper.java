/*
 * Turns the attributes of a video element into a Video, reading region and idart through the
 * shared PageItemMapper helpers and the remaining attributes one by one.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Video;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Video parseados desde el SAX Parser a objetos normales (POJO)
 */
public class VideoXMLManualMapper extends PageItemMapper<Video, Attributes> {

    /**
     * Missing attributes keep the Video defaults, whose setters ignore null.
     */
    @Override
    public Video map(Attributes attr) {
        Video video = new Video();

        // Region and idart errors are caught inside the helpers, so the remaining attributes are
        // still read.
        mapRegion(video, attr);
        mapArticlesId(video, attr);
        video.setId(LangUtils.Integer.valueOf(attr.getValue("id")));
        String url = attr.getValue("url");
        // The url setter is called only when the attribute exists, so a missing url keeps whatever
        // value Video starts with.
        if (url != null) {
            video.setUrl(url);
        }
        video.setPoster(attr.getValue("poster"));
        video.setAutoplay(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("autoplay"), null));
        // These flags take "1" or "true" as true and any other text as false, e.g. loop="yes"
        // gives false.
        video.setShowControls(parseBoolean(attr.getValue("showcontrols")));
        video.setStartFullScreen(parseBoolean(attr.getValue("startfullscreen")));
        video.setLoop(parseBoolean(attr.getValue("loop")));
        video.setLocal(parseBoolean(attr.getValue("local")));
        video.setStartafter(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("startafter"), null));
        video.setShowIcon(parseBoolean(attr.getValue("showicon")));
        video.setIconpos(LangUtils.Integer.valueOfWithDefaultValue(attr.getValue("iconpos"), null));

        return video;
    }
}
