package com.galdaro.visor.metric.xml;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Contexto de publicación de un evento: tipo de publicación (tpu), publicación, edición y
 * suplemento. Se guarda como JSON en la base de datos y en el FlowContext.
 */
public class PubCtx implements Serializable {

    private Tpu mTpu;
    private Pub mPub;
    private Edc mEdc;
    private Addon mAddon;

    public Tpu getTpu() {
        return mTpu;
    }

    public void setTpu(Tpu tpu) {
        mTpu = tpu;
    }

    public Pub getPub() {
        return mPub;
    }

    public void setPub(Pub pub) {
        mPub = pub;
    }

    public Edc getEdc() {
        return mEdc;
    }

    public void setEdc(Edc edc) {
        mEdc = edc;
    }

    public Addon getAddon() {
        return mAddon;
    }

    public void setAddon(Addon addon) {
        mAddon = addon;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (mTpu != null) {
                json.put("tpu", new JSONObject().put("idSys", mTpu.mIdSys).put("id", mTpu.mId).put("name", mTpu.mName));
            }
            if (mPub != null) {
                json.put("pub", new JSONObject().put("id", mPub.mId).put("storeproductid", mPub.mStoreProductId)
                        .put("productid", mPub.mProductId).put("consumid", mPub.mConsumId).put("num", mPub.mNum)
                        .put("date", mPub.mDate).put("name", mPub.mName));
            }
            if (mEdc != null) {
                json.put("edc", new JSONObject().put("id", mEdc.mId).put("name", mEdc.mName));
            }
            if (mAddon != null) {
                json.put("addon", new JSONObject().put("id", mAddon.mId).put("name", mAddon.mName));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A null, empty or unreadable text gives an empty context.
     */
    public static PubCtx fromJSON(String text) {
        PubCtx ctx = new PubCtx();
        if (TextUtils.isEmpty(text)) {
            return ctx;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONObject o = json.optJSONObject("tpu");
            if (o != null) {
                ctx.mTpu = new Tpu(str(o, "idSys"), str(o, "id"), str(o, "name"));
            }
            o = json.optJSONObject("pub");
            if (o != null) {
                ctx.mPub = new Pub(str(o, "id"), str(o, "storeproductid"), str(o, "productid"), str(o, "consumid"),
                        str(o, "num"), str(o, "date"), str(o, "name"));
            }
            o = json.optJSONObject("edc");
            if (o != null) {
                ctx.mEdc = new Edc(str(o, "id"), str(o, "name"));
            }
            o = json.optJSONObject("addon");
            if (o != null) {
                ctx.mAddon = new Addon(str(o, "id"), str(o, "name"));
            }
        } catch (JSONException e) {
            return new PubCtx();
        }
        return ctx;
    }

    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    public static class Tpu implements Serializable {
        private final String mIdSys;
        private final String mId;
        private final String mName;

        public Tpu(String idSys, String id, String name) {
            mIdSys = idSys;
            mId = id;
            mName = name;
        }

        public String getIdSys() {
            return mIdSys;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Pub implements Serializable {
        private final String mId;
        private final String mStoreProductId;
        private final String mProductId;
        private final String mConsumId;
        private final String mNum;
        private final String mDate;
        private final String mName;

        public Pub(String id, String storeproductid, String productid, String consumid, String num, String date, String name) {
            mId = id;
            mStoreProductId = storeproductid;
            mProductId = productid;
            mConsumId = consumid;
            mNum = num;
            mDate = date;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDate() {
            return mDate;
        }
    }

    public static class Edc implements Serializable {
        private final String mId;
        private final String mName;

        public Edc(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Addon implements Serializable {
        private final String mId;
        private final String mName;

        public Addon(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }
}
