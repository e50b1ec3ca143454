package com.galdaro.visor.resourcesmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.exceptions.Invalid9PatchFileException;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.utils.NinePatchChunk;
import com.galdaro.visor.utils.PlistUtils;
import com.galdaro.visor.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class ResourceResolver {
	
	public enum Level {
		APPLICATION_RESOURCE,
		GLOBAL_PAYLOAD,
		PUBLICATION_TYPE,
		ISSUE
	}
	
	// resolver con jerarquia
	
	public static Drawable getDrawableByLevel (Context context, String imageName, Level level){
		
		Bitmap bmp = getImageByLevel(context, imageName, level);
		
		
		Drawable drawable;
		
		if (ResourceUtils.isNinePatch(imageName)) {
			
			byte[] chunk = bmp.getNinePatchChunk();
			
			// When the resolved bitmap carries no valid nine-patch chunk, the chunk of the bundled
			// application image with the same name is used instead. This only works if both images
			// share the same stretch and padding layout. If neither chunk is valid, the method
			// throws rather than drawing an unstretched bitmap.
			if (!NinePatch.isNinePatchChunk(chunk)) {
				
				// el chunk se toma del recurso de la aplicación
				Bitmap aux = getImageByLevel(context, imageName, Level.APPLICATION_RESOURCE);
				
				chunk = aux.getNinePatchChunk();
				if (!NinePatch.isNinePatchChunk(chunk)) {
					throw Invalid9PatchFileException.forImage(imageName);
				}
				
			}
			NinePatchChunk npc = NinePatchChunk.deserialize(chunk);
			Rect paddings = npc.mPaddings;
			
			drawable = new NinePatchDrawable(VisorApp.getInstance().getResources(), bmp, chunk, paddings, null);
		}else{
			drawable = new BitmapDrawable (context.getResources(), bmp);
		}
		
		return drawable;		
	}
	
	
	
	public static void setImageBitmapByLevel (ImageView imageView, String imageName, Level level){
		
		imageView.setImageBitmap(getImageByLevel(imageView.getContext(), imageName, level));
	}
	
	
	public static Bitmap getImageByLevel(Context context, String imageName, Level level){
		
		Bitmap image = null;

		// cada nivel cae al siguiente si no encuentra la imagen
		switch (level) {
		// The missing breaks are deliberate. A level only returns early on a hit, so the search
		// order is ISSUE, PUBLICATION_TYPE, GLOBAL_PAYLOAD, then APPLICATION_RESOURCE.
		// APPLICATION_RESOURCE starts at the bottom. The last lookup's result is returned even if
		// it is null.
		case ISSUE:			
			image = ImageResolver.getImageInIssueByName(context, imageName);
			
			if(image != null)
				break;
		case PUBLICATION_TYPE:			
			
			image = ImageResolver.getImageInPublicationTypeByName(context, imageName);
			
			if(image != null)
				break;
			
			
		case GLOBAL_PAYLOAD:				
			
			image = ImageResolver.getImageInGlobalPayloadByName(context, imageName);
			
			if(image != null)
				break;
			
		default:
			image = ImageResolver.getImageInApplicationResourceByName(context, imageName);			
			break;
		}
		
		return image;
	}
	
	// Resolver de texto.
	
	/**
	 * Resuelve un texto por nivel de jerarquia: primero se obtiene el valor de los recursos
	 * de la aplicación y, si globalpayload tiene un valor para él, se sobrecarga.
	 * 
	 * @param stringKey
	 * @return
	 */
	
	public static String getTextByLevel(String stringKey){
		// el primer nivel es de la app, recursos.
		String nameText = TextResolver.getTextInApplicationResourceByName(stringKey);
		
		// sobrecarga de globalpayload.
		String text = TextResolver.getTextInGlobalpayloadResourceByName(nameText);
		
		if(text != null)
			nameText = text;
		
		return nameText;
	}
	
	
	
	/**
	 * Cargamos dos diccionarios de textos y los fusionamos en uno, realizamos este parseado de manera explicita
	 * porque queremos utilizar un diccionario que unifica los dos ficheros MCM_U_VISUAL_ANDROID.plist. Son dos
	 * ficheros, uno está dentro del assets y otro dentro de globalpayload.
	 * 
	 * @return
	 */
	
	public static Dict loadTextTranslated (){
		//bueno: globalpayload -> assets
		
		//primero cargamos de globalpayload
		String nameFile = "MCM_U_VISUAL_ANDROID.plist";
		InputStream fileIS = ResourcesManager.getInstance().getFileInAssetsFromGlobalpayload(nameFile);
		
		Dict dictGlobalpayload = null;
		Dict dictAssets = null;
		
		
		if(fileIS != null){
			
			PList plist = PlistUtils.parsePlist(fileIS);
			
		    Dict rootElement = (Dict) plist.getRootElement();
		    //solo devolvemos un Dict.
		    for (PListObject object : rootElement.getConfigMap().values()) {
		    	if (object.getType() == PListObjectType.DICT) {
		    		dictGlobalpayload = (Dict) object;
		    	}
			}
		    
		}
		
		// cargamos desde assets	
	    fileIS = ResourcesManager.getInstance().getFileInAssets(nameFile);

	    if(fileIS != null){	    	
	    	
	    	PList plist = PlistUtils.parsePlist(fileIS);
			
		    Dict rootElement = (Dict) plist.getRootElement();
		    
		    for (PListObject object : rootElement.getConfigMap().values()) {
		    	if (object.getType() == PListObjectType.DICT) {
		    		dictAssets = (Dict) object;
		    	}
			}
	    }
	    
	    // Globalpayload comes first in the merge. If only one source exists it is used as is. If
	    // neither exists, an empty Dict is returned rather than null.
	    Dict result = dictGlobalpayload;
	    
	    if(dictGlobalpayload != null && dictAssets != null ) // los dos tienen
	    	result = PlistUtils.junction(dictGlobalpayload, dictAssets);
	    else{
	    	if(dictGlobalpayload == null){
	    		if(dictAssets != null)
	    			result = dictAssets;
	    		else	    	
	    			result = new Dict();
	    	}	    	
	    }
		
		return result;
		
	}
	
	
	
	
	
	public static TextView setStyleToTextViewByLevel (TextView textView, String textViewId, Level level){
		
		return setStyleToTextViewByLevel (textView, textViewId, level, true);
	}
	
	
	
	
	
	/**
	 * Esta función resuelve el estilo de un textview por nivel de jerarquia. La fuente y el color
	 * se obtienen desde AppConfig; el color solo se aplica si tiene 7 o 9 caracteres.
	 * 
	 * @param textView
	 * @param textViewId
	 * @param level
	 * @param defaultFont
	 * @return
	 */
	
	
	public static TextView setStyleToTextViewByLevel (TextView textView, String textViewId, Level level, boolean defaultFont){
		
		AppConfig appConfig = AppConfig.getInstance();
		
		String nameFont = appConfig.getFontValueById(textViewId, "fontName", level, defaultFont);
		String colorFont = appConfig.getFontValueById(textViewId, "color", level, defaultFont);
		
		
		Typeface typeFace = getTypeFaceByLevel(textView.getContext(), nameFont, level);
		if(typeFace != null)	
			textView.setTypeface(typeFace);
		
		// Only the 7- and 9-character forms ("#RRGGBB", "#AARRGGBB") are applied, so named colours
		// such as "red" are ignored. Color.parseColor still throws IllegalArgumentException if a
		// string of the right length is malformed.
		if(colorFont != null && ( colorFont.length() == 7 || colorFont.length() == 9))
			textView.setTextColor(Color.parseColor(colorFont));
		
		return textView;
	}
	
	public static Typeface getTypeFaceByLevel(Context context, String nameFont, Level level){
		
		Typeface typeFace = null;

		// cada nivel cae al siguiente si no encuentra la fuente
		switch (level) {
		case ISSUE:			
			typeFace = FontResolver.getFontInIssueByName(context, nameFont);
			
			if(typeFace != null){				
				break;
			}
			
		case PUBLICATION_TYPE:			
			
			typeFace = FontResolver.getFontInPublicationTypeByName(context, nameFont);
			
			if(typeFace != null)
				break;
			
			
		case GLOBAL_PAYLOAD:				
			
			typeFace = FontResolver.getFontInGlobalPayloadByName(context, nameFont);
			
			if(typeFace != null)
				break;
			
		default:
			typeFace = FontResolver.getFontInApplicationResourceByName(context, nameFont);			
			break;
		}
		
		// Because of this fallback, the method never returns null.
		if(typeFace == null)
			typeFace = Typeface.DEFAULT;
		
		return typeFace;
	}
	
	/**
	 * Esta función resuelve configuraciones globales de la publicación por nivel de jerarquia.
	 * 
	 * @return
	 */
	public static PList getConfigFileByLevel(Context context, Level level){
		
		PList configFile;
		
		// Unlike images and fonts, there is no fall-through here: each level reads only its own
		// config, and the result may be null.
		switch (level) {
		case ISSUE:			
			configFile = ConfigResolver.getConfigInIssueByName(context);
			
			break;
		case PUBLICATION_TYPE:			
			
			configFile = ConfigResolver.getConfigInPublicationTypeByName(context);
			
			break;
			
			
		case GLOBAL_PAYLOAD:				
			
			configFile = ConfigResolver.getConfigInGlobalPayloadByName(context);
			
			break;
			
		default:
			configFile = ConfigResolver.getConfigInApplicationResourceByName(context);			
			break;
		}
		
		return configFile;
	}
	
	
	public static InputStream getFileByLevel(Context context, String fileName, String extension) throws IOException, PackageManager.NameNotFoundException {
		
		InputStream result = null;

		// The global payload is searched by full file name, while the raw resource is searched by
		// bare name. For example, fileName "terms" with extension ".html" looks for "terms.html"
		// first, then the raw resource "terms".
		result = FileResolver.getFilePathInGlobalPayloadByName(context, fileName + extension);
		
		if(result == null)
			result = FileResolver.getFileInputInRawResourceByName(context, fileName);
		
		
		return result;
		
	}

}
