package com.galdaro.visor.xml.parser.mapper.manual;

import android.graphics.Rect;

import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Region;
import com.galdaro.visor.xml.parser.mapper.PageItemMapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos Region parseados desde el SAX Parser a objetos normales (POJO)
 */
public class RegionXMLManualMapper extends PageItemMapper<Region, Attributes> {

    private static final String LOG_TAG = RegionXMLManualMapper.class.getSimpleName();

    /**
     * x, y, w, h give the rectangle; any missing or bad value leaves it empty.
     */
    @Override
    public Region map(Attributes attr) {
        Region region = new Region();

        try {
            int x = Integer.valueOf(attr.getValue("x"));
            int y = Integer.valueOf(attr.getValue("y"));
            int w = Integer.valueOf(attr.getValue("w"));
            int h = Integer.valueOf(attr.getValue("h"));
            region.setRect(new Rect(x, y, x + w, y + h));
        } catch (NumberFormatException exception) {
            LogUtils.wtf(LOG_TAG, "Region not valid.", exception);
        }

        return region;
    }
}
