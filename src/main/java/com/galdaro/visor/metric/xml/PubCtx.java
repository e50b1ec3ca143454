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
        return object("tpu", mTpu == null ? null : object("idSys", mTpu.mIdSys, "id", mTpu.mId, "name", mTpu.mName),
                "pub", mPub == null ? null : object("id", mPub.mId, "storeproductid", mPub.mStoreProductId, "productid", mPub.mProductId,
                        "consumid", mPub.mConsumId, "num", mPub.mNum, "date", mPub.mDate, "name", mPub.mName),
                "edc", mEdc == null ? null : object("id", mEdc.mId, "name", mEdc.mName),
                "addon", mAddon == null ? null : object("id", mAddon.mId, "name", mAddon.mName));
    }

    /**
     * A null, empty or unreadable text gives an empty context.
     */
    public static PubCtx fromJSON(String text) {
        PubCtx ctx = new PubCtx();
        JSONObject json = parse(text);
        String[] v;
        if ((v = values(json, "tpu", "idSys", "id", "name")) != null) {
            ctx.mTpu = new Tpu(v[0], v[1], v[2]);
        }
        if ((v = values(json, "pub", "id", "storeproductid", "productid", "consumid", "num", "date", "name")) != null) {
            ctx.mPub = new Pub(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
        }
        if ((v = values(json, "edc", "id", "name")) != null) {
            ctx.mEdc = new Edc(v[0], v[1]);
        }
        if ((v = values(json, "addon", "id", "name")) != null) {
            ctx.mAddon = new Addon(v[0], v[1]);
        }
        return ctx;
    }

    /**
     * The JSON object of the text, or null when the text is null, empty or unreadable.
     */
    static JSONObject parse(String text) {
        try {
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The values of the keys in the object json holds under part, or null when there is none.
     */
    static String[] values(JSONObject json, String part, String... keys) {
        JSONObject o = json == null ? null : json.optJSONObject(part);
        if (o == null) {
            return null;
        }
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = o.isNull(keys[i]) ? null : o.optString(keys[i]);
        }
        return values;
    }

    /**
     * A JSON object of the keys and values given in turn; a null value leaves its key out.
     */
    static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * An id and a name: an edition or an addon, and the base of the other parts.
     */
    public static class Named implements Serializable {
        final String mId;
        final String mName;

        Named(String id, String name) {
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

    public static class Tpu extends Named {
        private final String mIdSys;

        public Tpu(String idSys, String id, String name) {
            super(id, name);
            mIdSys = idSys;
        }

        public String getIdSys() {
            return mIdSys;
        }
    }

    public static class Pub extends Named {
        private final String mStoreProductId;
        private final String mProductId;
        private final String mConsumId;
        private final String mNum;
        private final String mDate;

        public Pub(String id, String storeproductid, String productid, String consumid, String num, String date, String name) {
            super(id, name);
            mStoreProductId = storeproductid;
            mProductId = productid;
            mConsumId = consumid;
            mNum = num;
            mDate = date;
        }

        public String getDate() {
            return mDate;
        }
    }

    public static class Edc extends Named {
        public Edc(String id, String name) {
            super(id, name);
        }
    }

    public static class Addon extends Named {
        public Addon(String id, String name) {
            super(id, name);
        }
    }
}
