/*
 * Groups buttons so that one target shows at a time. onWillTargetVisible hides the targets of
 * every other child, and onBringTargetToFront raises the other children when the requesting button
 * is always on top. Its articles and article ids are the union of its buttons' articles, computed
 * once and cached. addButton fills mListButton, but both callbacks walk getPageItemChild, so they
 * reach only buttons held in that child list.
 */
package com.galdaro.visor.xml.objects;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ButtonGrp extends PageItem {

    private static final long serialVersionUID = -831059858787090285L;

    private Integer id;

    /**
     * Defaults to "1"; the setter ignores null or empty values, so that default stays.
     */
    private String mAllowselfdeactivate = "1";
    private String mDefault;
    
    private List<Button> mListButton = new ArrayList<Button>();

    public ButtonGrp() {
        super();
        
        // Every group starts with a fixed 900 × 900 region at the origin.
        setRegion(0, 0, 900, 900);
    }

    @Override
    public Integer getId() {
        // Hides the inherited id field and reports 0 while it is unset.
        return id == null ? 0 : id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getDefault() {
        return mDefault;
    }

    public void setDefault(String def) {
        this.mDefault = def;
    }

    public String getAllowselfdeactivate() {
        return mAllowselfdeactivate;
    }

    public void setAllowselfdeactivate(String allowselfdeactivate) {
        if ( !TextUtils.isEmpty(allowselfdeactivate) )
            this.mAllowselfdeactivate = allowselfdeactivate;
    }


    @Override
    public String getIconName(){
        return null;
    }

    public void addButton(Button button) {
        mListButton.add(button);
    }
    
    public List<Button> getListButton() {
        return mListButton;
    }

    public void onWillTargetVisible(Button button) {
        for ( PageItem pi : getPageItemChild() ) {
            // Each child is cast to Button, so a child of any other type throws
            // ClassCastException.
            Button b = (Button) pi;
            if ( button != b )
                b.invisibleView();
        }

    }

    public void onBringTargetToFront(Button button) {
        for ( PageItem pi : getPageItemChild() ) {
            Button b = (Button) pi;
            // The test is on the requesting button: when its alwaysontop is off the loop does
            // nothing, and when it is on every other child is raised.
            if ( button.getAlwaysontop() ) {
                if ( button != b )
                    b.bringViewToFront();
            }
        }
    }

    @Override
    public synchronized int[] getArticlesId() {
        
        // Built once from getArticles. With no buttons, the inherited articlesId value is returned
        // unchanged.
        if ( mListButton.size() > 0 && articlesId == null ) {
            Article[] articleList = getArticles();
            articlesId = new int[articleList.length];
            for ( int i=0; i<articleList.length; i++ ) {
                articlesId[i] = articleList[i].getArtId();
            }
        }

        return articlesId;
    }
    
    @Override
    public Article[] getArticles() {
        
        // Cached after the first call, so buttons added later do not change the result.
        if ( this.articles == null ) {
            
            if ( mListButton.size() == 0 ) {
                this.articles = emptyArticles;
            } else {
                
                // The HashSet drops duplicates and loses order, so buttons with [A,B] and [B,C]
                // give three articles in any order.
                HashSet<Article> resultArticles = new HashSet<Article>();
                for ( Button button : mListButton ) {
                    Article[] articleList = button.getArticles();
                    if ( articleList != null ) {
                        for ( Article article : articleList ) {
                            resultArticles.add(article);
                        }
                    }
                }
                
                this.articles = new Article[resultArticles.size()];
                resultArticles.toArray(this.articles);
                
            }
            
        }
        
        return this.articles;
    }

}
