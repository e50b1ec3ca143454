package com.galdaro.visor.metric.xml;

import android.text.TextUtils;

import org.json.JSONException;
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
        return super.clone();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (mItem != null) {
                json.put("item", new JSONObject().put("id", mItem.mId).put("name", mItem.mName).put("sect", mItem.mSect));
            }
            if (mPage != null) {
                json.put("page", new JSONObject().put("id", mPage.mId).put("name", mPage.mName)
                        .put("pageIndexInItem", mPage.mPageIndexInItem).put("pageNumber", mPage.mPageNumber)
                        .put("horzPageIndex", mPage.mHorzPageIndex).put("vertPageIndex", mPage.mVertPageIndex));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A null, empty or unreadable text gives an empty context.
     */
    public static IssueCtx fromJSON(String text) {
        IssueCtx ctx = new IssueCtx();
        if (TextUtils.isEmpty(text)) {
            return ctx;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONObject o = json.optJSONObject("item");
            if (o != null) {
                ctx.mItem = new Item(PubCtx.str(o, "id"), PubCtx.str(o, "name"), PubCtx.str(o, "sect"));
            }
            o = json.optJSONObject("page");
            if (o != null) {
                ctx.mPage = new Page(PubCtx.str(o, "id"), PubCtx.str(o, "name"), PubCtx.str(o, "pageIndexInItem"),
                        PubCtx.str(o, "pageNumber"), PubCtx.str(o, "horzPageIndex"), PubCtx.str(o, "vertPageIndex"));
            }
        } catch (JSONException e) {
            return new IssueCtx();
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
