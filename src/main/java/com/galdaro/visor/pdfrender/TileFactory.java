/*
 * Splits a page into a grid of tiles and serves rendered bitmaps for them, backed by a RenderCache
 * sized for one tile and a RenderThreadPoolExecutor with one thread per core. Callers build tiles
 * with getTiles or getTilesWItemCopy, then poll getBitmapBuffer for each: a cache hit returns the
 * bitmap and marks it in use, while a miss queues a RenderTask that shares the same cache and
 * returns null. Each bitmap returned must go back through releaseBitmapBuffer so its slot can be
 * reused. After destroy, getBitmapBuffer returns null.
 */
package com.galdaro.visor.pdfrender;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pdftron.pdf.Page;
import com.galdaro.visor.pdfrender.threadpool.RenderTask;
import com.galdaro.visor.pdfrender.threadpool.RenderThreadPoolExecutor;
import com.galdaro.visor.utils.SystemUtils;

import java.util.Vector;

public class TileFactory
{
	public static final  String LOG_TAG = "TileFactory";
	private static final boolean verbose = false; 
				
	/**
	 * Guards getBitmapBuffer and destroy against each other, so a lookup never runs while the pool
	 * and cache are being shut down and set to null.
	 */
	private Object mLock = new Object();
			
	/**
	 * Static, so each new TileFactory overwrites it with the current core count.
	 */
	private static int NUM_Threads;
	
	RenderCache mCache;
	
	private RenderThreadPoolExecutor mTPE;

	public TileFactory(int tileWidth, int tileHeight)
	{					
		NUM_Threads = SystemUtils.getNumCores();
		mCache = new RenderCache(tileWidth, tileHeight);
		// initCache marks every slot free and registers its index in the cache's LRU, which
		// getEmptyBuffer walks to pick a slot.
		mCache.initCache();
		mTPE = new RenderThreadPoolExecutor(NUM_Threads, tileWidth, tileHeight);
	}
	
	
	public Bitmap getBitmapBuffer(Tile t, IndexPath indexPath, RenderTask.RenderTaskCallback callback, boolean highlight, boolean isPDFVertical) 
	{		
        synchronized (mLock)
        {
			if( mTPE == null ) 
				return null;
			
			// A tile the pool reports as executing gets null and no second task; the id matches
			// the cache key because both come from RenderCache.createID with the same page id,
			// zoom and position.
			if (mTPE.executing(t.getId())) {
				return null;
			}	
			
			// On a hit getBuffer marks the slot used, decrements the free count and refreshes its
			// LRU position, so the caller holds the bitmap until releaseBitmapBuffer.
			Bitmap b = mCache.getBuffer(String.valueOf(t.getPageId()), t.getZoom(), t.getPositionX(), t.getPositionY());
			
			if(b == null)
			{
				// On a miss a task is queued and null returned, so the caller must ask again
				// later; if init returns null nothing is queued.
				RenderTask task = RenderTask.init(t, callback, mCache, indexPath, highlight, isPDFVertical);
				if(task != null) {
					mTPE.execute(task);
				}
				return null;
			}	
			
			return b;
		}	
	}

	
	public void releaseBitmapBuffer(Tile t) {
		// Not taken under mLock; releaseBuffer takes the cache's own lock and signals a thread
		// waiting in getEmptyBuffer for a free slot.
		if( mCache != null ) mCache.releaseBuffer(String.valueOf(t.getPageId()), t.getZoom(), t.getPositionX(), t.getPositionY());
	}
	
	public void moveTo(IndexPath indexPath)
	{
		if( mTPE != null ) mTPE.moveTo(indexPath);
	}

	
	public int destroyPosition(IndexPath indexPath)
	{
		return mTPE != null ? mTPE.destroyPosition(indexPath) : 0;
	}
	
	
	public int destroyNonPriorTasksForPosition(IndexPath indexPath) {	
		return mTPE != null ? mTPE.destroyNonPriorTasksForPosition(indexPath) : 0;
	}
	
	
	public void destroy() 
	{
		synchronized (mLock)
        {
			if (mTPE != null) {
				mTPE.destroy();
				mTPE = null;
			}

			// clear recycles every allocated bitmap, so bitmaps handed out earlier must not be
			// drawn afterwards.
			mCache.clear();
			mCache = null;
		}
	}
	
	public void reset() {
		// Drops every id-to-slot mapping and marks all slots free but keeps the allocated bitmaps,
		// so later requests re-render into reused bitmaps.
		mCache.resetAll();
	}
	

	/**
	 * The divisions are float, so a width of 1000 with 256-pixel tiles gives tilesAcross 3 and
	 * ceil 4, hence a partial column with fillerX 1000 - 768 = 232; a height of 512 gives
	 * tilesDown 2 and no filler row. Tiles are added row by row, each row ending with its narrow
	 * filler tile, then the bottom filler row and corner, here 2 x (3 + 1) = 8 tiles.
	 */
	public <T> Vector<Tile> getTilesWItemCopy(T itemCopy, int pageId, float width, float height, int tileWithd, int tileHeight, float minZoom, float maxZoom){
		Vector<Tile> tileList = new Vector<Tile>();
		/* Calculo el número de tiles que cubren horizontalmente la página.*/
		int tilesAcross = (int)Math.floor(width / tileWithd);
		/* Hueco que quedaría en el margen derecho del PDF. */
		boolean pageEndsWithExactBlocks = (tilesAcross == Math.ceil(width / tileWithd)) ? true : false;
		int fillerX = (int)(width - tilesAcross * tileWithd);
		/* Calculo el número de tiles que cubren la página hacia abajo*/
		int tilesDown = (int)Math.floor(height / tileHeight);
		/* Hueco que quedaría en el margen inferior del PDF.*/
		boolean pageEndsWithExactRows = (tilesDown == Math.ceil(height / tileHeight)) ? true : false;
		int fillerY = (int)(height - tilesDown * tileHeight);
		
		
		/* Tiles Completos. */		
		for (int y = 0; y < tilesDown; y++) 
		{
			for(int x = 0; x < tilesAcross; x++) 
			{
				int tileX = x * tileWithd;
				int tileY = y * tileHeight;
				tileList.add(getRectWItemCopy(itemCopy, pageId, tileX, tileY, tileWithd, tileHeight, minZoom, maxZoom, tileWithd, tileHeight));					
				
			}
			
			/* Huecos en anchura. Rellenados por los tiles de altura completa. */
			if(!pageEndsWithExactBlocks) 
			{
				int tileX = tilesAcross * tileWithd;
				int tileY = y * tileHeight;
				// The filler tile still gets the full tile size, so Tile computes its column as
				// 768 / 256 = 3 and its cache id follows the grid.
				tileList.add(getRectWItemCopy(itemCopy, pageId, tileX, tileY, fillerX, tileHeight, minZoom, maxZoom, tileWithd, tileHeight));
			}
		}
		

		/* Huecos en altura. Rellenados con tiles de ancho completo. */
		if( !pageEndsWithExactRows ) 
		{
			for(int x=0; x<tilesAcross; x++)
			{
				int tileX = x * tileWithd;
				int tileY = tilesDown * tileHeight;
				tileList.add(getRectWItemCopy(itemCopy, pageId, tileX, tileY, tileWithd, fillerY, minZoom, maxZoom, tileWithd, tileHeight));					
			}
			
			/* Pequeño Tile en el vértice inferior derecho. */
			if( !pageEndsWithExactBlocks )
			{
				int tileX = tilesAcross * tileWithd;
				int tileY = tilesDown * tileHeight;
				tileList.add(getRectWItemCopy(itemCopy, pageId, tileX, tileY, fillerX, fillerY, minZoom, maxZoom, tileWithd, tileHeight));					
				
			}
		}
		
		return tileList;
	}
	
	
	private <T> Tile getRectWItemCopy(T item, int pageId, int x, int y, int width, int height, float minZoom, float maxZoom, int tileWidth, int tileHeight)
	{
		Rect rect = new Rect(x, y, x+width, y+height);
		// Every tile takes maxZoom as its scale and is flagged prior only when minZoom equals
		// maxZoom.
		return new Tile(item, rect, maxZoom, pageId, tileWidth, tileHeight, minZoom == maxZoom);
	}
	
	
	// ------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------
	
	
	public Vector<Tile> getTiles(Page page, int pageId, float width, float height, int tileWidth, int tileHeight, float minZoom, float maxZoom)
	{
		// Same grid as getTilesWItemCopy, but each tile wraps the given Page with isPage set, so
		// Tile.getPage reads that page's size and clean closes no document.
		Vector<Tile> tileList = new Vector<Tile>();
		/* Calculo el número de tiles que cubren horizontalmente la página.*/
		int tilesAcross = (int)Math.floor(width / tileWidth);
		/* Hueco que quedaría en el margen derecho del PDF. */
		boolean pageEndsWithExactBlocks = (tilesAcross == Math.ceil(width / tileWidth)) ? true : false;
		int fillerX = (int)(width - tilesAcross * tileWidth);
		/* Calculo el número de tiles que cubren la página hacia abajo*/
		int tilesDown = (int)Math.floor(height / tileHeight);
		/* Hueco que quedaría en el margen inferior del PDF.*/
		boolean pageEndsWithExactRows = (tilesDown == Math.ceil(height / tileHeight)) ? true : false;
		int fillerY = (int)(height - tilesDown * tileHeight);
		
		/* Tiles Completos. */		
		for (int y = 0; y < tilesDown; y++) 
		{
			for(int x = 0; x < tilesAcross; x++) 
			{
				int tileX = x * tileWidth;
				int tileY = y * tileHeight;
				tileList.add(getRect(page, pageId, tileX, tileY, tileWidth, tileHeight, minZoom, maxZoom, tileWidth, tileHeight));					
				
			}
			
			/* Huecos en anchura. Rellenados por los tiles de altura completa. */
			if(!pageEndsWithExactBlocks) 
			{
				int tileX = tilesAcross * tileWidth;
				int tileY = y * tileHeight;
				tileList.add(getRect(page, pageId, tileX, tileY, fillerX, tileHeight, minZoom, maxZoom, tileWidth, tileHeight));					
			}
		}
		

		/* Huecos en altura. Rellenados con tiles de ancho completo. */
		if( !pageEndsWithExactRows ) 
		{
			for(int x=0; x<tilesAcross; x++)
			{
				int tileX = x * tileWidth;
				int tileY = tilesDown * tileHeight;
				tileList.add(getRect(page, pageId, tileX, tileY, tileWidth, fillerY, minZoom, maxZoom, tileWidth, tileHeight));					
			}
			
			/* Pequeño Tile en el vértice inferior derecho. */
			if( !pageEndsWithExactBlocks )
			{
				int tileX = tilesAcross * tileWidth;
				int tileY = tilesDown * tileHeight;
				tileList.add(getRect(page, pageId, tileX, tileY, fillerX, fillerY, minZoom, maxZoom, tileWidth, tileHeight));					
				
			}
		}
		
		return tileList;
	}
	
	
	private Tile getRect(Page page, int pageId, int x, int y, int width, int height, float minZoom, float maxZoom, int tileWidth, int tileHeight)
	{

		Rect rect = new Rect(x, y, x+width, y+height);
		
		return new Tile(page, rect, maxZoom, pageId, tileWidth, tileHeight, minZoom == maxZoom, true);
	}

}
