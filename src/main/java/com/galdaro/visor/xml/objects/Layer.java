/*
 * Groups the overlay objects of one page layer as a single PageItem. Each added overlay is given
 * this layer as its parent. The layer's articles are the union of its overlays' articles with
 * duplicates removed, computed on first request and cached in fields inherited from PageItem.
 * getArticlesId derives its ids from that cached array.
 */
package com.galdaro.visor.xml.objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 
 * Object which handle each layer info. 
 *
 */
public class Layer extends PageItem {

    private static final long serialVersionUID = -3389842474511382591L;

    // Attributes
    private Integer id;

    /**
     * Kept in insertion order; objects added after the first getArticles call are not reflected in
     * the cached articles.
     */
    private List<ObjectOverlay> mObjects = new ArrayList<ObjectOverlay>();


    @Override
    public Integer getId() {
        return this.id == null ? 0 : this.id;
    }
    
    @Override
    public void setId(Integer id) {
        this.id = id;
    }
    
    public void addObjectOverlay(ObjectOverlay objOverlay){
        // Sets the back-reference before storing, so the overlay knows its layer as soon as it is
        // in the list.
        objOverlay.setParentLayer(this);
        mObjects.add(objOverlay);
    }

    public List<ObjectOverlay> getObjects() {
        return mObjects;
    }
    
    
    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public String toString() {
        return "Layer [mObjects=" + mObjects + "]";
    }

    @Override
    public synchronized int[] getArticlesId() {
        // Ids are built only once and only when overlays exist; with no overlays the inherited
        // value is returned unchanged.
        if (mObjects.size() > 0 && articlesId == null) {
            Article[] articles = getArticles();
            articlesId = new int[articles.length];
            for (int i = 0; i < articles.length; i++) {
                articlesId[i] = articles[i].getArtId();
            }
        }
        return articlesId;
    }

    @Override
    public Article[] getArticles() {
        if (this.articles == null) {
            // An empty layer gets the shared emptyArticles array instead of a new empty one.
            if (mObjects.size() == 0) {
                this.articles = emptyArticles;
            } else {
                // Duplicates across overlays collapse by Article equals and hashCode, and the
                // resulting order follows the set, not the overlay order.
                HashSet<Article> result = new HashSet<Article>();
                for (ObjectOverlay object : mObjects) {
                    Article[] articles = object.getArticles();
                    if (articles != null) {
                        for (Article article : articles) {
                            result.add(article);
                        }
                    }
                }

                this.articles = new Article[result.size()];
                result.toArray(this.articles);

            }
        }
        return this.articles;
    }

}
