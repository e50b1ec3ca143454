/*
 * Builds one IssueItems object from an issue XML document by registering android.sax listeners on
 * element paths first and then running the inherited SAX parse, which fires those listeners in
 * document order. Listeners share mutable "current" fields (currentItem, mPage, mLandscape,
 * mSlideShow and the like), so a nested element always attaches to whichever parent instance its
 * field holds at that moment. The same page-item listeners are registered under both landscape and
 * portrait pages, and an id-keyed map hands every art, link and metadata entry the same Article
 * object for a given id. When a page ends, its items are post-processed so slideshows covered by
 * immobile overlays stop allowing swipe, and the article map is cleared after every parse.
 */
package com.galdaro.visor.xml.parser.issue;

import android.graphics.Rect;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.SparseArray;

import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Art;
import com.galdaro.visor.xml.objects.ArtLink;
import com.galdaro.visor.xml.objects.Article;
import com.galdaro.visor.xml.objects.Audio;
import com.galdaro.visor.xml.objects.Button;
import com.galdaro.visor.xml.objects.ButtonGrp;
import com.galdaro.visor.xml.objects.Embeded;
import com.galdaro.visor.xml.objects.Htmwidget;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.LandscapePage;
import com.galdaro.visor.xml.objects.Layer;
import com.galdaro.visor.xml.objects.ObjectOverlay;
import com.galdaro.visor.xml.objects.Page;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.objects.PortraitPage;
import com.galdaro.visor.xml.objects.Region;
import com.galdaro.visor.xml.objects.RsrcType;
import com.galdaro.visor.xml.objects.Slide;
import com.galdaro.visor.xml.objects.SlideShow;
import com.galdaro.visor.xml.objects.Strip;
import com.galdaro.visor.xml.objects.Video;
import com.galdaro.visor.xml.objects.View360;
import com.galdaro.visor.xml.objects.WebLink;
import com.galdaro.visor.xml.parser.IGenericParserSax2;
import com.galdaro.visor.xml.parser.mapper.MapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is responsible for parsing a XML Publication to a list of
 * IssueItems.class
 */
public class IssueParserSax2 extends IGenericParserSax2.GenericParserSax2<IssueItems> {
	
	/**
	 * Tag passed to the debug log written when the root element starts.
	 */
	private final static String LOG_TAG 			= "PublicacionParserSax2";
	
	/**
	 * Replaced by a freshly mapped instance when the root element starts; the root end listener
	 * appends that instance to the inherited result list.
	 */
	private IssueItems issueItems 		= new IssueItems();			// Los datos analizados
	/**
	 * One Article per id, filled by art elements and by every articlesId lookup, so metadata and
	 * links that name the same id end up on the same object; emptied in the finally blocks of both
	 * parse methods.
	 */
	private SparseArray<Article> articles 	   = new SparseArray<Article>();
	
	/**
	 * Set at each item start and read by page listeners for the item id and the fallback page
	 * name.
	 */
	private Item currentItem;

	/* Objetos utilizados temporalmente para cargar desde el XML
	 * y posteriormente asignarlos a su correspondiente padre */
	private LandscapePage mLandscape;
	/**
	 * Like mLandscape, set at start and reset to null at end; fillPage relies on mLandscape being
	 * null while a portrait page is open.
	 */
	private PortraitPage mPortrait;
	/**
	 * Open layer; object elements inside it register themselves on this instance when they start.
	 */
	private Layer mLayer;
	private WebLink mWebLink;
	private PageLink mPageLink;
	/**
	 * Shared by page-level buttons and buttons inside a button group; their child listeners add to
	 * whichever was started last.
	 */
	private Button mButton; // Page's element
	/**
	 * Set when a buttongrp starts and read by each button inside it when that button ends.
	 */
	private ButtonGrp mButtonGrp;
	private Video mVideo;
	private Audio mAudio;
	private Htmwidget mHtmWidget;
	private SlideShow mSlideShow;
	private Slide mSlide;
	/**
	 * Page currently being filled; set at page start, it receives every top-level page item until
	 * the next page starts.
	 */
	private Page mPage;
	private ArtLink mArtLink;
	private Strip mStrip;
	private Embeded mEmbeded;
	private Art art;
	/**
	 * Last region started inside an art; the addata text listener writes onto it.
	 */
	private Region region;
	/**
	 * Only assigned and appended to issueItems; nothing else in this parser reads it back.
	 */
	private RsrcType currentRsrc;
	private ObjectOverlay mObject;
	private View360 mView360;
	/**
	 * Frame being mapped; appended to mView360 when its element ends.
	 */
	private View360.Frame mFrame;

    /**
     * Hands the stream to the generic parser, which reads it when parse is called.
     */
    public IssueParserSax2(InputStream xmlStream) {
    	super(xmlStream);
    }
    
    /**
     * Hands the file path to the generic parser instead of an open stream.
     */
    public IssueParserSax2(String pathXML) {
		super(pathXML);
	}
	
	/**
     * Parses the XML returning a list of the parsed data T
     * @return List<T>
     * @throws IOException
     * @throws SAXException
     */
    @Override
    public List<IssueItems> parse() throws IOException, SAXException {
		// Se asignan los elementos que se usarán para determinar que se debe mapear
    	RootElement root = new RootElement("issueItems");
		// The root listener must exist, since its end callback is what puts issueItems into the
		// returned list.
		parseIssueItems(root);
		// Items, resources and metadata are direct children of issueItems; deeper paths are built
		// off these Element handles.
		Element itemSax = root.getChild("item");
		parseItem(itemSax);
		
	    Element rsrcSax = root.getChild("rsrc");
	    parseRsrc(rsrcSax);
	    
	    // Metadata only reaches an Article already created by an earlier art or articlesId lookup,
	    // so it needs to come after the items in the document.
	    Element metadataItemSax = root.getChild("metadatavalues");
	    parseMetadata(metadataItemSax);
        
		// -------------------------------
		// Para landscape
		// -------------------------------
		Element landscapeSax = itemSax.getChild("landscape");
		// Landscape and portrait are siblings under item, each holding its own page element.
		parseLandscape(landscapeSax);
        
        Element landscapePageSax = landscapeSax.getChild("page");
        parsePageIntoLandscape(landscapePageSax);
		
		// The pageItems subtree is registered twice, once under each orientation's page, giving
		// separate Element nodes that drive the same shared fields.
		Element landscapePageItemSax = landscapePageSax.getChild("pageItems");
		parsePageItemsIntoPage(landscapePageItemSax);
		// --------------------------------------
        
        // -------------------------------
		// para portrait
		// -------------------------------
        
        Element portraitSax = itemSax.getChild("portrait");
		parsePortrait(portraitSax);
		
		Element portraitPageSax = portraitSax.getChild("page");
        parsePageIntoPortrait(portraitPageSax);
		
		Element portraitPageItemSax = portraitPageSax.getChild("pageItems");
		// Same listener set as for landscape, so any change in parsePageItemsIntoPage affects both
		// orientations.
		parsePageItemsIntoPage(portraitPageItemSax);
		
		// --------------------------------------
		
		/* Se realiza el parseo de XML */
        try {
        	// All listeners above fire during this call; it returns the list the root end listener
        	// filled.
        	return super.parse(root);
        } finally {
        	/* Se libera la memoria */
			MapperFactory.release();
        	// Runs even when parsing throws, so a later parse on this instance starts with no
        	// cached Articles.
        	articles.clear();
        }
    }
    
    /* Parses only the root issueItems element, without its children
     */
    public List<IssueItems> parseRoot() throws IOException, SAXException {
		// Se asignan los elementos que se usarán para determinar que se debe mapear
    	RootElement root = new RootElement("issueItems");
		// Only the root listener is set, so every child element is skipped and the result carries
		// just the root attributes.
		parseIssueItems(root);
        
		/* Se realiza el parseo de XML */
        try {
        	// Same cleanup as parse, so the mapper cache and article map are released on success
        	// or failure.
        	return super.parse(root);
        } finally {
        	/* Se libera la memoria */
			MapperFactory.release();
        	articles.clear();
        }
    }
    
    /**
     * Se determina las acciones a realizar con el tag rsrc
     * @param root
     */
    private void parseRsrc(Element root) {
		// Start-only listener, since rsrc has no children that need handling.
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Each rsrc becomes its own RsrcType, appended in document order.
				currentRsrc = MapperFactory.createMapper(RsrcType.class).map(attributes);
				issueItems.addRsrc(currentRsrc);
			}
	    });
	}
    
	/**
     * Se determina las acciones a realizar con el tag metadatavalues
     * @param root
     */
    private void parseMetadata(Element root) {
    	// Path is issueItems/metadatavalues/metadata; the text body is the metadata content.
    	Element metadataItemSax = root.getChild("metadata");
		metadataItemSax.setTextElementListener(new TextElementListener() {
			// Holds the id between start and end of the same metadata element, since the body
			// arrives only at end.
			int artId;
			@Override
			public void start(Attributes attributes) {
				// A missing or non-numeric id becomes -1.
				artId = LangUtils.Integer.valueOfWithDefaultValue(attributes.getValue("id"), -1);
			}
			@Override
			public void end(String body) {
				// Ids never registered earlier, including -1, find no Article, and the body is
				// dropped.
				Article article = articles.get(artId);
				if (article != null) {
					article.setMetadata(body);
				}
			}
		});
	}
    
	/**
     * Se determina las acciones a realizar con el tag issueItems
     * @param root
     */
    private void parseIssueItems(Element root) {
		// Start maps the root attributes; end adds the finished object to the result list.
		root.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				LogUtils.debugLog(LOG_TAG, "Se inicia el parseo.");
				// Overwrites the field initial value, so values read in fillItem such as
				// getNextpagh come from this root's attributes.
				issueItems = MapperFactory.createMapper(IssueItems.class).map(attributes);
			}
			
			@Override
			public void end() {
				// Runs after all children, so the added object already holds every item and
				// resource.
				listElement.add(issueItems);
			}
	    });
	}
    
    /**
     * Se determina las acciones a realizar con el tag Item
     * @param itemSax
     */
    private void parseItem(Element itemSax) {
        // /item
        itemSax.setElementListener(new ElementListener() {
        	
        	@Override
			public void end() {
        		// By the time an item ends, its landscape and portrait end listeners have already
        		// attached their pages.
        		issueItems.addItem(currentItem);
			}
        	
			public void start(Attributes attributes) {
				// fillItem also advances the running page-index counters, so item order in the XML
				// sets the indexes.
				currentItem = fillItem(attributes);	
			}
        });
	}
    
    /**
     * Se determina las acciones a realizar con el tag landscape
     * @param landscapeSax
     */
    private void parseLandscape(Element landscapeSax) {
		// /item/landscape
		landscapeSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mLandscape = new LandscapePage();
				// Only the thmb attribute is read here; pages without their own thumbnail inherit
				// it in fillPage.
				mLandscape.setThmb(attributes.getValue("thmb"));	
			}
			
			@Override
			public void end() {
				// Attaches the finished landscape, with its pages, to the item that is still open.
				currentItem.setLandscape(mLandscape);
				// Cleared so fillPage can tell a portrait page from a landscape one by checking
				// this field for null.
				mLandscape = null;
			}
	    });
	}
    
    /**
     * Se determina las acciones a realizar con el tag portrait
     * @param portraitSax
     */
    private void parsePortrait(Element portraitSax){
		// /item/portrait
		portraitSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPortrait = new PortraitPage();
				mPortrait.setThmb(attributes.getValue("thmb"));	
			}
			
			@Override
			public void end() {
				currentItem.setPortrait(mPortrait);
				// Cleared for symmetry with landscape; fillPage only reads it when mLandscape is
				// null.
				mPortrait = null;
			}
	    });
	}
    
    /**
     * Se determina las acciones a realizar con el tag page
     * @param landscapePageSax
     */
    private void parsePageIntoLandscape(Element landscapePageSax){
		// /item/landcape/page
		landscapePageSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// fillPage reads currentItem and mLandscape, both set by the enclosing item and
				// landscape starts.
				mPage = fillPage(attributes);
				// Each page records which item it belongs to by that item's id.
				mPage.setItemId(currentItem.getId());
			}
			
			@Override
			public void end() {
				// Runs after every page item has been added, since the overlap check needs the
				// full list.
				finishPageItemsParser(mPage);
				mLandscape.addPage(mPage);
			}
	    });
	}
    
    /**
	 * Get the Embeded Element with all subtree elements
	 * @param embeded
	 */
	private void generateSaxElementForEmbededEffect(Element embeded) {
		// -------------------------------------------------
		// Into Embeded Pagelink
		// -------------------------------------------------
		Element pageLinkInsideObject = embeded.getChild("pagelink");
		// Children of an embeded go into mEmbeded's child list rather than straight onto the page.
		pageLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPageLink = MapperFactory.createMapper(PageLink.class).map(attributes);
				mPageLink.setArticles(getArticlesForIds(mPageLink.getArticlesId()));
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mPageLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Htmwidget
		// -------------------------------------------------
		Element htmwidgetSax = embeded.getChild("htmwidget");
		htmwidgetSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mHtmWidget = MapperFactory.createMapper(Htmwidget.class).map(attributes);
				mHtmWidget.setArticles(getArticlesForIds(mHtmWidget.getArticlesId()));
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mHtmWidget);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Slideshow
		// -------------------------------------------------
		Element slideShowSax = embeded.getChild("slideshow");
		slideShowSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Slideshows get no articles here; only their slides resolve articlesId.
				mSlideShow = MapperFactory.createMapper(SlideShow.class).map(attributes);
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mSlideShow);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Slideshow Slide
		// -------------------------------------------------
		Element slideSax = slideShowSax.getChild("slide");
		// Slides attach at their end to the slideshow most recently started, which nesting makes
		// the enclosing one.
		slideSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlide = MapperFactory.createMapper(Slide.class).map(attributes);
				mSlide.setArticles(getArticlesForIds(mSlide.getArticlesId()));
			}
			
			@Override
			public void end() {
				mSlideShow.addSlide(mSlide);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Weblink
		// -------------------------------------------------
		Element webLinkInsideObject = embeded.getChild("weblink");
		webLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mWebLink = MapperFactory.createMapper(WebLink.class).map(attributes);
				mWebLink.setArticles(getArticlesForIds(mWebLink.getArticlesId()));
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mWebLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Video
		// -------------------------------------------------
		Element videoInsideObject = embeded.getChild("video");
		// Video and audio follow the same pattern: map, resolve articles at start, attach to the
		// embeded at end.
		videoInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mVideo = MapperFactory.createMapper(Video.class).map(attributes);
				mVideo.setArticles(getArticlesForIds(mVideo.getArticlesId()));
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mVideo);
			}
	    });
		
		// -------------------------------------------------
		// Into Embeded Audio
		// -------------------------------------------------
		Element audioInsideObject = embeded.getChild("audio");
		audioInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mAudio = MapperFactory.createMapper(Audio.class).map(attributes);
				mAudio.setArticles(getArticlesForIds(mAudio.getArticlesId()));
			}
			
			@Override
			public void end() {
				mEmbeded.addPageItemChild(mAudio);
			}
	    });
	}
    
	/**
	 * Generates the SAX Element for Layer and each subtree object
	 * @param layerSax
	 */
	private void generateSaxElementForLayerEffect(Element layerSax) {
		// -------------------------------------------------
		// Into Layer Object
		// -------------------------------------------------
		Element object = layerSax.getChild("object");
		// Path is pageItems/layer/object; each object is tied both to the open layer and to the
		// page.
		object.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mObject = MapperFactory.createMapper(ObjectOverlay.class).map(attributes);
				mObject.setArticles(getArticlesForIds(mObject.getArticlesId()));
				// Added to the layer as soon as it starts, before its own children are parsed.
				mLayer.addObjectOverlay(mObject);
			}
			
			@Override
			public void end() {
				// Also put on the page as a top-level item, which is what finishPageItemsParser
				// scans for immobile overlays.
				mPage.addPageItem(mObject);
			}
	    });
		
		// -------------------------------------------------
		// Into Object Pagelink
		// -------------------------------------------------
		Element pageLinkInsideObject = object.getChild("pagelink");
		// Links and media inside an object become children of mObject, not page items.
		pageLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPageLink = MapperFactory.createMapper(PageLink.class).map(attributes);
				mPageLink.setArticles(getArticlesForIds(mPageLink.getArticlesId()));
			}

			@Override
			public void end() {
				mObject.addPageItemChild(mPageLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Object Weblink
		// -------------------------------------------------
		Element webLinkInsideObject = object.getChild("weblink");
		webLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mWebLink = MapperFactory.createMapper(WebLink.class).map(attributes);
				mWebLink.setArticles(getArticlesForIds(mWebLink.getArticlesId()));
			}

			@Override
			public void end() {
				mObject.addPageItemChild(mWebLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Object Video
		// -------------------------------------------------
		Element videoInsideObject = object.getChild("video");
		videoInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mVideo = MapperFactory.createMapper(Video.class).map(attributes);
				mVideo.setArticles(getArticlesForIds(mVideo.getArticlesId()));
			}

			@Override
			public void end() {
				mObject.addPageItemChild(mVideo);
			}
	    });
		
		// -------------------------------------------------
		// Into Object Audio
		// -------------------------------------------------
		Element audioInsideObject = object.getChild("audio");
		audioInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mAudio = MapperFactory.createMapper(Audio.class).map(attributes);
				mAudio.setArticles(getArticlesForIds(mAudio.getArticlesId()));
			}

			@Override
			public void end() {
				mObject.addPageItemChild(mAudio);
			}
	    });
	}
	
	
	/**
	 * Generates a SAX Element for Strip and each subtree object
	 * @param stripSax
	 */
	private void generateSaxElementForStripEffect(Element stripSax) {
		// -------------------------------------------------
		// Into Strip Pagelink
		// -------------------------------------------------
		Element pageLinkInsideObject = stripSax.getChild("pagelink");
		// Strip children attach to mStrip; the strip itself reaches the page only when it ends.
		pageLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPageLink = MapperFactory.createMapper(PageLink.class).map(attributes);
				mPageLink.setArticles(getArticlesForIds(mPageLink.getArticlesId()));
			}
			
			@Override
			public void end() {
				mStrip.addPageItemChild(mPageLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Htmwidget
		// -------------------------------------------------
		Element htmwidgetSax = stripSax.getChild("htmwidget");
		htmwidgetSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mHtmWidget = MapperFactory.createMapper(Htmwidget.class).map(attributes);
				mHtmWidget.setArticles(getArticlesForIds(mHtmWidget.getArticlesId()));
			}
			
			@Override
			public void end() {
				mStrip.addPageItemChild(mHtmWidget);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Slideshow
		// -------------------------------------------------
		Element slideShowSax = stripSax.getChild("slideshow");
		slideShowSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// As elsewhere, the slideshow gets no articles of its own; its slides do.
				mSlideShow = MapperFactory.createMapper(SlideShow.class).map(attributes);
			}
			
			@Override
			public void end() {
				mStrip.addPageItemChild(mSlideShow);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Slideshow Slide
		// -------------------------------------------------
		Element slideSax = slideShowSax.getChild("slide");
		slideSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlide = MapperFactory.createMapper(Slide.class).map(attributes);
				mSlide.setArticles(getArticlesForIds(mSlide.getArticlesId()));
			}
			
			@Override
			public void end() {
				mSlideShow.addSlide(mSlide);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Weblink
		// -------------------------------------------------
		Element webLinkInsideObject = stripSax.getChild("weblink");
		webLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mWebLink = MapperFactory.createMapper(WebLink.class).map(attributes);
				mWebLink.setArticles(getArticlesForIds(mWebLink.getArticlesId()));
			}

			@Override
			public void end() {
				mStrip.addPageItemChild(mWebLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Video
		// -------------------------------------------------
		Element videoInsideObject = stripSax.getChild("video");
		videoInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mVideo = MapperFactory.createMapper(Video.class).map(attributes);
				mVideo.setArticles(getArticlesForIds(mVideo.getArticlesId()));
			}

			@Override
			public void end() {
				mStrip.addPageItemChild(mVideo);
			}
	    });
		
		// -------------------------------------------------
		// Into Strip Audio
		// -------------------------------------------------
		Element audioInsideObject = stripSax.getChild("audio");
		audioInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mAudio = MapperFactory.createMapper(Audio.class).map(attributes);
				mAudio.setArticles(getArticlesForIds(mAudio.getArticlesId()));
			}

			@Override
			public void end() {
				mStrip.addPageItemChild(mAudio);
			}
	    });
	}
	
	
	/**
	 * Generate all subtree to Button
	 * @param buttonSax
	 */
	private void generateSaxElementForButtonSax(Element buttonSax) {
		
		// -------------------------------------------------
		// Into Button Pagelink
		// -------------------------------------------------
		Element pageLinkInsideObject = buttonSax.getChild("pagelink");
		// Children under button attach to mButton, which is either a page-level button or one
		// inside a group, depending on where the listener was registered.
		pageLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPageLink = MapperFactory.createMapper(PageLink.class).map(attributes);
				mPageLink.setArticles(getArticlesForIds(mPageLink.getArticlesId()));
			}
			
			@Override
			public void end() {
				mButton.addPageItemChild(mPageLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Embeded
		// -------------------------------------------------
		Element embededSax = buttonSax.getChild("embeded");
		// Only the embeded element itself is handled at this path; its nested elements have no
		// listeners here.
		embededSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mEmbeded = MapperFactory.createMapper(Embeded.class).map(attributes);
				mEmbeded.setArticles(getArticlesForIds(mEmbeded.getArticlesId()));
			}
			
			@Override
			public void end() {
				mButton.addPageItemChild(mEmbeded);
			}
	    });
				
		// -------------------------------------------------
		// Into Button Htmwidget
		// -------------------------------------------------
		Element htmwidgetSax = buttonSax.getChild("htmwidget");
		htmwidgetSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mHtmWidget = MapperFactory.createMapper(Htmwidget.class).map(attributes);
				mHtmWidget.setArticles(getArticlesForIds(mHtmWidget.getArticlesId()));
			}
			
			@Override
			public void end() {
				mButton.addPageItemChild(mHtmWidget);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Slideshow
		// -------------------------------------------------
		Element slideShowSax = buttonSax.getChild("slideshow");
		slideShowSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlideShow = MapperFactory.createMapper(SlideShow.class).map(attributes);
			}
			
			@Override
			public void end() {
				mButton.addPageItemChild(mSlideShow);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Slideshow Slide
		// -------------------------------------------------
		Element slideSax = slideShowSax.getChild("slide");
		slideSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlide = MapperFactory.createMapper(Slide.class).map(attributes);
				mSlide.setArticles(getArticlesForIds(mSlide.getArticlesId()));
			}
			
			@Override
			public void end() {
				mSlideShow.addSlide(mSlide);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Weblink
		// -------------------------------------------------
		Element webLinkInsideObject = buttonSax.getChild("weblink");
		webLinkInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mWebLink = MapperFactory.createMapper(WebLink.class).map(attributes);
				mWebLink.setArticles(getArticlesForIds(mWebLink.getArticlesId()));
			}

			@Override
			public void end() {
				mButton.addPageItemChild(mWebLink);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Video
		// -------------------------------------------------
		Element videoInsideObject = buttonSax.getChild("video");
		videoInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mVideo = MapperFactory.createMapper(Video.class).map(attributes);
				mVideo.setArticles(getArticlesForIds(mVideo.getArticlesId()));
			}

			@Override
			public void end() {
				mButton.addPageItemChild(mVideo);
			}
	    });
		
		// -------------------------------------------------
		// Into Button Audio
		// -------------------------------------------------
		Element audioInsideObject = buttonSax.getChild("audio");
		audioInsideObject.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mAudio = MapperFactory.createMapper(Audio.class).map(attributes);
				mAudio.setArticles(getArticlesForIds(mAudio.getArticlesId()));
			}

			@Override
			public void end() {
				mButton.addPageItemChild(mAudio);
			}
	    });
	}
	
	
	/**
	 * Generates the SAX Element for ButtonGrp and each subtree object
	 * @param buttonGrpSax
	 */
	private void generateSaxElementForButtonGrpSax(Element buttonGrpSax) {
		
		/* The own Page's element */
		Element buttonInside = buttonGrpSax.getChild("button");
		// Path is pageItems/buttongrp/button.
		buttonInside.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mButton = MapperFactory.createMapper(Button.class).map(attributes);
				mButton.setArticles(getArticlesForIds(mButton.getArticlesId()));
			}

			@Override
			public void end() {
				// Back-reference lets a button find its group later.
				mButton.setButtonGrp(mButtonGrp);
				mButtonGrp.addPageItemChild(mButton);
				mButtonGrp.addButton(mButton);
				// Grouped buttons are also top-level page items, so the page lists them alongside
				// the group's own records.
				mPage.addPageItem(mButton);
			}
	    });
		// Reuses the button child listeners for grouped buttons, so their links and media attach
		// the same way.
		generateSaxElementForButtonSax(buttonInside);
	}
	
	
	/**
	 * Se determina las acciones a realizar con el tag artlink
	 * @param artLinkSax
	 */
	private void parseArtLink(Element artLinkSax) {
		
		/* Se determinan las acciones que se realizarán con los tags del XML */
		artLinkSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The artlink must be set before its region children fire, since they add to
				// mArtLink.
				mArtLink = MapperFactory.createMapper(ArtLink.class).map(attributes);
				mArtLink.setArticles(getArticlesForIds(mArtLink.getArticlesId()));
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mArtLink);
			}
	    });
		
		Element regionSax = artLinkSax.getChild("region");
		// Regions are passed as raw attribute strings; parsing x, y, w and h is left to ArtLink.
		regionSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mArtLink.addRegion(attributes.getValue("x"), attributes.getValue("y"), attributes.getValue("w"), attributes.getValue("h"));

			}
    	});
	}
	
	
	/**
     * Se determina las acciones a realizar con el tag page
     * @param portraitSax
     */
    private void parsePageIntoPortrait(Element portraitSax){
		// /item/portrait/page
		portraitSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Same steps as the landscape page, but the page ends up in mPortrait.
				mPage = fillPage(attributes);
				mPage.setItemId(currentItem.getId());
			}
			
			@Override
			public void end() {
				finishPageItemsParser(mPage);
				mPortrait.addPage(mPage);
			}
	    });
	}
    
    
    /**
     * Se determina las acciones a realizar con el tag art
     * @param portraitPageItemSax
     */
	private void parseArtIntoPage(Element portraitPageItemSax) {
		// Art is handled only at start; its regions and addata are children handled below.
		Element artSax = portraitPageItemSax.getChild("art");
		artSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				art = MapperFactory.createMapper(Art.class).map(attributes);
				// A null mapping result skips both the page entry and the article registration.
				if (art != null) {
					mPage.addPageItem(art);
					// Get-or-create by id, so an Article made earlier by an articlesId lookup is
					// reused and gains this page.
					Article article = articles.get(art.getId());
					if (article == null) {
						article = new Article(art.getId());
						articles.put(art.getId(), article);
					}
					// The page keeps the Article, not the Art, so metadata set later on that
					// Article is seen through the page.
					mPage.addArticle(article);
				}
			}
	    });
		Element artRegion = artSax.getChild("region");
		artRegion.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Each region is stamped with the id of the art last started and added to it.
				region = MapperFactory.createMapper(Region.class).map(attributes);
				// When art is null, the region is mapped but not attached.
				if (region != null && art != null) {
					region.setArtId(art.getId());
					art.addRegion(region);
				}
			}
	    });
		Element artAdData = artRegion.getChild("addata");
		artAdData.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Writes onto the last region started, the one enclosing this addata.
				region.setAdData(body);
			}
		});
	}
	
    /**
     * Se determina las acciones a realizar con el tag pageItems
     * @param portraitPageItemSax
     */
	private void parsePageItemsIntoPage(Element portraitPageItemSax) {
		
		// Art, region and addata listeners go first; order of registration does not change firing
		// order, which follows the document.
		parseArtIntoPage(portraitPageItemSax);
		
		Element embededSax = portraitPageItemSax.getChild("embeded");
		embededSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mEmbeded = MapperFactory.createMapper(Embeded.class).map(attributes);
				mEmbeded.setArticles(getArticlesForIds(mEmbeded.getArticlesId()));
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mEmbeded);
			}
	    });
		
		// Registers the children of pageItems/embeded onto mEmbeded.
		generateSaxElementForEmbededEffect(embededSax);

		
		Element videoSax = portraitPageItemSax.getChild("video");
		videoSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mVideo = MapperFactory.createMapper(Video.class).map(attributes);
				mVideo.setArticles(getArticlesForIds(mVideo.getArticlesId()));
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mVideo);
			}
	    });
		
		// Top-level slideshow: added to the page at end, after its slides.
		Element slideShowSax = portraitPageItemSax.getChild("slideshow");
		slideShowSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlideShow = MapperFactory.createMapper(SlideShow.class).map(attributes);
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mSlideShow);
			}
	    });
		
		Element slideSax = slideShowSax.getChild("slide");
		// Page-level slides attach to the slideshow at start, unlike nested slides, so the caption
		// set later still lands on the same object.
		slideSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mSlide = MapperFactory.createMapper(Slide.class).map(attributes);
				mSlide.setArticles(getArticlesForIds(mSlide.getArticlesId()));
				mSlideShow.addSlide(mSlide);
			}
    	});
		
		Element pageItemSax = portraitPageItemSax.getChild("pagelink");
		pageItemSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mPageLink = MapperFactory.createMapper(PageLink.class).map(attributes);
				mPageLink.setArticles(getArticlesForIds(mPageLink.getArticlesId()));
				// Added to the page at start; no children of a page-level pagelink are handled.
				mPage.addPageItem(mPageLink);
			}
    	});
		
		Element webLinkSax = portraitPageItemSax.getChild("weblink");
		webLinkSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mWebLink = MapperFactory.createMapper(WebLink.class).map(attributes);
				mWebLink.setArticles(getArticlesForIds(mWebLink.getArticlesId()));
				mPage.addPageItem(mWebLink);
			}
    	});
		
		// Path is pageItems/slideshow/slide/caption; the body becomes the caption of the slide
		// still open.
		Element captionSax = slideSax.getChild("caption");
		captionSax.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mSlide.setCaption(body);
			}
		});
		
		Element audioSax = portraitPageItemSax.getChild("audio");
		audioSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mAudio = MapperFactory.createMapper(Audio.class).map(attributes);
				mAudio.setArticles(getArticlesForIds(mAudio.getArticlesId()));
				mPage.addPageItem(mAudio);
			}
    	});
		
		Element htmwidgetSax = portraitPageItemSax.getChild("htmwidget");
		htmwidgetSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mHtmWidget = MapperFactory.createMapper(Htmwidget.class).map(attributes);
				mHtmWidget.setArticles(getArticlesForIds(mHtmWidget.getArticlesId()));
				mPage.addPageItem(mHtmWidget);
			}
    	});
		
		Element stripSax = portraitPageItemSax.getChild("strip");
		// Strip children are registered below and attach to mStrip before it ends.
		stripSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mStrip = MapperFactory.createMapper(Strip.class).map(attributes);
				mStrip.setArticles(getArticlesForIds(mStrip.getArticlesId()));
			}
			
			@Override
			public void end() {
				// The strip takes the enclosing page's size as its container size, read from mPage
				// while that page is still open.
				mStrip.setContainerWidth(mPage.getWidth());
				mStrip.setContainerHeight(mPage.getHeight());
				mPage.addPageItem(mStrip);
			}
	    });
		
		generateSaxElementForStripEffect(stripSax);
		
		// A layer ends after its objects, so each object appears on the page before its layer.
		Element layerSax = portraitPageItemSax.getChild("layer");
		layerSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mLayer = MapperFactory.createMapper(Layer.class).map(attributes);
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mLayer);
			}
	    });
		
		generateSaxElementForLayerEffect(layerSax);
		
		Element buttonSax = portraitPageItemSax.getChild("button");
		// Page-level button; its children are the same as those of a grouped button.
		buttonSax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mButton = MapperFactory.createMapper(Button.class).map(attributes);
				mButton.setArticles(getArticlesForIds(mButton.getArticlesId()));
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mButton);
			}
	    });
		
		generateSaxElementForButtonSax(buttonSax);
		
		Element buttonGrpSax = portraitPageItemSax.getChild("buttongrp");
		// Only the group is created here; the group itself is never added to the page, only its
		// buttons are.
		buttonGrpSax.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mButtonGrp = MapperFactory.createMapper(ButtonGrp.class).map(attributes);
			}
    	});
		
		generateSaxElementForButtonGrpSax(buttonGrpSax);
		
		Element artLinkSax = portraitPageItemSax.getChild("artlink");
		parseArtLink(artLinkSax);
		
		Element view360Sax = portraitPageItemSax.getChild("view360");
		// View360 listeners are registered under pageItems for both orientations.
		parseView360(view360Sax);
	}

	
	/**
	 * Method to parse a View360 Object with all their internal elements.
	 * It's used at portrait and landscape pages
	 * @param view360Sax
	 */
	private void parseView360(Element view360Sax) {
		// Frames arrive between start and end and are appended to the instance created at start.
		view360Sax.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				mView360 = MapperFactory.createMapper(View360.class).map(attributes);
			}
			
			@Override
			public void end() {
				mPage.addPageItem(mView360);
			}
	    });
		
		Element frame = view360Sax.getChild("frame");
		frame.setElementListener(new ElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The mapper result is cast to the nested Frame type before storing.
				mFrame = (View360.Frame) MapperFactory.createMapper(View360.Frame.class).map(attributes);
			}
			
			@Override
			public void end() {
				// Each frame attaches to the open View360 in document order.
				mView360.addFrame(mFrame);
			}
	    });
	}
	
	
	/**
	 * Se inicializa los datos necesarios
	 * @param attributes
	 * @return
	 */
	private Item fillItem(Attributes attributes) {
		// The item gets the current counter values as its starting page indexes; counters then
		// advance by its page count.
		Item item = MapperFactory.createMapper(Item.class).map(attributes);
		item.setHorzIndexPage(mAuxHorzCount);
		item.setVertIndexPage(mAuxVertCount);
		/* Debemos obtener la cantidad de paginas que posee el item en orientacion actual */
		/*
		 * Si el número de paginas en landscape es igual a -1 (por defecto),
		 * entonces utilizamos el getNumPageByCurrentOrientation
		 * como informacion para calcular la cantidad de paginas a mostrar por item
		 */
		int horz = item.getHorzPagNum();
		// A -1 page count falls back to the item's own count for that orientation.
		if (horz == -1) {
			horz = item.getNumPageByCurrentOrientation(DeviceUtils.Orientation.LANDSCAPE);
		}
		
		/* Si la info enviada por el XML es válida relacionada al atributo que
		 * indica la cantidad de pag que maneja un item horizontalmente,
		 * se utiliza ese valor como un incrementador de los indices de paginas */
		horz = (issueItems.getNextpagh() == 0) ? 1 : horz;
		// Counters start at 0 and are not reset by parse, so a second parse on this instance keeps
		// counting from where the first stopped.
		mAuxHorzCount += horz;
		
		/* Debemos obtener la cantidad de paginas que posee el item en orientacion actual */
		/*
		 * Si el número de paginas en portrait es igual a -1 (por defecto),
		 * entonces utilizamos el getNumPageByCurrentOrientation
		 * como informacion para calcular la cantidad de paginas a mostrar por item
		 */
		int vert = item.getVertPagNum();
		if (vert == -1) {
			vert = item.getNumPageByCurrentOrientation(DeviceUtils.Orientation.PORTRAIT);
		}
		
		/* Si la info enviada por el XML es válida relacionada al atributo que
		 * indica la cantidad de pag que maneja un item verticalmente,
		 * se utiliza ese valor como un incrementador de los indices de paginas */
		vert = (issueItems.getNextpagv() == 0) ? 1 : vert;
		mAuxVertCount += vert;
		
		return item;
	}
	
	/**
	 * Running page indexes for both orientations, shared across all items of the parse.
	 */
	private int mAuxHorzCount, mAuxVertCount;	
	private Page fillPage(Attributes attr){
		Page page = MapperFactory.createMapper(Page.class).map(attr);
		String name = page.getName();	
		// A null, empty or whitespace-only name takes the enclosing item's name.
		if (name == null || name.trim().length() == 0) {
			page.setName(currentItem.getName());
		}
		String thmb = page.getThmb();
		if (thmb == null || thmb.trim().length() == 0) {
			// Inside a landscape mLandscape is set, otherwise it was reset at landscape end and
			// the portrait thumbnail is used.
			page.setThmb(mLandscape != null ? mLandscape.getThmb() : mPortrait.getThmb());
		}		
		return page;
	}
	
	/**
	 * Null ids give a null array; otherwise the array matches ids in length and order.
	 */
	private Article[] getArticlesForIds(int[] ids) {
		Article [] articles = null;
		if (ids != null) {
			articles = new Article[ids.length];
			for (int i = 0; i < articles.length; i++) {
				// Get-or-create per id, sharing the map with art and metadata. Example: ids {5, 5,
				// 7} on an empty map yield one Article for 5 in two slots and one for 7, with two
				// new map entries.
				articles[i] = this.articles.get(ids[i]);
				if (articles[i] == null) {
					articles[i] = new Article(ids[i]);
					this.articles.put(ids[i], articles[i]);
				}
			}
		}
		return articles;
	}
	
	/**
	 * Called at each page end, after all items are in the page list.
	 */
	public void finishPageItemsParser(Page page){
		/*
		 * Correccion por inconcistencia en el orden de la lista de pageItems. 
		 * Se recorre la lista de reverso a frente para identificar Slideshows
		 * y ObjectsOverlays que se interpongan.
		 */
		List<PageItem> pageItems = page.getPageItems();
		// Collects regions of immobile overlays seen so far in the backward walk.
		ArrayList<Rect> regionsDisabled = new ArrayList<Rect>();
		// Walking from last to first means only overlays later in the list can disable a
		// slideshow. Example: items [slideshow (0,0,100,100), immobile overlay (50,50,150,150)]
		// give i=1 adding the overlay region, then i=0 finding the overlap and disabling swipe;
		// reversed order leaves swipe unchanged.
		for(int i=pageItems.size()-1; i>=0; --i) {
			PageItem pageItem = pageItems.get(i);
			if(pageItem instanceof SlideShow) {
				SlideShow slideShow = (SlideShow) pageItem;
				// Only the first region of a slideshow is tested; an empty region list makes
				// get(0) throw.
				Rect slideShowRegion = slideShow.getRegionList().get(0);
				Iterator<Rect> iterator = regionsDisabled.iterator();
				while (iterator.hasNext()) {
					Rect r = iterator.next();
					// Rect.intersects needs a non-empty overlap, so rectangles that only share an
					// edge do not count; the first match is enough, hence the break.
					if(Rect.intersects(r, slideShowRegion)) {
						slideShow.setAllowSwipe(false);
						break;
					}
				}
			} else if(pageItem instanceof ObjectOverlay) {
				ObjectOverlay obj = (ObjectOverlay) pageItem;
				// Mobile overlays add no regions and never affect slideshows.
				if(obj.isImmobile())
					regionsDisabled.addAll(obj.getRegionList());//gather disabled regions
			}
		}
	}
}
