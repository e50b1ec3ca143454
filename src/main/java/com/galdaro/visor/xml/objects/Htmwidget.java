/*
 * Describes one HTML widget on a page: either a local HTML file (url relative to the app's output
 * folder) or a remote url, and builds its view. getItemView asks the app config whether the widget
 * holds a video, reading the local file's text or using the url itself, and passes the matched
 * javascript and video flag to HtmWidgetCompat. Separate helpers check whether a url is a YouTube
 * link, extract its video id, and fill that id into an HTML template loaded from the global
 * payload or the app assets.
 */
package com.galdaro.visor.xml.objects;

import android.content.Context;

import com.galdaro.mas.android.library.utils.IOUtils;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.ResourceNotFoundException;
import com.galdaro.visor.views.pageitems.htmwidget.HtmWidgetCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POJO class to store data for htmwidget tag parsed from xml.
 */
public class Htmwidget extends PageItem {

    private final static String YOUTUBE_HTML_FILE_NAME = "youtubeVideo";
    private final static String YOUTUBE_HTML_FILE_EXTENSION = "html";
    /**
     * Placeholder in the YouTube template that getYouTubeHtml replaces with the video id.
     */
    private final static String YOUTUBE_KEY = "${youTubeVideoId}";
    /**
     * Scheme and three-letter host prefix are optional; the video id is the last eleven
     * characters, none of them #, & or ?.
     */
    private static final String YOUTUBE_VIDEO_PATTERN = "((http)s?://)?((\\w){3}\\.)?(youtu.be|youtube.com|youtube-nocookie.com)/(v/|u/\\w/|embed/|watch\\?v=|\\&v=)?([^#\\&\\?]{11})";
    /**
     * Group 4 holds everything after the watch, short-link or embed prefix, up to the end of the
     * string.
     */
    private static final String YOUTUBE_VIDEO_ID_PATTERN = "(https?://)?(www\\.)?(youtube.com/watch\\?v=|youtu.be/|youtube.com/embed/)([^#&$]*)";

    private static final long serialVersionUID = 198759405013911752L;
    private static final String LOG_TAG = Htmwidget.class.getSimpleName();

    // Attributes
    private Integer id;
    /**
     * When true, url is a path appended to the output folder and the file's HTML is what gets
     * checked for video.
     */
    private boolean local;
    private String url;
    private boolean transparent;

    // Constructor
    public Htmwidget() {
        super();
        setLocal(false);
        setTransparent(false);
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        // An unset id reads as 0, never null.
        return this.id == null ? 0 : this.id;
    }

    public boolean getLocal() {
        return local;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public boolean hasView() {
        return true;
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {
        // A null result means no video rule matched, so the view gets no javascript and a false
        // video flag.
        AppConfig.VideoRegex videoReg = isVideo();
        return videoReg != null 
                ? HtmWidgetCompat.newInstance(this, parentInfo, videoReg.getJavascript(), videoReg.isVideo())
                : HtmWidgetCompat.newInstance(this, parentInfo, null, false);
    }

    private AppConfig.VideoRegex isVideo() {
        AppConfig.VideoRegex videoRegex = null;
        AppConfig config = VisorApp.getInstance().config;
        // Local widgets are judged by the file's HTML content, remote ones by the url string
        // alone.
        if (this.local) {
            String webPath = VisorApp.getContext().getFullPathOutputFolder() + getUrl();
            File file = new File(webPath);
            if (file.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    String html = IOUtils.streamToString(inputStream);
                    videoRegex = config.videoRegex(html);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A file that vanishes between the exists check and the open is reported the
                    // same way as a missing file.
                    throw new ResourceNotFoundException("HtmlWidget - isVideo() - File couldn't be open.");
                }
            } else {
                // Throws rather than returning null, so a missing local file stops view creation
                // instead of showing an empty widget.
                throw new ResourceNotFoundException("HtmlWidget - isVideo() - File not found.");
            }
        } else {
            videoRegex = config.videoRegex(this.url);
        }
        
        return videoRegex;
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public String toString() {
        return "HtmlWidget [id=" + id + ", local=" + local + ", url=" + url + ", transparent=" + transparent + ", region="
                + region + ", showIcon=" + showIcon + ", autoplay=" + autoplay + ", startafter=" + startafter + ", iconpos="
                + iconpos + "]";
    }
    
    public boolean isYouTubeVideo(String url) {
        Pattern pattern = Pattern.compile(YOUTUBE_VIDEO_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        // matches() needs the whole string to fit, so "youtu.be/abcdefghijk" passes but the same
        // text with a trailing "?t=5" does not.
        return matcher.matches();
    }

    public String extractVideoId(String url) {
        Pattern pattern = Pattern.compile(YOUTUBE_VIDEO_ID_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if(matcher.matches()) {
            return matcher.group(4);
        } else {
            return "";
        }
    }

    public String getYouTubeHtml(Context context, String videoId) {
        BufferedReader reader = null;
        StringBuilder buffer = null;
        InputStream bundleHTML = null;
        try {
            String htmlFileName = YOUTUBE_HTML_FILE_NAME + "." + YOUTUBE_HTML_FILE_EXTENSION;
            // The copy in the global payload takes priority; the app's bundled asset is only a
            // fallback.
            bundleHTML = ResourcesManager.getInstance().getFileInAssetsFromGlobalpayload(htmlFileName);
            if(bundleHTML == null) {
                // If the asset is missing too, open throws an IOException, which is caught below
                // and leads to a null return.
                bundleHTML = context.getAssets().open(htmlFileName);
            }
            if (bundleHTML != null) {
                reader = new BufferedReader(new InputStreamReader(bundleHTML));
                buffer = new StringBuilder();
                String line;
                while (( line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }
                // Every occurrence of the placeholder is replaced, and each line ends with '\n'.
                return buffer.toString().replace(YOUTUBE_KEY, videoId);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the stream it wraps, so the raw stream is closed
                // directly only when no reader was created.
                if (reader != null) {
                    reader.close();
                } else if (bundleHTML != null) {
                    bundleHTML.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Null means the template could not be read.
        return null;
    }
}
