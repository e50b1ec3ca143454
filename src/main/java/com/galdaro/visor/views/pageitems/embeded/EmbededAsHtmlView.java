/*
 * Shows an embedded image through a WebView instead of a decoded bitmap. The constructor fills in
 * the item's embedded width and height from the file's header when they are zero, then load builds
 * an HTML string with the image path and a sizing attribute, configures the web view and adds it
 * below the other children. The markup is loaded into the web view on each size change and again
 * on restart. The first touch sends one embedded metric. Web view scroll offsets are negated and
 * passed to child HtmWidgetView, VideoView and WebLinkView items so they move with the image.
 */
package com.galdaro.visor.views.pageitems.embeded;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.WebLinkView;
import com.galdaro.visor.views.pageitems.htmwidget.HtmWidgetView;
import com.galdaro.visor.views.pageitems.video.VideoView;
import com.galdaro.visor.xml.objects.Embeded;

/**
 * Para imagenes de width o high superiores a 2048 pixeles que no pueden ser cargadas desde un bitmap se utiliza esta solución.
 *
 */
public class EmbededAsHtmlView extends PageItemView<Embeded> implements EmbeddedObservableWebview.OnScrollChangeListener {

    /**
     * Created once in load and kept at child index 0.
     */
    private EmbeddedObservableWebview mImgBackground;
    /**
     * Holds HTML markup, not an address; it is passed to loadDataWithBaseURL as page data.
     */
    private String uri;
    private static String IMG_SRC = "{img_src}";
    /**
     * Has two placeholders, {img_src} and {value}; load replaces both before the markup is used.
     */
    private static String TEMPLATE = "<!DOCTYPE html><html><body style=\"margin:0px;padding:0px\"><img src=\"" + IMG_SRC + "\" {value}></body></html>";

    public EmbededAsHtmlView(Context context, Embeded embeded, ViewPagerPage.ParentInfo parentInfo) {
        super(context, embeded, parentInfo);

        BitmapFactory.Options option = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; on a decode error outWidth is -1.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(VisorApp.getContext().getFullPathOutputFolder() + mPageItem.getSrc(), option);

        // Zero means unset, so dimensions already given by the model are kept and only missing
        // ones come from the file.
        if (mPageItem.getEmbededh() == 0) {
            mPageItem.setEmbededh(option.outHeight);
        }

        if (mPageItem.getEmbededw() == 0) {
            mPageItem.setEmbededw(option.outWidth);
        }

        load();

    }

    @SuppressLint("NewApi")
    private void load() {
        mImgBackground = new EmbeddedObservableWebview(getContext());
        mImgBackground.setLayoutParams(new PageItemView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        uri = TEMPLATE.replace(IMG_SRC, VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + mPageItem.getSrc());

        // tipo de position
        if (mPageItem.getEmbededh() == mPageItem.getHeight().intValue()) {
            // Height is tested first, so when both sides match the image is sized by height; for
            // example, embededh 800 with an item height of 800 yields height="100%".
            uri = uri.replace("{value}", "height=\"100%\"");
        } else if (mPageItem.getEmbededw() == mPageItem.getWidth().intValue()) {
            // Reached only when the heights differ; a matching width stretches the image to the
            // full view width.
            uri = uri.replace("{value}", "width=\"100%\"");
        } else {
            uri = uri.replace("{value}", "stryle=\"zoom=100%;\"");
        }

        // The image source is a file-system path, so the web view must be allowed to read files.
        mImgBackground.getSettings().setAllowFileAccess(true);

        if (VersionUtils.isGingerbreadMr1OrHigher()) {
            mImgBackground.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            // The page is never cached, so each reload reads the markup again.
            mImgBackground.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        mImgBackground.setVerticalScrollBarEnabled(false);
        mImgBackground.setHorizontalScrollBarEnabled(false);

        mImgBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                PubCtx pubCtx = VisorApp.getContext().getPubCtx();
                // Reports the embedded item once. The listener then removes itself, and returning
                // false leaves the touch to the web view so it can still scroll.
                VisorMASHelper.sendEmbedded(pubCtx, mPageItem);

                // quitarse de encima este listener
                mImgBackground.setOnTouchListener(null);

                return false;
            }
        });

        // Scroll changes come back to onScrollChange, which moves the overlaid children.
        mImgBackground.setOnScrollChangeListener(this);

        mImgBackground.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
        // Index 0 puts the web view beneath any overlaid child items.
        addView(mImgBackground, 0);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mImgBackground != null) {
            // Each size change reloads the markup. The base URL is the assets folder, but the
            // image path inside the markup is absolute.
            mImgBackground.loadDataWithBaseURL("file:///android_asset/", uri, "text/html", "utf-8", null);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            // A down event that touches a screen edge is declined, so this view does not take the
            // gesture sequence.
            return false;
        }

        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTapConfirmed() {
    }

    @Override
    protected void onAutoplay() {
    }

    @Override
    protected void onPageLeave() {
    }

    @Override
    protected void onRestart() {
        // The blank page clears the previous document before the same markup is loaded again.
        mImgBackground.loadUrl("about:blank");
        mImgBackground.loadDataWithBaseURL("file:///android_asset/", uri, "text/html", "utf-8", null);
    }

    @Override
    protected void onNetworkReEstablished() {
    }

    @Override
    protected void onNetworkDisconnected() {
    }

    @Override
    public boolean isAbleToScrollVertically(float moveStartedX, float moveStartedY, float distanceY, int pointerCount) {
        // Vertical scrolling is claimed only when the image is taller than the view and the
        // gesture starts inside the view's bounds in parent coordinates; for example, embededh
        // 3000 in a 1000-pixel view with the start inside top..bottom gives true.
        if (mPageItem.getEmbededh() > getHeight()) {
            return moveStartedX >= getLeft() && moveStartedX < getRight() && moveStartedY >= getTop() && moveStartedY < getBottom();
        }
        return false;
    }

    @Override
    public boolean isAbleToScrollHorizontally(float moveStartedX, float moveStartedY, float distanceX, int pointerCount) {
        // The same rule applies horizontally, with the embedded width compared to the view width.
        if (mPageItem.getEmbededw() > getWidth()) {
            return moveStartedX >= getLeft() && moveStartedX < getRight() && moveStartedY >= getTop() && moveStartedY < getBottom();
        }
        return false;
    }

    private void notifyChildren(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only these three child types follow the scroll; other children are left in place.
            if (child instanceof HtmWidgetView || child instanceof VideoView || child instanceof WebLinkView) {
                PageItemView pageItemView = (PageItemView) child;
                pageItemView.notifyScrollPosition(x, y);
            }
        }
    }

    @Override
    public void onScrollChange(WebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        invalidate();
        // The offsets are negated, so scrolling the page 100 pixels right tells the children x =
        // -100, the image's left edge relative to the view.
        notifyChildren(-scrollX, -scrollY);
    }
}
