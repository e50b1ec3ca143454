package com.galdaro.visor.xml.objects;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.video.VideoViewCampat;

import java.util.Arrays;

/**
 * Represents a Video PageItem.
 */
public class Video extends PageItem implements Parcelable {

    private static final long serialVersionUID = 6715902620859495134L;
    /**
     * String for poster in current Video
     */
    private String poster = null;

    /**
     * Uri for url in current Video
     */
    private Uri url = null;

    /**
     * Boolean for showControls in current Video
     */
    private Boolean showControls = null;

    /**
     * Boolean for startFullScreen in current Video
     */
    private Boolean startFullScreen = null;

    /**
     * Boolean for loop in current Video
     */
    private Boolean loop = null;

    /**
     * Integer for id in current Video
     */
    private Integer id;

    /**
     * Boolean for local video
     */
    private Boolean local = null;

    /**
     * Default constructor
     */
    public Video() {
        super();
        
        // Defaults apply before any parsed value. The setters below skip null, so an attribute
        // missing from the source leaves these values in place.
        setAutoplay(0);
        setShowControls(true);
        setStartFullScreen(false);
        setLoop(false);
        setShowIcon(true);
        setLocal(false);
        setStartafter(0);

    }

    /**
     * Get the Poster Video.
     */
    public String getPoster() {
        return poster;
    }

    /**
     * Set the Poster Video.
     */
    public void setPoster(String poster) {
        // A null poster keeps the previous value instead of clearing it.
        if (poster != null)
            this.poster = poster;
    }

    /**
     * Get the Url Video.
     */
    public Uri getUrl() {
        return url;
    }

    /**
     * Get the Url Video with ".flv" replaced by ".mp4".
     */
    public Uri getUrlMP4() {
        // Every ".flv" anywhere in the string is replaced, not only the extension. An unset url
        // throws NullPointerException.
        return Uri.parse(this.getUrl().toString().replace(".flv", ".mp4"));
    }

    /**
     * Set the Url Video.
     */
    public void setUrl(Uri url) {
        this.url = url;
    }

    /**
     * Set the Url Video.
     */
    public void setUrl(String url) {

        // Uri.parse throws on a null string.
        this.url = Uri.parse(url);
    }

    /**
     * Get the ShowControls Video.
     */
    public Boolean getShowControls() {
        return showControls;
    }

    /**
     * Set the showControls Video.
     */
    public void setShowControls(Boolean showControls) {
        if (showControls != null)
            this.showControls = showControls;
    }

    /**
     * Get the startFullScreen Video.
     */
    public Boolean getStartFullScreen() {
        return startFullScreen;
    }

    /**
     * Set the startFullScreen Video
     * 
     * @param startFullScreen
     */
    public void setStartFullScreen(Boolean startFullScreen) {
        if (startFullScreen != null)
            this.startFullScreen = startFullScreen;
    }

    /**
     * Get the Loop
     */
    public Boolean getLoop() {
        return loop;
    }

    /**
     * Set the Loop
     */
    public void setLoop(Boolean loop) {
        if (loop != null)
            this.loop = loop;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Get the Local
     */
    public Boolean getLocal() {
        return local;
    }

    @Override
    public void setRegion(Integer x, Integer y, Integer width, Integer height) {
        // Sizes under 48 are raised to 48, so 30x20 becomes 48x48. A null width or height throws
        // on unboxing.
        super.setRegion(x, y, (width < MIN_WIDTH ? MIN_WIDTH : width),
                (height < MIN_HEIGHT ? MIN_HEIGHT : height));

    }

    /**
     * Set the Local
     */
    public void setLocal(Boolean local) {
        if (local != null)
            this.local = local;
    }

    @Override
    public String getIconName() {
        return "video_icon.png";
    }

    @Override
    public boolean hasView() {
        return true;
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo,
                                       IndexPath indexPath) {
        return VideoViewCampat.newInstance(context, this, parentInfo);
    }

    @Override
    public String toString() {
        return "Video [poster=" + poster + ", url=" + url + ", autoplay="
                + autoplay + ", showControls=" + showControls
                + ", startFullScreen=" + startFullScreen + ", loop=" + loop
                + ", showIcon=" + showIcon + ", iconpos=" + iconpos + ", id="
                + id + ", startafter=" + startafter + ", local=" + local
                + ", region=" + region + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Must read in exactly the order writeToParcel writes: id, articlesId, articles. Only these
     * fields travel. Everything else comes back as constructor defaults.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        articlesId = in.createIntArray();
        // readArray yields Object[]; copyOf produces the Article[] type the field needs.
        Object[] objectArticles = in.readArray(Article.class.getClassLoader());
        if (objectArticles != null) {
            this.articles = Arrays
                    .copyOf(objectArticles, objectArticles.length,
                            com.galdaro.visor.xml.objects.Article[].class);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes id, so parcelling a Video whose id was never set throws NullPointerException.
        dest.writeInt(id);
        dest.writeIntArray(articlesId);
        dest.writeArray(articles);
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            Video video = new Video();
            video.readFromParcel(in);
            return video;
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };


}
