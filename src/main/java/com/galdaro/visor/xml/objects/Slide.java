/*
 * Represents one slide of a slideshow: image locations as Uris, a caption, an optional
 * high-resolution PDF file name in srchr, and the articles the slide is linked to. It is passed
 * between Android components as a Parcelable. writeToParcel writes src, fsze, caption, the article
 * ids and the articles in a fixed order, and readFromParcel reads them back in that same order.
 * The PDF is opened on demand: srchr is resolved against the current output folder and the file is
 * unlocked through a PDFSecurity implementation that is created on first use.
 */
package com.galdaro.visor.xml.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.security.PDFSecurity;
import com.galdaro.visor.security.PDFSecurityFactory;

import java.io.IOException;
import java.util.Arrays;

public class Slide implements Parcelable {
    private Uri src;
    private Uri fsze;
    private String caption;
    private String id;
    private String srchr;
    private int[] articlesId; //Estos campos están en android para saber a qué artículos está ligada la Slide
    protected Article[] articles;
    
    public int[] getArticlesId() {
        return articlesId;
    }
    public void setArticlesId(int[] articlesId) {
        this.articlesId = articlesId;
    }
    public Article[] getArticles() {
    	return this.articles;
    }
    public void setArticles(Article[] articles){
    	this.articles = articles;
    }
    
    protected PDFSecurity pdfSecurity = null;
    private PDFDoc pdfDoc = null;
    
    /**
     * Starts the Uris from empty strings and the caption as "" because writeToParcel calls
     * toString on the Uris. The setters ignore null for the same reason, which keeps these three
     * fields non-null.
     */
    public Slide(){
    	caption="";
    	src=Uri.parse("");
    	fsze=Uri.parse("");
    }
    
    public Slide(Parcel in){
    	readFromParcel(in);
    }

    public String getCaption() {
        return caption;
    }

    public Uri getFsze() {
        return fsze;
    }
    public Uri getSrc() {
        return src;
    }
    
    public String getSrchr() {
        return srchr;
    }
    public void setSrchr(String srchr) {
        this.srchr = srchr;
    }
    public void setCaption(String caption) {
        if (caption != null) {
            this.caption = caption;
        }
    }
    public void setFsze(String fsze) {
        if (fsze != null) {
            this.fsze = Uri.parse(fsze);
        }
    }
    public void setSrc(String src) {
        if (src != null) {
            this.src = Uri.parse(src);
        }
    }
    
    @Override
    public String toString() {
        return "Slide [artIds=" + articlesId + " src=" + src + ", fsze=" + fsze + ", caption=" + caption + "]";
    }
    /**
     * Resolves fsze against the output folder of the manager's current context by plain string
     * concatenation.
     */
    public String getFszeFullPath() {
        return VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + this.getFsze().toString();
    }

    @Override
    public int describeContents() {
       return 0;
    }
    
    /**
     * Must read fields in exactly the order writeToParcel writes them. id and srchr are not part
     * of the parcel, so a rebuilt slide has neither, and getPdf then loads nothing and leaves
     * pdfDoc null.
     */
    private void readFromParcel(Parcel in){
    	src=Uri.parse(in.readString());
    	fsze=Uri.parse(in.readString());
    	caption=in.readString();
    	articlesId = in.createIntArray();
    	
    	// The parcel yields an Object[], which is copied into a real Article[]; when no array was
    	// written, articles stays null.
    	Object[] articlesArray = in.readArray(Article.class.getClassLoader());
    	
    	if (articlesArray != null) {
    		articles = Arrays.copyOf(articlesArray, articlesArray.length, Article[].class);
    	}
    }
    
    public static final Parcelable.Creator<Slide> CREATOR =new Parcelable.Creator<Slide>() {
		@Override
		public Slide createFromParcel(Parcel source) {
			return new Slide(source);
		}

		@Override
		public Slide[] newArray(int size) {
			return new Slide[size];
		}
	};
    


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(src.toString());
		dest.writeString(fsze.toString());
		dest.writeString(caption);
		dest.writeIntArray(articlesId);
		dest.writeArray(articles);
	}
	
	/**
	 * Unlocks the file again on every call instead of reusing an earlier result. With a null or
	 * empty srchr nothing is loaded, and the last loaded document (or null) is returned.
	 */
	public PDFDoc getPdf() {
	    String pdf_path_1 = null;
	    if (!(getSrchr() == null || getSrchr().isEmpty())) {
	      pdf_path_1 = VisorApp.getContext().getFullPathOutputFolder()+getSrchr();
	      getPdf(pdf_path_1);                            
	    }
	    return pdfDoc;
	}    
	
	/**
	 * Runs a full PDF unlock just to answer the question.
	 */
	public boolean hasPdf() {
		getPdf();
		return pdfDoc != null;
	}
	
	protected void getPdf(String pdfPath_1) {
		// The security implementation is chosen once, from the type reported by the current pager
		// activity, and reused for every later unlock.
		if (this.pdfSecurity == null) {
			this.pdfSecurity = PDFSecurityFactory.createInstance(IPVDualPagerActivity.getInstance().getPDSecurityType());
		}
		
	    try {
	      // On failure pdfDoc is set to null and the error is logged.
	      this.pdfDoc = this.pdfSecurity.unlock(pdfPath_1);
	    } catch (PDFNetException | IOException e) {
	      Log.e("Slide", "Could not unlock " + pdfPath_1, e);
	      this.pdfDoc = null;
	    }                
    
	}
	
	public String getId() {
	    return id;
	  }
	
	public void setId(String id) {
	    this.id = id;
	}
}
