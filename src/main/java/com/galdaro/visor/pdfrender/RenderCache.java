package com.galdaro.visor.pdfrender;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.galdaro.visor.utils.LogUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed pool of tile-sized ARGB_8888 bitmaps. getEmptyBuffer, getBuffer and releaseBuffer run
 * under mWaitEmptyBuffer. A released slot keeps its ID mapping until another ID takes the slot, so
 * getBuffer can still find its content.
 */
public class RenderCache {

	public static String LOG_TAG = "RenderCache";
	
	//Porcentaje de la memoria disponible destinado a bitmaps.
	protected double BITMAP_MEM_PERCENT = 0.80;
	
	protected int TILE_WIDTH;
	protected int TILE_HEIGHT;
	
	protected int NUM_BUFFERS;
	protected int BUFFER_SIZE;
	
	long countNewBitmaps = 0;
	
	//Bitmaps de la caché.
	private Bitmap[] mBufferList;
	//Indica si el bitmap esta libre para su uso.
	private boolean[] mReleasedBuffer;
	//Relaciona el ID de cada elemento con el índice de su bitmap.
	private HashMap<String, Integer> mBufferCache;
	private SparseArray<String> mReverseBufferCache;
	
	private LRUCache mIndexBufferLRU;

	//Número de Bitmaps libres en la caché.
	private int mFreeBuffersCount;
	
	//Contador para saber índice máximo originado
	//de la lista de bitmaps 
	private int mMaxIndex;
	
	// Lock para controlar la concurrencia de acceso a bitmaps
	private final ReentrantLock mWaitEmptyBuffer;
	// Condición cuando se libere un bitmap.
    private final Condition notEmptyCondition;

	public RenderCache(int width, int height){
		// Anchura (pixeles) del tile.
		TILE_WIDTH = width;
		// Altura (pixeles) del tile.
		TILE_HEIGHT = height;
		// Número de bitmaps que caben en la memoria disponible.
		NUM_BUFFERS = calculateNumBuffer();
		// Número de pixeles a almacenar por bitmap.
		BUFFER_SIZE = TILE_WIDTH * TILE_HEIGHT;
		// Lista de bitmaps.
		mBufferList = new Bitmap[NUM_BUFFERS];
		// Estado de cada bitmap: true libre | false usado.
		mReleasedBuffer = new boolean[NUM_BUFFERS];
		// Relación ID del elemento - índice del bitmap.
		mBufferCache = new HashMap<String, Integer>();
		// Relación inversa: índice del bitmap - ID del elemento.
		mReverseBufferCache = new SparseArray<String>();
		
		//Creación de índice de bitmaps para el LRU de Bitmaps.
		mIndexBufferLRU = new LRUCache(NUM_BUFFERS);
		// Número de bitmaps libres == número de bitmaps a instanciar.
		mFreeBuffersCount = NUM_BUFFERS;
		
		// Instancia del objeto de control de concurrencia.
		mWaitEmptyBuffer = new ReentrantLock(false);
		// Condición especificada.
		notEmptyCondition = mWaitEmptyBuffer.newCondition();
		
		mMaxIndex = -1;
	}
	
	
	protected int calculateNumBuffer(){
		long availableMem = availableMem();
		long tailBytes = tailBytes();
		// The long division runs before the multiply. Example: 67,108,864 bytes available /
		// 262,144 per tile = 256 tiles, times 0.80 = 204.8, truncated to 204.
		return (int)(availableMem / tailBytes * BITMAP_MEM_PERCENT);
	}
	
	private long availableMem(){
		//Obtención de información de la memoria disponible.
		Runtime runtime = Runtime.getRuntime();
		//Memoria usada por el programa.
		long usedMem = runtime.totalMemory() - runtime.freeMemory();
		// Counts heap the runtime may still grow into, not only freeMemory.
		return runtime.maxMemory() - usedMem;
	}
	
	private long tailBytes(){
		// Four bytes per ARGB_8888 pixel, e.g. 256 * 256 * 4 = 262,144. The product is computed in
		// int before widening to long.
		return TILE_WIDTH * TILE_HEIGHT * 4;
	}
	
	/** Redimensiona la caché a un nuevo valor en función del 
	 * número de bitmaps instanciados.
	 * 
	 * @param buffers nuevo número de bitmaps.
	 */
	private void resample(int buffers){
		// Obtenemos la mayor, bien la nueva estimación, bien el último índice.
		// No se pueden eliminar los últimos bitmaps instanciados.
		int newNumBuffers = Math.max(buffers, mMaxIndex);

		
		// Si hay necesidad real de redimensionar.
		if(newNumBuffers != mMaxIndex){
			// Definición de la nueva caché.
			Bitmap[] newBufferList = new Bitmap[newNumBuffers];
			
			boolean[] newReleasedBuffer = new boolean[newNumBuffers];
			
			// Recorrido de todas las posiciones de la nueva caché.
			for(int i = 0; i < newNumBuffers; i++){
				// Si la iteración esta antes del último bitmap instanciado
				// se copian las partes de la caché anterior.
				if(i <= mMaxIndex){
					// newNumBuffers is larger than mMaxIndex here, so every slot up to mMaxIndex
					// keeps its bitmap and state.
					newBufferList[i] = mBufferList[i];
					newReleasedBuffer[i] = mReleasedBuffer[i];
				}else {
					newBufferList[i] = null;
					// Slots past the highest index used start empty and free. getEmptyBuffer
					// creates their bitmap when it first hands them out.
					newReleasedBuffer[i] = true;
				}
			}
	
			// The LRU index is given the raw estimate and mMaxIndex, not newNumBuffers.
			mIndexBufferLRU.resample(buffers, mMaxIndex);
			
			for (int i = newNumBuffers; i < NUM_BUFFERS; i++) {
				if (mReleasedBuffer[i]) {
					--mFreeBuffersCount;
				}
			}
			mBufferList = newBufferList;
			mReleasedBuffer = newReleasedBuffer;
			
			// Actualización del número de bitmap.
			NUM_BUFFERS = newNumBuffers;
		}
	}
	
	/**
	 * Groups thousands with the default locale's separator, e.g. 262144 gives 262,144.
	 */
	protected String format(double value){

		DecimalFormat nf = new DecimalFormat("###,###,###");
		return nf.format(value);
	}
	
	@SuppressLint("DefaultLocale")
	public static String createID(String idPage, float zoom, int tileX, int tileY) {
		// Without this the concatenation would start the key with the text null.
		if (idPage == null) {
			idPage = "";
		}
		// Key is page_zoom_tileX_tileY, e.g. 3_1.50000_2_0 in a locale using a dot. Zooms that
		// agree to five decimals share a key. Callers in the same locale get the same key.
		return idPage + "_" + String.format(Locale.getDefault(), "%.5f", zoom)
				+ "_" + tileX + "_" + tileY;
	}
	
	
	/** Inicializa la caché de bitmaps.
	 */
	public void initCache(){
		// getEmptyBuffer only scans the indices returned by the LRU index, so each slot must be
		// registered here.
		for(Integer i = 0; i < NUM_BUFFERS; i++) {
			// Bitmap nulo.
			mBufferList[i] = null;
			// Estado libre por defecto.
			mReleasedBuffer[i] = true;
			mIndexBufferLRU.addToCache(i);
		}	
	}
	
	
	/** Obtiene un bitmap vacio de los disponibles en la caché.
	 * 
	 * @return bitmap.
	 */
	public Bitmap getEmptyBuffer(String idPage, float zoom, int tileX, int tileY) {
		
		// Bitmap de retorno vacío.
		Bitmap b = null;
		
		// Instancia de la petición de obtención del bitmap.
		ReentrantLock lock = mWaitEmptyBuffer;
		// Habilitamos la espera del bitmap.
		lock.lock();

		// The heap is measured again on every request. Bitmaps already created (countNewBitmaps)
		// are added back because their memory no longer shows as available.
		try {
			// Obtención del número de bitmaps disponibles.
			int buffers = calculateNumBuffer();
			
			
			// La memoria disponible no alcanza para los bitmaps actuales.
			if (buffers + countNewBitmaps < NUM_BUFFERS) {
				// Redimensionamos la caché a su nuevo tamaño.
				resample(buffers);			
			}
			
			// Mientras no hayan Bitmaps libres.
			while (mFreeBuffersCount <= 0) {
				// Entramos a bloquearnos esperando a que exista alguna liberación
				// del bitmap.
				try {
					// await releases the lock until releaseBuffer signals. The loop checks the
					// count again after every wake-up.
					notEmptyCondition.await();
				} catch (InterruptedException e) {
					// The interruption is printed, the flag is restored and the caller gets no
					// bitmap.
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return null;
				}
			}
			
			// Si existe al menos un bitmap libre.
			// Decrementamos en 1 el conteo de bitmap libres.
			--mFreeBuffersCount;
			
			// Creamos la clave del elemento que usará el bitmap.
			String id = createID(idPage, zoom, tileX, tileY);
			
			// The first free slot in the order returned by the LRU index is reused.
			Integer[] lruValues = (Integer[]) mIndexBufferLRU.getValues();
			
			//Para cada valor en el mIndexBufferLRU
			for (Integer indexBufferList = 0; indexBufferList < lruValues.length; indexBufferList++) {
				Integer indexLruValue = lruValues[indexBufferList];
				// Probamos para cada bitmap si existe alguno libre.
				if (mReleasedBuffer[indexLruValue]) {
					// Actualizamos el índice máximo utilizado.
					mMaxIndex = Math.max(mMaxIndex, indexLruValue);
					
					// Obtenemos el Bitmap y indicamos que es el que esta utilizando
					// un elemento a conjunto a su ID.
					b = mBufferList[indexLruValue];
					
					// Si el Bitmap esta nulo indica que no se instancio.
					if(b == null) {
						// Ahora se instancia un bitmap vacio 
						b = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
						// Actualizamos el Bitmap retornado.
						mBufferList[indexLruValue] = b;
						
						// Only ever grows in the code shown. resetAll and clear keep it, and it
						// feeds the shrink test above.
						countNewBitmaps ++;
					}
					
					// Indicamos que el bitmap esta siendo utilizado.
					mReleasedBuffer[indexLruValue] = false;
					
					//Se marca dentro del LRU
					mIndexBufferLRU.markNew(indexLruValue);
					
					//Obtenemos el id anterior para el getBuffer
					String oldID = mReverseBufferCache.get(indexLruValue);
					
					//Se remueve el elemento anterior del mBufferCache
					mBufferCache.remove(oldID);					
					// Relacionamos el recurso del bitmap con el elemento.
					mBufferCache.put(id, indexLruValue);
					
					//Creamos al reves
					mReverseBufferCache.put(indexLruValue, id);
					
					// El antiguo contenido ya no interesa.
					b.eraseColor(0);
					
					// Se sale del ciclo con el primer bitmap libre.
					break;		
				}
			}

			
		} finally {
			// Unlocked before logging so no other thread waits on it.
			lock.unlock();
		}
		if (b == null) {
			// En caso de no exisitir bitmap se notifica.
			LogUtils.wtf(LOG_TAG, "La llamada a getEmptyBuffer a devuelto un bitmap null.\n");
			return null;
		}
		// El antiguo contenido ya no interesa.
		b.eraseColor(0);
		return b;
	}
	
	/** Permite la obtención de un Bitmap con un id específico. Este método
	 * debe de ir antecedido de un método que regenere el Bitmap para ese
	 * identificador.
	 * 
	 * @param idPage id de la página relacionada con el Bitmap.
	 * @param zoom escala con la que se ha dibujado sobre el bitmap.
	 * @param tileX traslación X del tile relacionado con el Bitmap.
	 * @param tileY traslación Y del tile relacionado con el Bitmap.
	 * @return recurso Bitmap con un relleno predefinido por el llamador.
	 */
	public Bitmap getBuffer(String idPage, float zoom, int tileX, int tileY) {
		// Creación del identificador de utilización del bitmap.
		String id = createID(idPage, zoom, tileX, tileY);

		// Por defecto no se ha encontrado nada en la caché.
		Bitmap b = null;
		// Obtención del bittmap
		ReentrantLock lock = mWaitEmptyBuffer;
		// A miss returns null and leaves every counter as it was. A hit marks the slot used and
		// takes one from the free count whatever its prior state, so every hit needs one
		// releaseBuffer.
		lock.lock();
		try {
			// Obtenemos el indice asignado al bitmap para este recurso (ID).
			Integer index = mBufferCache.get(id);
			// Si el identificado ya esta relacionado con un Bitmap.
			if (index != null) {
				// Marcamos que este bitmap esta ocupado por este elemento.
				mReleasedBuffer[index] = false;
				// Obtenemos el Bitmap.
				b = mBufferList[index];
				// Decremento de los bitmaps libres.
				--mFreeBuffersCount;
				//Marcamos el último que se pidió el bitmap.
				mIndexBufferLRU.markNew(index);
			}
		} finally {
			lock.unlock();
		}
		
		// Retornamos el bitmap encontrado.
		return b;
	}
	
	/** indica que el bitmap asociado al elemento de definición ha sido 
	 * liberado y se puede reutilizar en favor de otro elemento.
	 * 
	 * @param idPage id de la página relacionada con el Bitmap.
	 * @param zoom escala con la que se ha dibujado sobre el bitmap.
	 * @param tileX traslación X del tile relacionado con el Bitmap.
	 * @param tileY traslación Y del tile relacionado con el Bitmap.
	 */
	public void releaseBuffer(String idPage, float zoom, int tileX, int tileY) {
		//Bloqueo de control de concurrencia.
		ReentrantLock lock = mWaitEmptyBuffer;
		// The ID mapping is kept, so a later getBuffer for the same ID gets the old content back.
		// signal wakes a single waiter, matching the one slot freed.
		lock.lock();
		
		try {
			// Creación del identificador de utilización por el bitmap.
			String id = createID(idPage, zoom, tileX, tileY);
			//Obtenemos el identificador del bitmap.
			Integer index = mBufferCache.get(id);

			// Comprobamos si el indice es el almacenado en la cache.
			if (index != null) {
				//Marcamos el bitmap como liberado.
				mReleasedBuffer[index] = true;
				// Incrementamos en uno el número de elementos libres.
				++mFreeBuffersCount;
				// Notificamos que existe un hueco para el Bitmap.
				notEmptyCondition.signal();
			} else {
				// Caso en el que no se encuentra el elemento de clave pedido 
				// en la caché.
				LogUtils.wtf(LOG_TAG, "No se encuentra el ID (" + id + ")" + " en mBufferCache");
			}
		} finally {
			// Desbloqueamos la caché.
			lock.unlock();
		} 
	}
	
	
	/**
	 * Forgets every ID and frees every slot but keeps the bitmaps, which are erased when reused.
	 * mMaxIndex and countNewBitmaps are kept. Runs without the lock.
	 */
	public void resetAll(){
		mBufferCache = new HashMap<String, Integer>();
		//Inicialización de la reverse BufferCache.
		mReverseBufferCache = new SparseArray<String>();
		mIndexBufferLRU = new LRUCache(NUM_BUFFERS);
		mFreeBuffersCount = NUM_BUFFERS;	

		for (Integer indexBufferList = 0; indexBufferList < NUM_BUFFERS; indexBufferList++) {
			mReleasedBuffer[indexBufferList] = true;
			mIndexBufferLRU.addToCache(indexBufferList);	
		}
	}
	
	
	/**
	 * Recicla todo el contenido de la caché y anula los recursos.
	 */
	public void clear(){
		// Para cada bitmap de la caché.
		for (int i = 0; i < NUM_BUFFERS; i++) {
			// Si existe.
			if (mBufferList[i] != null) {
				// Frees pixel memory, so no caller may still draw a bitmap it got earlier.
				mBufferList[i].recycle();
				mBufferList[i] = null;
			}
		}
		mBufferCache.clear();
		mReverseBufferCache.clear();
		// With the LRU index gone, the cache cannot serve requests again.
		mIndexBufferLRU = null;
	}
	
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("NUM_BUFFERS: ").append(NUM_BUFFERS).append("\n");
		info.append("BUFFER_SIZE: ").append(format(BUFFER_SIZE)).append(" bytes\n");
		info.append("TILE_WIDTH: ").append(TILE_WIDTH).append(" TILE_HEIGHT: ").append(TILE_HEIGHT).append("\n");
		
		info.append("\n").append("mFreeBuffersCount: ").append(mFreeBuffersCount).append("\n");
		info.append("mReleaseBuffer: [");
		int i = 0;
		while (mReleasedBuffer != null && i < mReleasedBuffer.length) {
			// _ marks a free slot and X one in use.
			info.append(mReleasedBuffer[i] ? "_" : "X");
			i++;
		}
		info.append("]\n");
		
		if (mBufferCache != null) {
			info.append("mBufferCache: ").append(mBufferCache != null ? "(" + mBufferCache.size() + ") [" : "[");
			Set<String> keys = mBufferCache.keySet();
			for (String key: keys) {
				info.append("{" + key + "}=" + mBufferCache.get(key));
			}
			info.append("]\n");
		}

		info.append("mReverseBufferCache: ").append(mReverseBufferCache != null ? "(" + mReverseBufferCache.size() + ") [" : "[");
		i = 0;
		while (mReverseBufferCache != null && i < mReverseBufferCache.size()) {
			if (i != 0) {
				info.append(" ");
			}
			// Numbered by position in the SparseArray, not by slot index.
			info.append(i + "={").append(mReverseBufferCache.valueAt(i)).append("}");
			i++;
		}
		info.append("]\n");
		
		info.append("mIndexBufferLRU: -[");
		Object[] arr = mIndexBufferLRU != null ? mIndexBufferLRU.getValues() : null;
		i = 0;
		while (arr != null && i < arr.length) {
			info.append(i != 0 ? " ," : "").append(arr[i]);
			i++;
		}
		info.append("]+\n");
		
		return info.toString();
	}

}
