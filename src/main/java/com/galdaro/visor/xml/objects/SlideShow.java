/*
 * Models a slideshow page item: playback settings kept as raw values (autoplay, delays, transition
 * names, swipe direction, fullscreen mode) plus the list of slides in order. getAutoplayfxType,
 * getShowMode and getFullscreenfxType turn the raw strings and numbers into enums. The show mode
 * decides whether an embedded view is built. The linked articles are gathered lazily from the
 * slides and cached. A tap opens a fullscreen activity that receives this object through the
 * Parcelable methods, which write and read the fields in one fixed order.
 */
package com.galdaro.visor.xml.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.IPVSlideShowFullScreen;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.slideshow.IPVSlideShowView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SlideShow extends PageItem implements Parcelable{
	private static final long serialVersionUID = 1866930514759517792L;
	/**
	 * The three ways the numeric fullscreen value can present the show; getShowMode holds the
	 * mapping.
	 */
	public static enum SHOW_MODE {
		ONLY_EMBEDDED,
		ONLY_FULLSCREEN,
		FULLSCREEN_AND_EMBEDDED
	}
	
	public static enum TRANSITION_TYPE {
		FLIP,
		DISSOLVE,
		FADE,
		KENBURNS,
		SWIPE_LEFT,
		SWIPE_RIGHT,
		SWIPE_DOWN,
		SWIPE_UP
	}
	
	public static enum FULLSCREEN_SHOW_ANIMATIONS {
		FLIP, DISSOLVE, SWIPEU,
	}
	
    private Integer delay; //en segundos
    private Integer delayms;//en milisegundos
    /**
     * Selects the show mode through getShowMode. It has no default, so it must be set before
     * getShowMode, hasView or getItemView is called.
     */
    private Integer fullscreen;
    private String fullscreenfx;
    private Integer id;
    private Integer autoplay; //Por defecto es 0
    private Character swipe; //Por defecto es 'l'
    private Boolean loop;
    private Boolean showicon;
    private Boolean fszext; //Por defecto es false
    private String autoplayfx; //Por defecto es swipe
    private List<Slide> slides;
    private boolean allowSwipe = true;
    
    public void setAllowSwipe(boolean allowSwipe) {
		this.allowSwipe = allowSwipe;
	}
    public boolean shouldAllowSwipe() {
		return this.allowSwipe;
	}
    
    /**
     * delay, delayms, fullscreen, id and showicon are not given defaults here and stay null until
     * set, yet writeToParcel needs every one of them non-null.
     */
    public SlideShow(){
        autoplay = 0;
        loop = false;
        autoplayfx="swipe";
        swipe = 'l';
        fszext = false;
        fullscreenfx="";
        iconpos = 0;
        slides = new LinkedList<Slide>();
    }
    
    /**
     * Builds the object entirely from the parcel. slides ends up as an ArrayList, or stays null
     * when the parcel holds no slide array.
     */
    public SlideShow(Parcel in){
    	readFromParcel(in);
    }
    
    public void addSlide(Slide slide){
        slides.add(slide);
    }
    
    @Override
	public Integer getAutoplay() {
        return autoplay;
    }
    public String getAutoplayfx() {
        return autoplayfx;
    }
    
    /**
     * Names match ignoring case, so "Fade" gives FADE, and any unknown name falls back to
     * SWIPE_LEFT. For "swipe", the direction character picks the variant and is case-sensitive:
     * 'u' gives SWIPE_UP, while 'U' or 'x' give SWIPE_LEFT.
     */
    public TRANSITION_TYPE getAutoplayfxType() {
    	TRANSITION_TYPE result = TRANSITION_TYPE.SWIPE_LEFT;
    	
    	if (autoplayfx.equalsIgnoreCase("flip")) {
    		result = TRANSITION_TYPE.FLIP;
    	} else if (autoplayfx.equalsIgnoreCase("dissolve")) {
    		result = TRANSITION_TYPE.DISSOLVE;
    	} else if (autoplayfx.equalsIgnoreCase("fade")) {
    		result = TRANSITION_TYPE.FADE;
    	} else if (autoplayfx.equalsIgnoreCase("kenburns")) {
    		result = TRANSITION_TYPE.KENBURNS;
    	} else if (autoplayfx.equalsIgnoreCase("swipe")) {
    		if (swipe == 'l') {
    			result = TRANSITION_TYPE.SWIPE_LEFT;
    		} else if (swipe == 'r') {
    			result = TRANSITION_TYPE.SWIPE_RIGHT;
    		} else if (swipe == 'u') {
    			result = TRANSITION_TYPE.SWIPE_UP;
    		} else if (swipe == 'd') {
    			result = TRANSITION_TYPE.SWIPE_DOWN;
    		} else {
    			result = TRANSITION_TYPE.SWIPE_LEFT;
    		}
    	}
    	
    	return result;
    }
    
    public Integer getDelay() {
        return delay;
    }
    public Integer getDelayms() {
        return delayms;
    }
    
    public Boolean getFszext() {
        return fszext;
    }
    public SHOW_MODE getShowMode() {
    	SHOW_MODE result;
    	
    	// Switching on the Integer unboxes it, so a null fullscreen throws NullPointerException. 1
    	// and any value outside 0 to 2, such as 5, show the slideshow both embedded and
    	// fullscreen.
    	switch (getFullscreen()) {
    		case 0:
    			result = SHOW_MODE.ONLY_EMBEDDED;
    			break;
    		case 2:
    			result = SHOW_MODE.ONLY_FULLSCREEN;
    			break;
    		case 1:
    		default:
    			result = SHOW_MODE.FULLSCREEN_AND_EMBEDDED;
    			break;
    			
    	}
    
    	return result;
    }
    public Integer getFullscreen() {
        return fullscreen;
    }
    public String getFullscreenfx() {
        return fullscreenfx;
    }
    
    /**
     * Only "flip" and "dissolve" (in any case) are recognised; every other value, including the
     * default "", gives SWIPEU.
     */
    public FULLSCREEN_SHOW_ANIMATIONS getFullscreenfxType() {
    	FULLSCREEN_SHOW_ANIMATIONS result;
    	if (this.fullscreenfx.equalsIgnoreCase("flip")) {
    		result = FULLSCREEN_SHOW_ANIMATIONS.FLIP;
    	} else if (this.fullscreenfx.equalsIgnoreCase("dissolve")) {
    		result = FULLSCREEN_SHOW_ANIMATIONS.DISSOLVE;
    	} else {
    		result = FULLSCREEN_SHOW_ANIMATIONS.SWIPEU;
    	}
    	return result;
    }
    @Override
    public Integer getIconpos() {
        return iconpos;
    }
    @Override
    public Integer getId(){
        return id;
    }
    public Boolean getLoop() {
        return loop;
    }
    @Override
    public Boolean getShowIcon() {
        return showicon;
    }
    @Override
    public String getIconName() {
        return "slideshow_icon.png";
    }
    public List<Slide> getSlides() {
        return slides;
    }
    public Character getSwipe() {
        return swipe;
    }
    /**
     * Null is ignored here, as in the other setters that check for it, so a missing attribute
     * keeps the constructor default; setDelay, setDelayms, setFullscreen, setId and setShowicon
     * store null as given.
     */
    @Override
    public void setAutoplay(Integer autoplay) {
        if (autoplay != null) {
            this.autoplay = autoplay;
        }
    }
    public void setAutoplayfx(String autoplayfx) {
        if (autoplayfx != null) {
            this.autoplayfx = autoplayfx;
        }
    }
    public void setDelay(Integer delay) {
        this.delay = delay;
    }
    public void setDelayms(Integer delayms) {
        this.delayms = delayms;
    }
    public void setFszext(Boolean fszext) {
        if (fszext != null) {
            this.fszext = fszext;
        }
    }
    public void setFullscreen(Integer fullscreen) {
        this.fullscreen = fullscreen;
    }
    public void setFullscreenfx(String fullscreenfx) {
        if (fullscreenfx != null) {
            this.fullscreenfx = fullscreenfx;
        }
    }
    @Override
    public void setIconpos(Integer iconpos) {
        if (iconpos != null) {
            this.iconpos = iconpos;
        }
    }
    @Override
    public void setId(Integer id) {
        this.id = id;
    }
    public void setLoop(Boolean loop) {
        if (loop != null) {
            this.loop = loop;
        }
    }
    public void setShowicon(Boolean showIcon) {
        this.showicon = showIcon;
    }
    
    public void setSwipe(Character swipe) {
        if (swipe != null) {
            this.swipe = swipe;
        }
    }
    
    /**
     * Width and height are raised to at least MIN_WIDTH and MIN_HEIGHT, while x and y pass through
     * unchanged. A null width or height throws when it is unboxed for the comparison.
     */
    @Override
    public void setRegion(Integer x, Integer y, Integer width, Integer height) {
        super.setRegion(x, y,
                width < MIN_WIDTH ? MIN_WIDTH : width,
                height < MIN_HEIGHT ? MIN_HEIGHT : height);
    }
    
    /**
     * Filled once from getArticles when there are slides and nothing is stored yet, so the ids
     * follow that array's order. With no slides it returns the current value, which may be null.
     */
    @Override
	public synchronized int[] getArticlesId() {
        if (slides.size() > 0 && articlesId == null) {
        	//Los articlesId se pueden sacar de los artículos en las slides.
        	Article[] articles = getArticles();
            articlesId = new int[articles.length];
            for(int i=0; i<articles.length; i++) {
                articlesId[i] = articles[i].getArtId();
            }
        }
        return articlesId;
    }
    
    @Override
	public Article[] getArticles() {
    	// Computed on the first call and then cached, so slides added afterwards don't change the
    	// result. Duplicates across slides are removed through Article's equals and hashCode, and
    	// the resulting order is the HashSet's, not the slide order. A slide whose articles are
    	// null contributes nothing.
    	if (articles == null){
    		if(slides.size() == 0){
				articles = emptyArticles;
			}else{
				//Sacamos los artículos de cada Slide y solo cogemos los que no estén repetidos
				HashSet<Article> uniqueArticles = new HashSet<Article>();
				for(Slide slide : slides){
					Article[] slideArticles = slide.getArticles();
					if (slideArticles != null){
						for(Article article : slideArticles){
							uniqueArticles.add(article);
						}
					}
				}
				articles = new Article[uniqueArticles.size()];
				uniqueArticles.toArray(articles);
			}
		}	
    	return articles;
    }
    
    @Override
    public boolean equals(Object object) {
        // Equality rests on the id alone, matching hashCode; two shows whose ids are both null are
        // equal.
        if (!(object instanceof SlideShow)) {
            return false;
        }
        Integer otherId = ((SlideShow)object).id;
        return this.id == null ? otherId == null : this.id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.intValue();
    }
    
    @Override
    public String toString() {
    	
        return "SlideShow [x=" + region.left + ", y=" + region.top + ", w="+region.right+", h="+region.bottom + ", id=" + id + ", autoplay=" + autoplay + ", swipe="
                + swipe + ", startafter=" + startafter + ", delayms=" + delayms + ", delay=" + delay + ", loop="
                + loop + ", fullscreen=" + fullscreen + ", fullscreenfx=" + fullscreenfx + ", showicon=" + showicon
                + ", iconpos=" + iconpos + ", fszext=" + fszext + ", autoplayfx=" + autoplayfx + ", slides=" + slides + "]";
    }

	/**
	 * The slideshow goes into the intent as a Parcelable, so writeToParcel runs here and its
	 * non-null requirements apply. The fullscreen screen starts at slide index 0 and also receives
	 * the current publication and issue contexts.
	 */
	@Override
	public void onSingleTap(final ViewPagerPage pagerPage) {
		Activity act = IPVDualPagerActivity.getInstance();
		
		Intent i = new Intent(act, IPVSlideShowFullScreen.class);
		i.putExtra("START_PHOTO_INDEX", 0);
		i.putExtra("SLIDE_SHOW", (Parcelable) this);
		i.putExtra("PUB_CTX", VisorApp.getContext().getPubCtx());
		i.putExtra("ISSUE_CTX", VisorApp.getContext().getIssueCtx());
		act.startActivity(i);
	}
	
	/**
	 * Matches getItemView, which builds no embedded view only in ONLY_FULLSCREEN mode.
	 */
	@Override
	public boolean hasView() {
		return (this.getShowMode() != SHOW_MODE.ONLY_FULLSCREEN);
	}
	
	@Override
	public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath iPath) {
		PageItemView<?> pageItemView;
		if (this.getShowMode() == SHOW_MODE.ONLY_FULLSCREEN) {
			pageItemView = null;
		} else {
			pageItemView = new IPVSlideShowView(context, this, parentInfo, true, iPath);
		}
		
		return pageItemView;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Mirrors writeToParcel field for field; changing the order on one side alone misreads every
	 * value after that point. Boolean flags travel as text and are parsed back through LangUtils.
	 * articles and articlesId are not parceled; they are rebuilt lazily from the slides, which
	 * carry their own articles.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readInt();
        autoplay = in.readInt();
        // swipe was written as a one-character string, so charAt(0) recovers it.
        swipe = in.readString().charAt(0);
        startafter = in.readInt();
        delay = in.readInt();
        delayms = in.readInt();
        loop = LangUtils.Boolean.valueOf(in.readString());
        fullscreen = in.readInt();
        fullscreenfx = in.readString();
        showicon = LangUtils.Boolean.valueOf(in.readString());
        iconpos = in.readInt();
        fszext = LangUtils.Boolean.valueOf(in.readString());
        autoplayfx = in.readString();
        
        Object[] slidesArray = in.readArray(Slide.class.getClassLoader());
        if (slidesArray != null) { 
        	slides = new ArrayList<Slide>();
        	for (Object o : slidesArray) {
        		slides.add((Slide)o);
        	}
        }
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each Integer and Boolean field is unboxed or turned into text here, so a null id, delay,
		// delayms, fullscreen or showicon throws NullPointerException.
		dest.writeInt(id);
        dest.writeInt(autoplay);
        dest.writeString(swipe.toString());
        dest.writeInt(startafter);
        dest.writeInt(delay);
        dest.writeInt(delayms);
        dest.writeString(loop.toString());
        dest.writeInt(fullscreen);
        dest.writeString(fullscreenfx);
        dest.writeString(showicon.toString());
        dest.writeInt(iconpos);
        dest.writeString(fszext.toString());
        dest.writeString(autoplayfx);
        // Written as a list but read back with readArray; each Slide is written through its own
        // Parcelable methods.
        dest.writeList(slides);
	}
	
	public static final Creator<SlideShow> CREATOR = new Creator<SlideShow>() {
		@Override
		public SlideShow createFromParcel(Parcel source) {
			return new SlideShow(source);
		}
		
		@Override
		public SlideShow[] newArray(int size) {
			return new SlideShow[size];
		}
	};
}
