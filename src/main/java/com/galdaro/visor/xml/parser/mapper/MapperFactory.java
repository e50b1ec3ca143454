/*
 * Hands out one mapper per model class, creating it on first request and reusing it from a static
 * map until release empties the map. On a miss, createMapper asks newMapper, which compares the
 * class by identity against a fixed set of model classes and builds the matching XML mapper. Both
 * public methods are synchronized on the class, so lookup, creation and insertion happen as one
 * step, and two threads asking for the same type get the same instance. The unchecked cast back to
 * Mapper<T> relies on newMapper pairing each class with its own mapper.
 */
package com.galdaro.visor.xml.parser.mapper;

import com.galdaro.visor.xml.objects.Art;
import com.galdaro.visor.xml.objects.ArtLink;
import com.galdaro.visor.xml.objects.Audio;
import com.galdaro.visor.xml.objects.Button;
import com.galdaro.visor.xml.objects.ButtonGrp;
import com.galdaro.visor.xml.objects.Embeded;
import com.galdaro.visor.xml.objects.Htmwidget;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.Layer;
import com.galdaro.visor.xml.objects.ObjectOverlay;
import com.galdaro.visor.xml.objects.Page;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.objects.Region;
import com.galdaro.visor.xml.objects.RsrcType;
import com.galdaro.visor.xml.objects.Slide;
import com.galdaro.visor.xml.objects.SlideShow;
import com.galdaro.visor.xml.objects.Strip;
import com.galdaro.visor.xml.objects.Video;
import com.galdaro.visor.xml.objects.View360;
import com.galdaro.visor.xml.objects.WebLink;
import com.galdaro.visor.xml.parser.mapper.manual.ArtLinkXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.ArtXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.AudioXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.ButtonGrpXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.ButtonXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.EmbeddedXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.FrameXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.HtmwidgetXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.IssueItemsXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.ItemXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.LayerXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.ObjectOverlayXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.PageLinkXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.PageXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.RegionXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.RsrcTypeXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.SlideShowXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.SlideXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.StripXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.VideoXMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.View360XMLManualMapper;
import com.galdaro.visor.xml.parser.mapper.manual.WebLinkXMLManualMapper;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Gives the mapper from SAX attributes for each parsed class. Mappers are stateless, so one of
 * each is cached until release().
 */
public final class MapperFactory {

	/**
	 * Keyed by model class, with at most one mapper per class, created lazily. It is touched only
	 * inside the synchronized methods, since HashMap itself is not thread safe.
	 */
	private static final Map<Class<?>, Mapper<?, Attributes>> sMappers = new HashMap<Class<?>, Mapper<?, Attributes>>();

	/**
	 * The factory is used only through its static methods.
	 */
	private MapperFactory() {
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> Mapper<T, Attributes> createMapper(Class<T> type) {
		// A miss means the class has not been requested since start or since the last release.
		Mapper<?, Attributes> mapper = sMappers.get(type);
		if (mapper == null) {
			// newMapper throws IllegalArgumentException for a class it does not know, and then
			// nothing is stored, so a later call with that class throws again.
			mapper = newMapper(type);
			sMappers.put(type, mapper);
		}
		// The entry for type was put by newMapper(type). For example, createMapper(Region.class)
		// gives the RegionXMLManualMapper cached under Region.class.
		return (Mapper<T, Attributes>) mapper;
	}

	/** Drops the cached mappers. */
	public static synchronized void release() {
		// Later createMapper calls build new instances, while mappers already handed out stay
		// usable by their callers.
		sMappers.clear();
	}

	/**
	 * Matching uses ==, so a subclass of a listed class is not matched and falls through to the
	 * exception.
	 */
	private static Mapper<?, Attributes> newMapper(Class<?> type) {
		if (type == IssueItems.class) return new IssueItemsXMLManualMapper();
		if (type == Item.class) return new ItemXMLManualMapper();
		if (type == RsrcType.class) return new RsrcTypeXMLManualMapper();
		if (type == Page.class) return new PageXMLManualMapper();
		if (type == Art.class) return new ArtXMLManualMapper();
		if (type == Region.class) return new RegionXMLManualMapper();
		if (type == PageLink.class) return new PageLinkXMLManualMapper();
		if (type == WebLink.class) return new WebLinkXMLManualMapper();
		if (type == Video.class) return new VideoXMLManualMapper();
		if (type == Audio.class) return new AudioXMLManualMapper();
		if (type == Htmwidget.class) return new HtmwidgetXMLManualMapper();
		if (type == SlideShow.class) return new SlideShowXMLManualMapper();
		if (type == Slide.class) return new SlideXMLManualMapper();
		if (type == Strip.class) return new StripXMLManualMapper();
		if (type == Layer.class) return new LayerXMLManualMapper();
		if (type == ObjectOverlay.class) return new ObjectOverlayXMLManualMapper();
		if (type == Button.class) return new ButtonXMLManualMapper();
		if (type == ButtonGrp.class) return new ButtonGrpXMLManualMapper();
		if (type == Embeded.class) return new EmbeddedXMLManualMapper();
		if (type == ArtLink.class) return new ArtLinkXMLManualMapper();
		if (type == View360.class) return new View360XMLManualMapper();
		// The nested Frame class of View360 has its own mapper, separate from the one for View360.
		if (type == View360.Frame.class) return new FrameXMLManualMapper();
		// Reached for any class not listed above.
		throw new IllegalArgumentException("No mapper for " + type.getName());
	}
}
