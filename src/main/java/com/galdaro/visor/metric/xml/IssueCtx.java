/*
 * Holds the reader's current item and page within an issue and converts them to and from JSON
 * using the PubCtx helpers. toJSON writes an "item" object and a "page" object, leaving out any
 * part that is null. fromJSON reads both back, so a context written by toJSON rebuilds with the
 * same strings. The two parts are optional and independent of each other, and every value is kept
 * as a string, page indexes included.
 */
package com.galdaro.visor.metric.xml;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Posición del lector dentro del issue: item (artículo/sección) y página actuales.
 */
public class IssueCtx implements Serializable, Cloneable {

    private Item mItem;
    private Page mPage;

    public Item getItem() {
        return mItem;
    }

    public void setItem(Item item) {
        mItem = item;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    /**
     * Item and Page are replaced, never changed, by the flow context, so the copy keeps the
     * position it had when cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only the two references, so the copy shares the same Item and Page
        // objects with the original.
        return super.clone();
    }

    public JSONObject toJSON() {
        // PubCtx.object skips null values, so a null part or a null field inside a part is left
        // out of the JSON; for example, a Page with only id "p3" set gives {"page":{"id":"p3"}}.
        return PubCtx.object("item", mItem == null ? null : PubCtx.object("id", mItem.mId, "name", mItem.mName, "sect", mItem.mSect),
                "page", mPage == null ? null : PubCtx.object("id", mPage.mId, "name", mPage.mName, "pageIndexInItem", mPage.mPageIndexInItem,
                        "pageNumber", mPage.mPageNumber, "horzPageIndex", mPage.mHorzPageIndex, "vertPageIndex", mPage.mVertPageIndex));
    }

    /**
     * A null, empty or unreadable text gives an empty context.
     */
    public static IssueCtx fromJSON(String text) {
        // A part is rebuilt only if its object is present in the JSON. A key missing inside that
        // object becomes a null field rather than an empty string, because PubCtx.values checks
        // isNull before reading it.
        IssueCtx ctx = new IssueCtx();
        JSONObject json = PubCtx.parse(text);
        String[] v;
        if ((v = PubCtx.values(json, "item", "id", "name", "sect")) != null) {
            ctx.mItem = new Item(v[0], v[1], v[2]);
        }
        if ((v = PubCtx.values(json, "page", "id", "name", "pageIndexInItem", "pageNumber", "horzPageIndex", "vertPageIndex")) != null) {
            ctx.mPage = new Page(v[0], v[1], v[2], v[3], v[4], v[5]);
        }
        return ctx;
    }

    public static class Item implements Serializable {
        private final String mId;
        private final String mName;
        private final String mSect;

        public Item(String id, String name, String sect) {
            mId = id;
            mName = name;
            mSect = sect;
        }

        public String getSect() {
            return mSect;
        }
    }

    /**
     * horzPageIndex and vertPageIndex are 0-based; pageNumber is 1-based.
     */
    public static class Page implements Serializable {
        public String mId;
        public String mName;
        public String mPageIndexInItem;
        public String mPageNumber;
        public String mHorzPageIndex;
        public String mVertPageIndex;

        public Page(String id, String name, String pageIndexInItem, String pageNumber, String horzPageIndex, String vertPageIndex) {
            mId = id;
            mName = name;
            mPageIndexInItem = pageIndexInItem;
            mPageNumber = pageNumber;
            mHorzPageIndex = horzPageIndex;
            mVertPageIndex = vertPageIndex;
        }

        public String getIdValue() {
            return mId;
        }
    }
}
