/*
 * Shows one slide as a full-size photo with an optional caption and, on devices with more than one
 * core when the slide has a PDF, draws rendered PDF tiles over it. The six-argument constructor
 * builds the photo, which is taken from the image loader's memory cache or loaded in the
 * background behind a spinner, and adds a caption that slides in and out when tapped. Each
 * dispatchDraw asks the shared tile factory for tiles. A render callback counts finished tiles
 * under the view's lock; once all of them are done it marks drawing finished and requests a
 * redraw, and that redraw clears the photo so the tiles replace it. onSizeChanged resets that
 * progress, and only the six-argument constructor builds the child views.
 */
package com.galdaro.visor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galdaro.R;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.pdfrender.Tile;
import com.galdaro.visor.pdfrender.TileFactory;
import com.galdaro.visor.pdfrender.threadpool.RenderTask;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.xml.objects.Slide;

import java.math.BigDecimal;
import java.util.Vector;

public class GalleryView extends RelativeLayout implements Animation.AnimationListener {
    private Slide mSlide;
    private ImageView mPhoto;
    private TextView mCaption;
    private ProgressBar mSpiner;

    private Animation mAnimationIn;
    private Animation mAnimationOut;
    private boolean mIsAnimating;
    private Boolean isHideCaption;

    private Bitmap mBitmap;

    private boolean mIsEmbbed;

    /**
     * Tile drawing is decided once per instance from the core count; on single-core devices only
     * the photo is shown.
     */
    protected boolean drawPdf = SystemUtils.getNumCores() > 1;
    /**
     * paintedTiles counts successful renders since the last size change, and tilesSize holds the
     * tile count of the latest request; both change under synchronized(this).
     */
    protected int paintedTiles = 0;
    protected boolean finishedDrawingTiles = false;
    protected int tilesSize = 0;

    // Datos para bucar los assets si son pdf
    private IndexPath mIndexPath;
    private ViewPagerPage.ParentInfo mParentInfo;
    private int mParentId;
    /**
     * mMinZoom is the parent's zoom at construction, while mCurrentZoom is refreshed on each size
     * change; the tile factory receives both.
     */
    private float mMinZoom;
    private float mCurrentZoom;

    public GalleryView(Context context) {
        super(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mSlide and mIsEmbbed must be set before initGalleryView, because initPhoto and initText read
     * them; parentInfo must be non-null because its zoom is read right away.
     */
    public GalleryView(Context context, Slide slide, boolean isEmbbed, IndexPath indexPath,
                       ViewPagerPage.ParentInfo parentInfo, int parentId) {
        super(context);
        mSlide = slide;
        mIsEmbbed = isEmbbed;
        isHideCaption = false;
        initGalleryView();

        // tileData
        mIndexPath = indexPath;
        mParentInfo = parentInfo;
        mMinZoom = mParentInfo.getCurrentZoom();
        mCurrentZoom = mMinZoom;
        mParentId = parentId;
    }

    private void initGalleryView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        setBackgroundColor(Color.TRANSPARENT);

        initAnimations();
        initPhoto();
        initText();
    }

    private void initAnimations() {
        mAnimationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_out);
        mAnimationOut.setAnimationListener(this);
        mAnimationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_in);
        mAnimationIn.setAnimationListener(this);
    }

    /**
     * The spinner exists only on the asynchronous path, hence the null check; the background goes
     * back to transparent after the black used while loading, and mBitmap is kept so dispatchDraw
     * can reassign it.
     */
    private void bitmapLoaded(Bitmap bmp) {
        // ocultar progressbar
        if (mSpiner != null) {
            mSpiner.setVisibility(View.GONE);
        }

        setBackgroundColor(Color.TRANSPARENT);
        // asignar bitmap
        mBitmap = bmp;
        mPhoto.setImageBitmap(bmp);
    }

    private void initPhoto() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mPhoto = new ImageView(getContext());
        mPhoto.setLayoutParams(params);
        mPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mPhoto);

        String photoUri;
        // Embedded slides use the src value, others the fsze value.
        if (mIsEmbbed) {
            photoUri = mSlide.getSrc().toString();
        } else {
            photoUri = mSlide.getFsze().toString();
        }

        if (!URLUtil.isValidUrl(photoUri)) {
            String path = VisorApp.getContext().getFullPathOutputFolder();
            photoUri = "file://" + path + photoUri;
        }

        if (photoUri != null) {
            ImageLoaderWrapper imgLoader = ImageLoaderWrapper.getInstance();
            Bitmap bmp = imgLoader.getMemoryCache().get(photoUri);

            // A cache hit shows the bitmap at once, with no spinner.
            if (bmp != null) {
                bitmapLoaded(bmp);
            } else {
                // The spinner must exist before loading starts, since onLoadingStarted uses it
                // without a null check.
                initSpiner();
                ImageLoaderWrapper.loadImage(photoUri, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mSpiner.setVisibility(View.VISIBLE);
                        setBackgroundColor(Color.BLACK);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                        // The bitmap is stored under its URI, so the next view for the same photo
                        // takes the cache path.
                        ImageLoaderWrapper.getInstance().getMemoryCache().put(
                                imageUri, bmp);
                        bitmapLoaded(bmp);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means new tiles, so the progress is reset and the photo is shown again until
        // they finish.
        mCurrentZoom = mParentInfo.getCurrentZoom();
        synchronized (this) {
            paintedTiles = 0;
            finishedDrawingTiles = false;
        }
    }

    private void initSpiner() {
        // Created only once; later calls reuse the same spinner.
        if (mSpiner == null) {
            mSpiner = new ProgressBar(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            mSpiner.setLayoutParams(lp);
            addView(mSpiner);
        }
    }

    private void initText() {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);

        mCaption = new TextView(getContext());
        mCaption.setPadding(15, 15, 15, 15);
        mCaption.setLayoutParams(params);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        mCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.caption_text_size));
        mCaption.setTextColor(Color.WHITE);
        mCaption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while an animation runs. Showing the caption sets the text
                // again before sliding it in, because hiding cleared it in onAnimationEnd.
                if (!mIsAnimating) {
                    if (isHideCaption) {
                        isHideCaption = false;
                        v.clearAnimation();
                        ((TextView) v).setText(mSlide.getCaption());
                        v.startAnimation(mAnimationIn);
                    } else {
                        isHideCaption = true;
                        v.clearAnimation();
                        v.startAnimation(mAnimationOut);
                    }
                }
            }
        });
        mCaption.setText(mSlide.getCaption());

        // Only a non-empty caption is added; getCaption must not return null here.
        if (!mSlide.getCaption().equals("")) {
            addView(mCaption);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The text is cleared only after the slide-out ends, so it stays visible while it moves
        // away.
        if (isHideCaption) {
            mCaption.setText("");
        }
        mIsAnimating = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The drawing code, the caption listener and isTransparent all read mSlide, so after this
        // the view must not be drawn or used again.
        mSlide = null;
        mPhoto.setImageBitmap(null);
        mCaption = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mIsAnimating = true;
    }

    public boolean isTransparent() {
        // True only when the last dot-separated part of src is exactly "png": "a/b.png" gives
        // true, "b.PNG" gives false, and a name with no dot is compared whole.
        String[] tokens = mSlide.getSrc().toString().split("\\.");
        return tokens[tokens.length - 1].equals("png");
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // While the caption animates, only the children are drawn. Otherwise the photo stays under
        // the tiles until every tile has rendered, and is then removed so only the tiles show.
        if (!mIsAnimating) {
            if (!finishedDrawingTiles) {
                mPhoto.setImageBitmap(mBitmap);
            } else {
                mPhoto.setImageBitmap(null);
            }
            // The tile id combines the parent and slide ids, for example parentId 3 and slide id
            // "7" give 307; the slide id must parse as an integer.
            if (drawPdf && mSlide.hasPdf()) {
                // Dibujar los tiles
                paintTiles(canvas, getWidth(), getHeight(),
                        (100 * mParentId) + Integer.parseInt(mSlide.getId()));
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Requests the tiles covering the view at both zoom levels and records their count for the
     * callback. Each tile whose buffer is available is drawn at its tile offset and its buffer
     * released; a tile whose buffer is null is skipped this frame. renderingCallback goes with
     * every buffer request.
     */
    protected void paintTiles(Canvas canvas, float width, float height, int id) {
        TileFactory tileFactory = IPVDualPagerActivity.getTileFactory();
        Bitmap btmp;
        Paint tilePaint = new Paint();
        Vector<Tile> mTiles = tileFactory.getTilesWItemCopy(
                this.mSlide, id, width, height, PageItemView.TILE_WIDTH, PageItemView.TILE_HEIGHT, mMinZoom, mCurrentZoom);
        synchronized (this) {
            tilesSize = mTiles.size();
        }
        Matrix mTileMatrix = new Matrix();

        tilePaint.setAntiAlias(true);
        tilePaint.setFilterBitmap(true);
        tilePaint.setDither(true);

        for (Tile tile : mTiles) {
            btmp = tileFactory.getBitmapBuffer(tile, mIndexPath, renderingCallback, isTransparent(), false);
            if (btmp != null) {
                // The one matrix is reset for each tile so translations don't pile up.
                mTileMatrix.reset();
                mTileMatrix.preTranslate(tile.getTileX(), tile.getTileY());
                canvas.drawBitmap(btmp, mTileMatrix, tilePaint);
                tileFactory.releaseBitmapBuffer(tile);
            }
        }
    }

    /**
     * Counts successful renders under a lock on the view. When the count reaches the
     * size of the last tile request, the view is redrawn and marked finished. Failed tiles are not
     * counted.
     */
    private RenderTask.RenderTaskCallback renderingCallback = new RenderTask.RenderTaskCallback() {

        @Override
        public void onSuccess(Tile tile) {
            synchronized (GalleryView.this) {
                paintedTiles++;
                // If 4 tiles were requested, the fourth success triggers the redraw. A tilesSize
                // of 0, before any request or after a finish, stops counting from triggering.
                if (tilesSize > 0 && paintedTiles >= tilesSize) {
                    selfInvalidate();
                }
            }
        }

        @Override
        public void onError(Tile tile) {
        }

        // Runs while holding the view's lock. postInvalidate works from any thread, and zeroing
        // tilesSize blocks a second trigger until paintTiles records a new count.
        private void selfInvalidate() {
            finishedDrawingTiles = true;
            postInvalidate();
            tilesSize = 0;
        }
    };

    /**
     * Rounds half away from zero to the given number of decimals, for example round(2.5f, 0) gives
     * 3.0 and round(-2.5f, 0) gives -3.0.
     */
    private float round(final float d, final int precision) {
        return BigDecimal.valueOf(d).setScale(precision, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
