package com.galdaro.visor.views.pdfview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.pdfrender.Tile;
import com.galdaro.visor.pdfrender.TileFactory;
import com.galdaro.visor.pdfrender.threadpool.RenderTask;
import com.galdaro.visor.security.PDFSecurity;
import com.galdaro.visor.security.PDFSecurityFactory;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.PMTouchHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * Lee un PDF a partir de la referencia a un fichero.
 * Esta vista lee la página PDF y la pinta en el Canvas. Además realiza
 * los tratamientos de zoom necesarios para las llamadas a sus callbacks.
 * 
 */
public abstract class IPVPDFZoomableView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, IPVScrollView.InvalidateCallback, PMTouchHandler {

	

	private static final boolean ENABLE_PERFORMANCE = false;
	public enum PageFitMode{
		FIT_WIDTH,FIT_HEIGHT,FIT_NONE
	}

	/* Offset para que no pinte casi en los bordes laterales */
	private static final float 	ZOOM_WIDTH_MARGIN = 15.0f;
	
	/* Offset superior para que se quede el doble tap bien centrado */
	private static final float 	ZOOM_TOP_MARGIN = 20.0f;

	/**
	 * These are the tile size in pixels passed to the tile factory, and the step needInvalidate
	 * checks against.
	 */
	public static final int 		TILE_WIDTH = 1024;

	public static final int 		TILE_HEIGHT = 1024;

	/** Zoom mínimo, con el que la página se ajusta a la pantalla */
	protected float 					ZOOM_MIN;
	/** Máximo valor para hacer zoom */
	private float 					ZOOM_MAX;
	/** Multiplicador del zoom mínimo para obtener el zoom máximo */
	private static final float 		MULTIPLO_SCALE = 2.5f;

	
	/** Altura de la página PDF */
	protected float 				mOriginalPDFPageHeight;
	/** Ancho de la página PDF */
	protected float 				mOriginalPDFPageWidth;

	private int mScreenWidth,mScreenHeight;
	private int mRealScreenHeight;
	private int mRealScreenWidth;
	protected PageFitMode mPageFitMode;
	/** El path que conecta al PDF que estará siendo gestionado */
	private String 					mPath;
	
	private String 					mBackgroundPath;
	protected GestureDetectorCompat mGestureDetector;
	/** Offset top donde se pinta el PDF */
	@Deprecated
	public static int				mTopOffset = 0;
	/** Offset left donde se pinta el PDF */
	@Deprecated
	public static int				mLeftOffset = 0;

	/* La medida del zoom actual del PDF */
	private float 					mCurrentScale=1;
	
	

	/* La medida del último zoom */
	public float 					mPreviousScale;

	/* Matriz utilizada por tiles */
	private Matrix 					mTileMatrix;
	private Matrix 					mThumbnailMatrix;
	private Bitmap 					mThumbnail;
	/* La página PDF */
	private Page 					mPDFPage;
	
	/**
	 * Las tiles que se usan en la presentación del PDF
	 */
	private Vector<Tile> 			mTiles;
	/**
	 * Todas las tiles usadas con el zoom mínimo
	 */
	private Vector<Tile> 			mZeroZoomTiles;

	/** Identificador de la vista usado al generar los tiles */
	private int 					mId;
	private Paint mThumbPaint;
	private float mInitialThumbScale;
	private Rect mTileVisibleRect= new Rect();
	
	protected boolean mIsLongPress;

	// Activa/desactiva el encuadre del zoom
	private boolean mDoPaintZoomRect=false; 
	
	// Indica si se está haciendo un pinch
	private boolean onScaling;
	
	private boolean onAutomaticScaling;

	private float mAmountTranslateX;

	private float mAmountTranslateY;

	private IndexPath mIndexPath;
	
	private boolean mScaleAllowed=true; 

	// Cantidad de escala
	private float mAmountPinchScale = 1;

	// Informa de donde se partio el ultimo pinch
	protected float mScalePivotX;
	protected float mScalePivotY;

	

	private Handler mHandler = new Handler(); 

	Paint mTilePaint = new Paint();
	
	private RenderTask.RenderTaskCallback renderingCallback = new RenderTask.RenderTaskCallback() {
		
		@Override
		public void onSuccess(Tile tile) {
			postInvalidate();
			// postInvalidate can be called from any thread. Setting pintado lets invalidate()
			// start its retry chain for tiles that arrive later.
			pintado=true;
		}
		
		@Override
		public void onError(Tile tile) {

				
		}
	};

	boolean pintado=false;

	boolean invalidating=false;

	protected boolean mIsPaintOverlays=false;


	long[] times = new long[NUM_ITERATIONS];
	int currentTile=0;
	static final int NUM_ITERATIONS=10;
	int currentIteration=0;
	
	private ScaleGestureDetector mScaleDetector;

	private TileFactory mTileFactory;

	private static final long IGNORING_TIME_ON_SCALING_END = 400;
	/** Marca de tiempo en la que ha terminado un escalado, por onScaleEnd o por el zoom de doble tap */
	private long scalingEnd;
	

	public float getAmountPinchScale() {
		return mAmountPinchScale;
	}

	public void setAmountPinchScale(float mAmountPinchScale) {
		this.mAmountPinchScale = mAmountPinchScale;
	}

	AccelerateDecelerateInterpolator mInterpolator = new AccelerateDecelerateInterpolator();

	public IPVPDFZoomableView(Context context) {
		super(context);
	}
	
	public float getZoomMin() {
		return ZOOM_MIN;
	}
	
	public float getZoomMax() {
		return ZOOM_MAX;
	}


	Rect zoomedRect = new Rect();

	Matrix m = new Matrix();

	private RectF mZoomRect;
	private Paint mZoomRectPaint;
	private RectF mZoomedRect;
	private Paint mZoomedRectPaint;

	Matrix mThumbMatrix= new Matrix();
	protected boolean mFourThirds;

	

	public IPVPDFZoomableView(Context context,TileFactory tileFactory,IndexPath position,boolean isFourThirds) {
		super(context);
		
		mFourThirds=isFourThirds;
		mZoomRect=new RectF();
		mZoomRectPaint=new Paint();
		mZoomRectPaint.setColor(Color.RED);
		mZoomRectPaint.setAlpha(70);
		
		mZoomedRect=new RectF();
		mZoomedRectPaint=new Paint();
		mZoomedRectPaint.setColor(Color.BLUE);
		mZoomedRectPaint.setAlpha(70);
		
		mBackgroundPaint=new Paint();
		mBackgroundPaint.setColor(Color.WHITE);
		
		mScaleDetector = new ScaleGestureDetector(getContext(), this);
		mTileFactory=tileFactory;
		initPDFAttributes();

		mScreenWidth=DeviceUtils.getScreenWidth();
		mScreenHeight=DeviceUtils.getFullScreenHeight();
		mRealScreenHeight=DeviceUtils.getScreenHeight();
		mRealScreenWidth=DeviceUtils.getScreenWidth();
		
		mIndexPath=position;
		
	}

	
	Paint mBackgroundPaint;

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		mBackgroundPaint.setColor(color);
	}
	

	 @Override
	    public void invalidate() {
	        super.invalidate();

	        // When the last paint left a visible tile without its bitmap (pintado set) and no
	        // chain is running yet, a chain of re-invalidations starts. The first runs after 450
	        // ms, then one every 350 ms while pintado stays true, for at most 15 rounds.
	        if (pintado && !invalidating ) {
	            invalidating = true;
	            postDelayed(new Runnable() {
	                int i= 0 ;

	                @Override
	                public void run() {
	                    if (pintado && i++ < 15) {
	                        LogUtils.LOGD("Tile", " [ " + i + " ]\u00a0[  POST  AGAIN  ] ");
	                        postInvalidate();
	                        postDelayed(this, 350);
	                    } else {
	                        LogUtils.LOGD("Tile", "\u00a0[  POST FINISH  ] ");
	                        invalidating = false;
	                    }

	                }
	            }, 450);

	        }
	    }

	 
	/**
	 * Mide la vista según el tamaño del PDF escalado y calcula los offsets
	 * para centrarlo en la pantalla.
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();

		// Page size in pixels is the original size times the zoom. For example, 612 x 792 at zoom
		// 1.5 gives 918 x 1188.
		int PDFwidthSpec = Math.round(mOriginalPDFPageWidth * getZoom());
		int PDFheightSpec = Math.round(mOriginalPDFPageHeight * getZoom());
		
		
		  if (PDFheightSpec < DeviceUtils.getScreenHeight()) {
			  // Centres a page shorter than the screen. For example, screen 1920 and page 1188
			  // give 366. A difference of 1 divides to 0, so the height is grown by one pixel
			  // instead.
			  mTopOffset = (DeviceUtils.getScreenHeight() - PDFheightSpec)/ 2;
			// Si el offset queda a cero se aumenta la altura en un píxel
			 if (mTopOffset == 0) {
				 PDFheightSpec++;
			  }
		  } else {
		    mTopOffset = 0;
		  }

		  if (PDFwidthSpec < DeviceUtils.getScreenWidth()) {
			  mLeftOffset = (DeviceUtils.getScreenWidth() - PDFwidthSpec)/ 2;
			// Si el offset queda a cero se aumenta la anchura en un píxel
			 if (mLeftOffset== 0) {
				 PDFwidthSpec++;
			 }
		 } else {
		    mLeftOffset = 0;
		  }
		  
		  // With the fixed 4:3 ratio on a four-thirds view, the page is anchored top-left with no
		  // centring.
		  if (mFourThirds && AppConfig.getInstance().isFixedRatio43()) {
			  mTopOffset = 0;
			  mLeftOffset = 0;
		  }
	
		// The offsets are part of the measured size, so the page is drawn at (left offset, top
		// offset) inside this view.
		super.onMeasure(MeasureSpec.makeMeasureSpec(mLeftOffset  + PDFwidthSpec, MeasureSpec.EXACTLY), 
	              		MeasureSpec.makeMeasureSpec(mTopOffset + PDFheightSpec, MeasureSpec.EXACTLY));
		if (mThumbnailMatrix!=null){
			mThumbnailMatrix.reset();
			mThumbnailMatrix.setTranslate(mLeftOffset, mTopOffset);
			// The thumbnail keeps its initial fit scaled by zoom/ZOOM_MIN, so it fills the page at
			// any zoom.
			mThumbnailMatrix.preScale(mInitialThumbScale*getZoom()/ZOOM_MIN, mInitialThumbScale*getZoom()/ZOOM_MIN);
		}
	}

	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mScreenWidth=DeviceUtils.getScreenWidth();
		mScreenHeight=DeviceUtils.getFullScreenHeight();
		mRealScreenHeight=DeviceUtils.getScreenHeight();
	}

	/** Pone los valores de mZoomRect en base a un Rect*/
	private void setZoomedRect(Rect toZoom) {
		mZoomRect.left=toZoom.left;
		mZoomRect.right=toZoom.right;
		mZoomRect.top=toZoom.top;
		mZoomRect.bottom=toZoom.bottom;
		
	}
	
	/** Pone los valores de mZoomedRect en base a un Rect*/
	private void setZoomededRect(Rect toZoom) {
		mZoomedRect.left=toZoom.left;
		mZoomedRect.right=toZoom.right;
		mZoomedRect.top=toZoom.top;
		mZoomedRect.bottom=toZoom.bottom;
	}
	
	private void setVisibleRect(Rect rect){
		int right = parentGetScrollX() + DeviceUtils.getScreenWidth();
		int bottom = parentGetScrollY() + DeviceUtils.getScreenHeight();
		int left = parentGetScrollX();
		int top = parentGetScrollY();

	    if (right > getWidth()) right = getWidth();
	    if (bottom > getHeight()) bottom = getHeight();

	    rect.set(left, top, right, bottom);
	    

	}
	



	/**
	 * Pinta un PDF y aplica un zoom para ello.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) { 
		canvas.save();
		float paddingScaledTop=(float) mTopOffset;
		float paddingScaledLeft=(float) mLeftOffset;
		if (onScaling) {
			// moveX is how far scaling about the pivot shifts the content. For example, pivot 500
			// at factor 1.2 shifts it by 100.
			float moveX = mScalePivotX*(getAmountPinchScale()-1);
			float moveY = mScalePivotY*(getAmountPinchScale()-1);
			int devWidth=DeviceUtils.getScreenWidth();
			int devHeight=DeviceUtils.getScreenHeight();
			
			if (!mFourThirds || !AppConfig.getInstance().isFixedRatio43()) {
				paddingScaledTop= Math.max(devHeight-(getHeight()+mTopOffset)*getAmountPinchScale(),0)/2;
				paddingScaledLeft= Math.max(devWidth-(getWidth()+mLeftOffset)*getAmountPinchScale(),0)/2;
				// The two translations clamp the scrolled, scaled page so no gap opens at either
				// screen edge. When the page is smaller than the screen, the padding keeps it
				// centred.
				canvas.translate(Math.max(parentGetScrollX()+moveX+devWidth-(getWidth()+mLeftOffset)*getAmountPinchScale(),paddingScaledLeft), 
								Math.max(parentGetScrollY()+moveY+devHeight-(getHeight()+mTopOffset)*getAmountPinchScale(),paddingScaledTop));
				canvas.translate(Math.min(parentGetScrollX()+moveX, -paddingScaledLeft),
								Math.min(parentGetScrollY()+moveY,-paddingScaledTop));
			}
			canvas.scale(getAmountPinchScale(), getAmountPinchScale(),mScalePivotX, mScalePivotY);
		// Animación de zoom automático
		} else if (onAutomaticScaling) {
			// Used by zoomToRect: the translation comes from its animation and scaling is about
			// the origin.
			canvas.translate(-mAmountTranslateX, -mAmountTranslateY);
			canvas.scale(getAmountPinchScale(), getAmountPinchScale());
		}


		setVisibleRect(mTileVisibleRect);
		// Pintamos primero la miniatura y los tiles del zoom mínimo
		if ( mThumbnail!=null && mThumbnailMatrix!=null ) {
			canvas.drawBitmap(mThumbnail, mThumbnailMatrix, mThumbPaint);
			
			if (getZoom()>ZOOM_MIN) {
				paintThumbnail(canvas);
			}
			
		} 

		paintTiles(canvas);
		dispatchDrawWithZooming(canvas);
		
		  
		super.dispatchDraw(canvas);
		canvas.translate(0, 0);

		

		// Mostrar el rectangulo de zoom
		if (mDoPaintZoomRect) {
			
			if (mZoomRect!=null) {
				float zoom = getZoom()/ZOOM_MIN;
				canvas.drawRect(mZoomRect.left*zoom,mZoomRect.top*zoom,mZoomRect.right*zoom,mZoomRect.bottom*zoom,mZoomRectPaint);
			}
			
			if (mZoomedRect!=null) {
				float zoom = getZoom()/ZOOM_MIN;
				canvas.drawRect(mZoomedRect.left*zoom,mZoomedRect.top*zoom,mZoomedRect.right*zoom,mZoomedRect.bottom*zoom,mZoomedRectPaint);
			}
		}


		// Rellena los márgenes superior e izquierdo con el color de fondo
		canvas.drawRect(0, -paddingScaledTop/getAmountPinchScale(), getWidth(), mTopOffset, mBackgroundPaint);
		canvas.drawRect(-paddingScaledLeft/getAmountPinchScale(), 0, mLeftOffset, getHeight(), mBackgroundPaint);
		
		canvas.restore();

	}




	/**
	 * Decide si el control multitouch se encarga del gesto "onTouch", para que las
	 * tiles no se muevan.
	 * 
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The scale detector is fed here so a pinch is seen even when a child handles the touches.
		// Returning true while scaling takes the gesture from the children.
		if (isZoomingAllowed()) {
			mScaleDetector.onTouchEvent(event);
		}
		return onAutomaticScaling || onScaling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches within 400 ms of a scale ending are consumed, so lifting the fingers isn't read
		// as a tap or scroll.
		if ( (System.currentTimeMillis()-scalingEnd) <IGNORING_TIME_ON_SCALING_END ) {
			/* Se ignoran los eventos justo después de terminar un cambio de escala */
			return true;
		} else {
			if (isZoomingAllowed() && (mScaleDetector.onTouchEvent(event)  || super.onTouchEvent(event))) {
				return true;
			}
		}
		return false;
		
	}
	


	/**
	 * Este control tiene que determinar cuál es el hijo que gestiona los gestos multitouch
	 */
	@Override
	public boolean isAbleToScrollVertically(float startX, float startY, float movementY, int pointerCount) {
		// Only multi-finger gestures are claimed; single-finger scrolling is left to the parent.
		return pointerCount>1; 

	}

	@Override
	public boolean isAbleToScrollHorizontally(float startX, float startY, float movementX, int pointerCount) {
		return pointerCount>1; 
	}
	
	protected void zoomTo(float zoom, float focusX, float focusY) {
		if(isZoomingAllowed()) {
			mScalePivotX = focusX;
			mScalePivotY = focusY;

			// The factor is set so computeNewScale multiplies the zoom up to the target. For
			// example, current 1.5 and target 3 give 2.
			setAmountPinchScale(zoom / getZoom());

			ViewCompat.postInvalidateOnAnimation(this);

			// Invalida la vista y obliga a recalcular los tiles
			computeNewScale();


			setAmountPinchScale(1f);
			updateLayoutWithNewScale();
		}
	}

	protected void zoomToSmoothly(final float zoom,final float focusX,final float focusY,final float duration) {
		
		if(isZoomingAllowed()) {
			onScaling=true;
			mScalePivotX = focusX;
			mScalePivotY = focusY;
			
			final long startTime = System.currentTimeMillis();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					float progress = Math.min(duration, now - startTime);

					float factor = progress / duration;
					// getZoom doesn't change during the animation because setZoom only runs at
					// completion. Progress is clamped to duration, so the last frame lands exactly
					// on zoom/getZoom.
					float initialZoom=getZoom();
					float finalZoom=zoom;
					float factorZoom= finalZoom/initialZoom-1;
					float scaleDiff = factorZoom * factor;

					setAmountPinchScale(1.f + scaleDiff);

					if (progress < duration) {

						ViewCompat.postInvalidateOnAnimation(IPVPDFZoomableView.this);
						mHandler.post(this);
					} else {
						dobleTapZoomAnimationCompleted();
						onScaling=false;
					}
				}
			});
		}
	}
	
	private float getRectToZoom (Rect originalRect, Rect zoomedRect){
		zoomedRect.set(originalRect);

		// Se añaden los márgenes laterales y superior
		zoomedRect.left-= ZOOM_WIDTH_MARGIN;
		zoomedRect.right+= ZOOM_WIDTH_MARGIN;
		zoomedRect.top-= ZOOM_TOP_MARGIN;
		
		
		int screenWidth= DeviceUtils.getScreenWidth();
		float maxRealWidth=ZOOM_MIN*screenWidth;
		float screenHeight= DeviceUtils.getScreenHeight();
		// factor is the absolute target zoom at which the rect's width fills ZOOM_MIN*screenWidth.
		// For example, ZOOM_MIN 1.5 and screen 1080 give 1620; a rect 540 wide gives 3.
		float factor = maxRealWidth/zoomedRect.width();
		if (factor>ZOOM_MAX) {
			// Se amplía el rectángulo para no superar el zoom máximo
			factor= maxRealWidth/(ZOOM_MAX);
			float margin= (factor-zoomedRect.width())/2;
			zoomedRect.left-= margin;
			zoomedRect.right+= margin;
			factor= maxRealWidth/zoomedRect.width();
		}
		
		
		// The rect before and after adjustment is recorded only for the debug overlay drawn when
		// mDoPaintZoomRect is set.
		setZoomedRect(zoomedRect);
		
		// The rect is shifted so it starts no further left than the page and, on the right, stays
		// within the screen width.
		if (zoomedRect.left < mLeftOffset) {
			int offset= mLeftOffset- zoomedRect.left;
			zoomedRect.left+= offset;
			zoomedRect.right+= offset;
		} else if (zoomedRect.right> screenWidth) {
			// Zoom en el borde derecho de la página
			int offset= zoomedRect.right- screenWidth;
			zoomedRect.left-=offset;
			zoomedRect.left+=mLeftOffset;
			zoomedRect.right-=offset;
			zoomedRect.right+=mLeftOffset;
			
		}
		
		
		if (zoomedRect.top < mTopOffset) {
			int offset= mTopOffset- zoomedRect.top ;
			
			zoomedRect.top+= offset;
			zoomedRect.bottom+= offset;
		} else 
		// Si el rectángulo escalado se sale por abajo de la página se sube
		if ( (zoomedRect.top * factor) + (ZOOM_MIN* screenHeight) > (mOriginalPDFPageHeight * ZOOM_MIN * factor)   ) {
			int offset= (int) ((zoomedRect.top * factor) + (ZOOM_MIN* screenHeight) - (mOriginalPDFPageHeight * ZOOM_MIN * factor)) ;
			zoomedRect.top-=offset/factor;
			zoomedRect.top+=mTopOffset;
		}
				
		setZoomededRect(zoomedRect);
		
		return factor;
	}
	
	
	protected void zoomToPoint(Point pos,float duration) {
		
		Rect zoomedRect = new Rect();
		/** La coordenada proporcionada por el dedo es una coordenada de pantalla;
		 *  se deja un margen a la izquierda y por arriba
		*/
		zoomedRect.left = (int) (pos.x-ZOOM_WIDTH_MARGIN >=0 ? pos.x-ZOOM_WIDTH_MARGIN :  0 );
		zoomedRect.top = (int) (pos.y-ZOOM_TOP_MARGIN);
		
		zoomedRect.top = (int) (zoomedRect.top - DeviceUtils.getScreenHeight()/ZOOM_MAX/2);
		zoomedRect.top= zoomedRect.top >=0 ? zoomedRect.top : 0;
		zoomedRect.right = zoomedRect.left + 10;
		zoomedRect.bottom = zoomedRect.top + 10 ;
		
		zoomToRect(zoomedRect, duration);
		
	}
	
	/**
	 *  Traslada y Aplica un Factor de Escala al PDF dado un Rect con la zona a centrar
	 */
	protected void zoomToRect(Rect toZoom,float duration) {
		setZoomedRect(toZoom);
		
		Rect finalRect = new Rect();
		final float factor = getRectToZoom(toZoom, finalRect);
		
		//Se mantiene el control del scaling automático
		onAutomaticScaling = true;
		//Se desactiva el escalado por pinch
		onScaling=false;

		// Stops the parent from taking the gesture mid-animation. It is released 100 ms after the
		// animation ends.
		getParent().requestDisallowInterceptTouchEvent(true); 
	

		// The automatic path scales the canvas from the origin, so the pinch-pivot correction must
		// be zero.
		mScalePivotX=0f;
		mScalePivotY=0f;
		
		final float totalDistX = finalRect.left-parentGetScrollX();
		final float totalDistY = finalRect.top-parentGetScrollY();


		final long startTime = System.currentTimeMillis();
		final float scaleDiff = factor/getZoom() - 1;
		
				
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				float progress = Math.min(duration, System.currentTimeMillis() - startTime);

				final float interpolated = mInterpolator.getInterpolation(progress / duration);
				setAmountPinchScale(1.f + scaleDiff * interpolated);

				float lerpTransX = 0f +  totalDistX - totalDistX * interpolated;
				float lerpTransY = 0f + totalDistY - totalDistY * interpolated;

				// Convert from global to local (scaled) coordinates
				mAmountTranslateX = finalRect.left * getAmountPinchScale() - lerpTransX - parentGetScrollX();
				mAmountTranslateY = finalRect.top * getAmountPinchScale() - lerpTransY - parentGetScrollY();
				

				if (progress < duration) {
					invalidate();
					mHandler.post(this);
				} else {
					onAutomaticScaling=false;

					// The parent must be scrolled before dobleTapZoomAnimationCompleted, because
					// computeNewScale derives the new scroll from the parent's current scroll.
					parentScrollTo((int) (mAmountTranslateX + parentGetScrollX()), (int) (mAmountTranslateY
							+ parentGetScrollY()));
					dobleTapZoomAnimationCompleted();

					
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							getParent().requestDisallowInterceptTouchEvent(false);
						}
					}, 100);
					
				}
			}
		});

	}

	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		// The factor accumulates over the whole gesture. It is clamped so zoom*factor stays within
		// [ZOOM_MIN, ZOOM_MAX].
		setAmountPinchScale(getAmountPinchScale() * detector.getScaleFactor());
		mScalePivotX =detector.getFocusX();
		mScalePivotY =detector.getFocusY();

		constraintAmountPinchScale();

		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		getParent().requestDisallowInterceptTouchEvent(true);
		onScaling=true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
		getParent().requestDisallowInterceptTouchEvent(false);
		scalingEnd = System.currentTimeMillis();
		
		computeNewScale();

		setAmountPinchScale(1f);
		


		updateLayoutWithNewScale();
	}

	public float getZoom() {
		return mCurrentScale;
	}

	private void setZoom(float zoom) {
		mCurrentScale = zoom;
	}
	
	public float getLastZoom (){
		return mPreviousScale;
	}

	public float getOriginalPDFPageWidth() {
		return mOriginalPDFPageWidth;
	}

	public float getOriginalPDFPageHeight() {
		return mOriginalPDFPageHeight;
	}

	public int getTopOffset() {
		return mTopOffset;
	}

	public int getLeftOffset() {
		return mLeftOffset;
	}

	@Override
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * Metodo para resetear con facilidad el scale. El zoom siempre sera el mínimo posible.
	 */
	public void resetScale() {
		zoomTo(ZOOM_MIN, mOriginalPDFPageWidth * ZOOM_MIN / 2, mOriginalPDFPageHeight * ZOOM_MIN/ 2);
		parentScrollTo(0,0);
	}

	/**
	 * Establece el tipo de page fit requerido
	 * @param pageFitMode
	 */
	public void setPageFitMode (PageFitMode pageFitMode) {
		mPageFitMode = pageFitMode;
		// The mode is stored before the check. loadPDFPage must have run first, otherwise this
		// throws.
		if (mPDFPage == null) {
			throw new IllegalStateException("No se puede setear el tipo de Page Fit antes de llamar al método loadPDFPAge");
		}
		switch (mPageFitMode) {
		case FIT_HEIGHT:
			// Height fit falls back to width fit when the height-fitted page would be wider than
			// the screen.
			float factor = DeviceUtils.getScreenHeight()/mOriginalPDFPageHeight;
			int adjustedPageWidth = (int) (mOriginalPDFPageWidth*factor);
			if (adjustedPageWidth>DeviceUtils.getScreenWidth()) {
				// No cabe y por lo tanto se llena el ancho
				computePDFScaleFitWitdh();
			} else {
				computePDFScaleFitHeight();
			}
			break;
		case FIT_WIDTH:
			computePDFScaleFitWitdh();
			break;
		case FIT_NONE:
			computePDFScaleFitNone();
			break;
			default:
				break;
		}

	}

	/**
	 * Calcula cuál es el escalado correspondiente al ipad que se está emulando.
	 * @return el ancho de la página dividido por el ancho emulado
	 */
	public float getIpadScale(int xmlScaleWidth) {
		// Zero means no width was configured, so 1024 is used in landscape and 768 otherwise.
		if (xmlScaleWidth==0) {
			if (DeviceUtils.getDeviceOrientation() == DeviceUtils.Orientation.LANDSCAPE ) {
				xmlScaleWidth=1024;
			} else {
				xmlScaleWidth=768;
			}
		}
		return getOriginalPDFPageWidth() / xmlScaleWidth;
	}
	


	protected void parentScrollTo(int x,int y) {
		((ViewGroup) getParent()).scrollTo(x, y);
	}


	
	public int parentGetScrollX(){
		return ((ViewGroup)getParent()).getScrollX();
	}

	public int parentGetScrollY(){
		return ((ViewGroup)getParent()).getScrollY();
	}

	protected void updateLayoutWithNewScale() {
		requestLayout();
	}
	
	private void initPDFAttributes() {

		mTileMatrix = new Matrix();
		mTilePaint.setAntiAlias(true);
		mTilePaint.setFilterBitmap(true);
		mTilePaint.setDither(true);
	}

	private void computeNewScale() {  
		try {
			
			// The page is reloaded from the document on each rescale. It is scaled by the current
			// zoom and then by the pinch factor, together with its crop and media boxes.
			mPDFPage = getPDFDoc().getPage(1);
			mPDFPage.scale(getZoom());
			
		} catch (PDFNetException | IOException e) {
			LogUtils.wtf("PDFViewGroup", e);
		}
		

		// Pending non-priority renders for this position are dropped because their tiles belong to
		// the old scale.
		mTileFactory.destroyNonPriorTasksForPosition(mIndexPath);

		onScaling=false;

		// Clearing the list makes paintTiles rebuild the tiles at the new zoom.
		mTiles=null;
		// The previous zoom is saved before the pinch factor is folded into the zoom. The factor
		// must still hold the pending scale here, so callers reset it to 1 only afterwards.
		mPreviousScale=getZoom();
		setZoom(getZoom() * getAmountPinchScale());
		
		/** Escala la página y sus cajas de recorte y de medios */  
		com.pdftron.pdf.Rect rCrop;
		com.pdftron.pdf.Rect rMedia ;
		try {
			rCrop = mPDFPage.getCropBox();
			rMedia = mPDFPage.getMediaBox();
			mPDFPage.scale(getAmountPinchScale());
			rCrop.setX1(rCrop.getX1() * getAmountPinchScale());
			rCrop.setX2(rCrop.getX2() * getAmountPinchScale());
			rCrop.setY1(rCrop.getY1() * getAmountPinchScale());
			rCrop.setY2(rCrop.getY2() * getAmountPinchScale());
			mPDFPage.setCropBox(rCrop);
			
			rMedia.setX1(rMedia.getX1() * getAmountPinchScale());
			rMedia.setX2(rMedia.getX2() * getAmountPinchScale());
			rMedia.setY1(rMedia.getY1() * getAmountPinchScale());
			rMedia.setY2(rMedia.getY2() * getAmountPinchScale());
			mPDFPage.setMediaBox(rMedia);
			
			
			
		} catch (PDFNetException e) {
			LogUtils.wtf("PDFViewGroup", e);
		}
		

		int deviceHeight = DeviceUtils.getScreenHeight();
		// Offsets are only recomputed when the page is smaller than the screen. Otherwise they
		// keep their values until onMeasure, run by the layout request that follows, sets them to
		// 0.
		if ((mOriginalPDFPageHeight * getZoom()) < deviceHeight) {
			int pdfHeight = Math.round(mOriginalPDFPageHeight * getZoom());
			mTopOffset = (deviceHeight - pdfHeight) / 2;
		}
		
		int deviceWidth = DeviceUtils.getScreenWidth();
		if ((mOriginalPDFPageWidth * getZoom()) < deviceWidth) {
			int pdfWidth = Math.round(mOriginalPDFPageWidth * getZoom());
			mLeftOffset = (deviceWidth - pdfWidth) / 2;
		}

		if (mFourThirds && AppConfig.getInstance().isFixedRatio43()) {
			mTopOffset = 0;
			mLeftOffset = 0;
		}
		
		// Actualiza la matriz de la miniatura con los nuevos offsets y escala
		if (mThumbnailMatrix!=null) {
			mThumbnailMatrix.setTranslate(mLeftOffset, mTopOffset);
		}
		
		if (mThumbnail!=null) {
			// mThumbnail and mThumbnailMatrix are always assigned together in loadBackground, so
			// the matrix is non-null here.
			mThumbnailMatrix.preScale(getAmountPinchScale(),getAmountPinchScale());
		}


		// Mantiene el punto de pivote del pinch en la misma posición tras el escalado
		int finalMDiffX = parentGetScrollX()+(int) (mScalePivotX * (getAmountPinchScale()) - mScalePivotX  - getAmountPinchScale() * mLeftOffset);
        int finalMDiffY = parentGetScrollY()+(int) (mScalePivotY *( getAmountPinchScale()) - mScalePivotY  - getAmountPinchScale() * mTopOffset);
        
        finalMDiffX = IPVScrollView.clamp(finalMDiffX, ((ViewGroup)getParent()).getWidth(),
                        (int) (getWidth() * getAmountPinchScale()));
        finalMDiffY = IPVScrollView.clamp(finalMDiffY, ((ViewGroup)getParent()).getHeight(),
                        (int) (getHeight() * getAmountPinchScale()));


        parentScrollTo(finalMDiffX, finalMDiffY);

	}

	private PDFDoc getPDFDoc() throws PDFNetException, IOException {
		IPVDualPagerActivity activity = IPVDualPagerActivity.getInstance();
		PDFSecurity pdfSecurity = PDFSecurityFactory.createInstance(activity.getPDSecurityType());
		return pdfSecurity.unlock(mPath);
	}

	private void constraintAmountPinchScale() {
		// Math.min and Math.max return one of their arguments exactly, so the equality tests are
		// reliable. For example, zoom 2, factor 2.5 and ZOOM_MAX 3.75 give a new factor of 1.875.
		float scale = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, getZoom() * getAmountPinchScale()));
		if (scale == ZOOM_MAX || scale == ZOOM_MIN) {
			setAmountPinchScale(scale / getZoom());
		}
	}

	private void computePDFScaleFitWitdh() {
		// The page width maps to the screen width. For example, 1080/612 ≈ 1.76, which gives
		// ZOOM_MAX ≈ 4.41.
		ZOOM_MIN = (float) DeviceUtils.getScreenWidth() / mOriginalPDFPageWidth;
		ZOOM_MAX = ZOOM_MIN*MULTIPLO_SCALE;
		// Se coloca el zoom al mínimo
		mPreviousScale=getZoom();
		setZoom(ZOOM_MIN);
		try {
			mPDFPage.scale(ZOOM_MIN);
		} catch (PDFNetException e) {
			LogUtils.wtf("PDFViewGroup", e);
		}
	}
	
	private void computePDFScaleFitHeight() {
		// Screen
		int width = DeviceUtils.getScreenWidth();
		int height = DeviceUtils.getScreenHeight();

		ZOOM_MIN = DeviceUtils.getScreenHeight() / mOriginalPDFPageHeight;
		
		// On screens past 4:3, the minimum zoom fits a 4:3 area instead of the full height.
		// height*4/3 is integer arithmetic and truncates before dividing. For example, 1080 gives
		// 1440/612 ≈ 2.35.
		if ( ((float) width / height) >= (4f/3f)) {
			// Landscape
			ZOOM_MIN = (height * 4/3) / mOriginalPDFPageWidth;
		} else if ( ((float) height / width) >= (4f/3f)) {
			// Portrait
			ZOOM_MIN = (width * 4/3) / mOriginalPDFPageHeight;
		}
		
		
		ZOOM_MAX = ZOOM_MIN*MULTIPLO_SCALE;
		setZoom(ZOOM_MIN);
		mPreviousScale=getZoom();
		try {
			mPDFPage.scale(ZOOM_MIN);
		} catch (PDFNetException e) {
			LogUtils.wtf("PDFViewGroup", e);
		}
	}
	
	private void computePDFScaleFitNone () {
		computePDFScaleFitWitdh();
	}

	protected void loadPDFPage(String path) {
		mPath = path;

		try {
			mPDFPage = getPDFDoc().getPage(1);

			// Page sizes are rounded up to whole units. If the load fails, the error is only
			// logged and the sizes keep their earlier values.
			mOriginalPDFPageWidth = (int) Math.ceil(mPDFPage.getPageWidth());
			mOriginalPDFPageHeight = (int) Math.ceil(mPDFPage.getPageHeight());
		} catch (PDFNetException | IOException e) {
			LogUtils.wtf("PDFViewGroup", e);
		}
	}


	private void paintTiles(Canvas canvas) {
		/** Se generan los tiles la primera vez o tras un cambio de escala */
		if( mTiles == null ){
			mTiles = mTileFactory.getTiles(mPDFPage,mId,getWidth(),getHeight(),TILE_WIDTH,TILE_HEIGHT,ZOOM_MIN,mCurrentScale);
			// Only tiles built at ZOOM_MIN are kept in mZeroZoomTiles; paintThumbnail draws those
			// scaled up.
			if (getZoom()==ZOOM_MIN) {
				mZeroZoomTiles = mTiles;
			} 
		}

		// pintado is cleared on every pass and set again when a visible tile's bitmap isn't ready
		// yet. That drives the re-invalidation chain in invalidate().
		pintado = false;
		for (Tile tile: mTiles) {
			if (intersects(mTileVisibleRect, tile.mRect)) {
				Bitmap btmp = mTileFactory.getBitmapBuffer(tile, mIndexPath, renderingCallback,false,true);
				if (btmp != null) {
					/*		
					 * Cada bitmap se traslada a la posición del tile más los offsets
					 * */
					mTileMatrix.reset();
					mTileMatrix.preTranslate(tile.getTileX() + mLeftOffset,tile.getTileY() + mTopOffset);
					canvas.drawBitmap(btmp, mTileMatrix, mTilePaint);
				    mTileFactory.releaseBitmapBuffer(tile);
				} else {
					pintado = true;
				}
			} else {
				// Priority tiles outside the view are still requested so they render ahead of
				// time. Any bitmap returned is released at once.
				if (tile.isPrior()) {
					Bitmap btmp = mTileFactory.getBitmapBuffer(tile, mIndexPath, renderingCallback,false,true);
					if (btmp != null) {
						mTileFactory.releaseBitmapBuffer(tile);
					}
				}

			}
		}
	}

	/**
	 * Edges are inclusive, unlike Rect.intersects, so tiles that only touch the visible rect still
	 * count.
	 */
	public static boolean intersects(Rect src1, Rect src2) {
		return src1.left <= src2.right && src2.left <= src1.right
				&& src1.top <= src2.bottom && src2.top <= src1.bottom;
	}

		
	/**
	 * The zoomedRect field is reused to avoid allocating while drawing. The rect is scaled from
	 * min-zoom to current coordinates.
	 */
	private boolean intersects(Rect ref, Rect toZoom, float multiplo) {
		int left = (int) (toZoom.left*multiplo);
		int top = (int) (toZoom.top*multiplo);
		int right = (int) (toZoom.right*multiplo);
		int bottom = (int) (toZoom.bottom*multiplo);
		
		zoomedRect.set(left, top, right, bottom);
		return Rect.intersects(ref, zoomedRect);
	}

	/**
	 * Pinta los tiles del zoom mínimo escalados al zoom actual.
	 *
	 * @param canvas
	 */
	private void paintThumbnail(Canvas canvas) {

		float multiplo = getZoom()/ZOOM_MIN;

		mThumbMatrix.setScale(multiplo,multiplo);
		
		canvas.scale(multiplo, multiplo);


		for (Tile tile: mZeroZoomTiles) {
			if (intersects(mTileVisibleRect, tile.mRect, multiplo)) {
				Bitmap btmp = mTileFactory.getBitmapBuffer(tile,mIndexPath,renderingCallback,false,true);
				if (btmp != null) {
					m.reset();
					m.preTranslate(tile.getTileX(), tile.getTileY() );
					// The offsets are divided by multiplo because the canvas is already scaled by
					// it. For example, offset 100 at 2x gives 50.
					m.postTranslate( mLeftOffset / multiplo, mTopOffset / multiplo );
					canvas.drawBitmap(btmp, m, mTilePaint);
					mTileFactory.releaseBitmapBuffer(tile);
				}
			} 
		}

		// Restablece la escala
		canvas.scale(1/multiplo, 1/multiplo);

	}
	
	
	protected void loadBackground (String thumbPath) {
		mBackgroundPath = thumbPath;
		// The memory cache is tried first; the file is decoded only on a miss. mPageFitMode must
		// be set before this call, since a switch on a null enum throws NullPointerException.
		mThumbnail = ImageLoaderWrapper.getInstance().getMemoryCache().get(thumbPath);
        if (mThumbnail==null){
        	mThumbnail = BitmapFactory.decodeFile(mBackgroundPath); 
        }
		

		if (mThumbnail!=null) {
			mThumbPaint = new Paint();
			mThumbPaint.setFilterBitmap(true);  
			// The matrix is created only when a thumbnail exists, so its null check also guards
			// drawing the thumbnail.
			mThumbnailMatrix = new Matrix();

			int width=DeviceUtils.getScreenWidth();
			int height=DeviceUtils.getScreenHeight();
			switch (mPageFitMode) {
			case FIT_HEIGHT:
				if (mFourThirds && AppConfig.getInstance().isFixedRatio43()) {

					if (((float) width / height) > (4f/3f)) {
						// Landscape
						mInitialThumbScale = (float) (height*4/3)/mThumbnail.getWidth();
					}
					else if (((float) height / width) > (4f/3f)) {
						// Portrait
						mInitialThumbScale = (float) (width*4/3)/mThumbnail.getHeight();
					}
					else {
						mInitialThumbScale = (float) DeviceUtils.getScreenHeight()/mThumbnail.getHeight();
						int adjustedPageWidth = (int) (mThumbnail.getWidth()*mInitialThumbScale);
						if (adjustedPageWidth>DeviceUtils.getScreenWidth()) {
							// Si no cabe el ancho se ajusta al ancho
							mInitialThumbScale = (float) DeviceUtils.getScreenWidth()/mThumbnail.getWidth();
						}
					}
				} else {
					mInitialThumbScale = (float) DeviceUtils.getScreenHeight()/mThumbnail.getHeight();
					int adjustedPageWidth = (int) (mThumbnail.getWidth()*mInitialThumbScale);
					if (adjustedPageWidth>DeviceUtils.getScreenWidth()) {
						// Si no cabe el ancho se ajusta al ancho
						mInitialThumbScale = (float) DeviceUtils.getScreenWidth()/mThumbnail.getWidth();
					}
				}
				break;
			case FIT_WIDTH:
			case FIT_NONE:
				if (mFourThirds && AppConfig.getInstance().isFixedRatio43()) {
					if (((float) width / height) > (4f/3f)) {
						// Landscape
						mInitialThumbScale = (float) (height*4/3)/mThumbnail.getWidth();
					}
					else {
						mInitialThumbScale = (float) DeviceUtils.getScreenWidth()/mThumbnail.getWidth();
					}
				} else {
					mInitialThumbScale = (float) DeviceUtils.getScreenWidth()/mThumbnail.getWidth();
				}
				break;
				default:
					break;
			}
		}
		
	}

	/**
	 * Acciones a realizar cuando la animación provocada por DoubleTap zoom acaba
	 */
	private void dobleTapZoomAnimationCompleted() {
		scalingEnd =  System.currentTimeMillis();
		computeNewScale();
		// Snaps to ZOOM_MIN when both agree to two decimals. For example, 1.7647 and 1.7659 both
		// floor to 1.76, so float drift can't leave the zoom just above the minimum.
		if ( (Math.floor(getZoom()*100)/100) == (Math.floor((ZOOM_MIN)*100)/100) ) {
			setZoom(ZOOM_MIN);
		}
		setAmountPinchScale(1f);
		updateLayoutWithNewScale();
	}

	/**
	 * Método para que las subclases pinten sobre la página con el zoom aplicado.
	 */
	protected void dispatchDrawWithZooming(Canvas canvas) {

	}
	
	/* Indica si el desplazamiento cruza el borde de un tile */
	@Override
	public boolean needInvalidate(float lastScrollX,float lastScrollY,float scrollX,float scrollY){
		// Reports when the leading edge crosses a 1024-pixel boundary. Left and up check the
		// top-left edge; right and down check the far edge. For example, screen width 1080
		// scrolling right from 900 to 1000 goes from 1980/1024 to 2080/1024, which is true.
		boolean move=false;
		// Horizontal
		if (scrollX<lastScrollX) {
			if (Math.floor(lastScrollX/TILE_HEIGHT)!=Math.floor(scrollX/TILE_HEIGHT)){
				move=true;
			}
		} else if (scrollX>lastScrollX) {
			if (Math.floor((mScreenWidth+lastScrollX)/TILE_HEIGHT)!=Math.floor((mScreenWidth+scrollX)/TILE_HEIGHT)){
				move=true;
			}
		}
			
		// Vertical
		if (scrollY<lastScrollY) {
			if (Math.floor(lastScrollY/TILE_HEIGHT)!=Math.floor(scrollY/TILE_HEIGHT)){
				move=true;
			}
		} else if (scrollY>lastScrollY) {
			if (Math.floor((mRealScreenHeight+lastScrollY)/TILE_HEIGHT)!=Math.floor((mRealScreenHeight+scrollY)/TILE_HEIGHT)){
				move=true;
			}
		}
		
		return move;
		
	}

	/**
	 * @return the mScaleAllowed
	 */
	public boolean isZoomingAllowed() {
		return mScaleAllowed;
	}

	/**
	 * @param allowZooming the mScaleAllowed to set
	 */
	public void setZoomingAllowed(boolean allowZooming) {
		this.mScaleAllowed = allowZooming;
	}

}
