package com.galdaro.visor.pdfrender;

import android.graphics.Rect;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.Slide;

/**
 * One tile of a page at one scale. The source is either an item whose PDF getPage opens, or a Page
 * already loaded (isPage). The cache ID is fixed at construction.
 */
public class Tile<T> {
		
	public Page mPage;
	public Rect mRect;
	public int TILE_WIDTH;
	public int TILE_HEIGHT;
	public float mScale;
	public int mPageId;
	public double mPageHeight;
	public double mPageWidth;
	
	private boolean isPage = false;
	
	private final T mPageItem;
	private PDFDoc pdf;
	private boolean mPrior;
	
	private int mPositionX;
	private int mPositionY;
	
	private String mCacheId;
	
 	public Tile(T pageItem, Rect rect, float scale, int pageId, int tileWidth, int tileHeight, boolean prior) {
		super();
		
		this.mRect = rect;
		this.mScale = scale;
		this.mPageId = pageId;
		//Estado de la página a cargar
		this.mPageItem = pageItem;
		//Estado del tile.
		this.mPrior = prior;

		
		this.TILE_WIDTH = tileWidth;
		this.TILE_HEIGHT = tileHeight;
		
		//Asigno la posición del tile dentro del PDF.
		this.mPositionX = (int)Math.floor(mRect.left / TILE_WIDTH);
		// Grid position from the top-left corner. Example: left 512 with width 256 gives column 2.
		// A filler tile gets the column or row just after the last full one.
		this.mPositionY = (int)Math.floor(mRect.top / TILE_HEIGHT);
		
		// Same key TileFactory builds for getBuffer and releaseBuffer on this tile.
		this.mCacheId = RenderCache.createID(String.valueOf(getPageId()), getZoom(), getPositionX(), getPositionY());
	}
 	
 	public Tile(Page pdfPage, Rect rect, float scale, int pageId, int tileWidth, int tileHeight, boolean prior, boolean isPage) {
 		// Leaves mPageItem null, so getPage must take the isPage branch.
 		this(null, rect, scale, pageId, tileWidth, tileHeight, prior);
 		
 		this.mPage = pdfPage; 
 		
 		this.isPage = isPage;
 	}

	public Page getPage() {
		Page p = null;
		
		//If it has a Page
		if(isPage){
			//Page was already loaded
			try {
				// A loaded page is sized unscaled. The item branch below multiplies by the zoom.
				mPageHeight = mPage.getPageHeight();
				mPageWidth = mPage.getPageWidth();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			//return
			p = mPage;
		} else { //not a Page yet
			if(mPageItem instanceof Slide){
				pdf = ((Slide)mPageItem).getPdf();
			} else {
				pdf = ((PageItem) mPageItem).getPdf();
			}

			
			try {
				// Only the first page of the item's PDF is used. The open document stays in pdf
				// until clean.
				p = pdf.getPage(1);
				mPageHeight = p.getPageHeight() * getZoom();
				mPageWidth = p.getPageWidth() * getZoom();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
		return p;
	}
	
	public int getPageId() {
		return mPageId;
	}
	
	public float getZoom() {
		return mScale;
	}
	
	public int getTileX() {
		return mRect.left;
	}
	
	public int getTileY() {
		return mRect.top;
	}
	
	public int getPositionX() {
		return mPositionX;
	}
	
	public int getPositionY() {
		return mPositionY;
	}

	/** Obtiene la identificación del tile (usada para
	 * caché).
	 * 
	 * @return id tile.
	 */
	public String getId() {
		return mCacheId;
	}
	
	public boolean isPrior() {
		return mPrior;
	}
	
	public com.pdftron.pdf.Rect getRectTRON(){
		com.pdftron.pdf.Rect r = null;
		try {
			/* Es necesario invertir las coordenadas en Y 
			 * para que en vez de empezar arriba a la izquierda empiece abajo a la izquierda,
			 * como en el sistema de coordenadas del PDF */
			r = new com.pdftron.pdf.Rect(
					mPositionX * TILE_WIDTH, 
					Math.floor( mPageHeight - ( (mPositionY + 1) * TILE_HEIGHT ) ),		
					(mPositionX + 1) * TILE_WIDTH, 
					Math.floor( mPageHeight - ( (mPositionY) * TILE_HEIGHT ) )			
					);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		
		return r;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public String getPositionStr(){
		return "( " + mPositionY + ", " + mPositionX + " )";
	}
	
	public String toString(){
		return "Tile [" + getPositionStr() + ", mScale=" + String.format("%.3f", mScale) + ", mPage=" + mPageId + "]";
	}
	
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Tile) {
			Tile that = (Tile)obj;
			// Scale, page and grid position only. The source and actual rect are ignored.
			result = this.mScale == that.mScale 
				&& this.mPageId == that.mPageId 
				&& this.mPositionX == that.mPositionX 
				&& this.mPositionY == that.mPositionY;
		}
		return result;
	}

	public void clean() {
		if (!isPage) {
			try {
				//Se libera el PDF, se debe liberar ya que si no se emplea se escapa memoria
				pdf.close();
				pdf = null;
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}

	public com.pdftron.pdf.Rect getRectTRONNew(Page page) {
		com.pdftron.pdf.Rect r = null;
		try {
			r = new com.pdftron.pdf.Rect(
					getRect().left,
					(page.getPageHeight() - getRect().bottom),
					getRect().right,
					(page.getPageHeight() - getRect().top)
					);
			
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		return r;
	}

}
