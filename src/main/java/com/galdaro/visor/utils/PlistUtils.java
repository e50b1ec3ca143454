package com.galdaro.visor.utils;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.InputStream;

public class PlistUtils {

    /** Reads the whole stream (and closes it) and parses it as a plist. */
    public static PList parsePlist(InputStream is) {
        String xml = com.galdaro.mas.android.library.utils.IOUtils.streamToString(is);
        IOUtils.silentClose(is);
        try {
            PListXMLParser parser = new PListXMLParser();
            PListXMLHandler handler = new PListXMLHandler();
            parser.setHandler(handler);
            parser.parse(xml);
            return handler.getPlist();
        } catch (Exception e) {
            throw new IllegalStateException("plist not parsed", e);
        }
    }

    /** A new Dict with the entries of both; where a key is in both, first's value is kept. */
    public static Dict junction(Dict first, Dict second) {
        Dict result = new Dict();
        result.getConfigMap().putAll(second.getConfigMap());
        result.getConfigMap().putAll(first.getConfigMap());
        return result;
    }
}
