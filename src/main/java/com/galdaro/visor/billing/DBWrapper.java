/*
 * Static access to the Billing table of store purchases through the app's ContentResolver. Rows
 * are mapped to and from BillingPurchase objects. A row read back keeps its _id in the object, and
 * insertPurchased stores the new row id there. updatePurchased later uses that id to find the row,
 * falling back to the sku and publication date when there is none.
 */
package com.galdaro.visor.billing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a la tabla Billing con las compras hechas en la store.
 */
public class DBWrapper {

    /**
     * SKUs match regardless of letter case.
     */
    private static final String SKU_CLAUSE = "sku=? COLLATE NOCASE";

    private static ContentResolver getContentResolver() {
        return VisorApp.getInstance().getContentResolver();
    }

    /**
     * @return the first purchase of the sku for that publication date, or null if there is none
     */
    public static BillingPurchase selectOnePurchased(String sku, String pubDate) {
        List<BillingPurchase> list = selectPurchased(sku, pubDate);
        // Because results are ordered by _id, the first match is the row with the lowest id.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null pubDate selects the purchases of the sku for any publication date.
     */
    public static List<BillingPurchase> selectPurchased(String sku, String pubDate) {
        String selection = SKU_CLAUSE;
        String[] args = new String[]{sku};
        // With a publication date, only purchases of that sku and that date match.
        if (pubDate != null) {
            selection += " AND pubdate=?";
            args = new String[]{sku, pubDate};
        }
        List<BillingPurchase> list = new ArrayList<>();
        // Sorted by _id so the result order is stable.
        Cursor c = getContentResolver().query(DBClasses.BillingEntry.CONTENT_URI, null, selection, args, "_id");
        // A null cursor gives an empty list rather than null.
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            BillingPurchase p = new BillingPurchase();
            p.id = c.getLong(c.getColumnIndex("_id"));
            p.setDate(c.getLong(c.getColumnIndex("date")));
            p.setSKU(c.getString(c.getColumnIndex("sku")));
            p.setPubDateStr(c.getString(c.getColumnIndex("pubdate")));
            // Booleans are stored as 1 or 0; any other value reads as false.
            p.setConsumed(c.getInt(c.getColumnIndex("consumed")) == 1);
            p.setJSON(c.getString(c.getColumnIndex("json")));
            p.setSignature(c.getString(c.getColumnIndex("signature")));
            p.setType(c.getString(c.getColumnIndex("type")));
            p.setVerified(c.getInt(c.getColumnIndex("verified")) == 1);
            list.add(p);
        }
        // The cursor is closed only after every row has been copied into objects.
        c.close();
        return list;
    }

    /**
     * Inserts the purchase and keeps its new row id in it, so later updates address that row.
     */
    public static void insertPurchased(BillingPurchase purchase) {
        Uri res = getContentResolver().insert(DBClasses.BillingEntry.CONTENT_URI, purchase.toContentValues());
        // The new id is parsed from the returned Uri; if it cannot be parsed, -1 is kept and later
        // updates fall back to sku and date.
        purchase.id = LangUtils.Integer.valueOfWithDefaultValue(DBClasses.BillingEntry.getBillingId(res), -1);
    }

    /**
     * Updates the row of the purchase, or, for a purchase never inserted, the rows with its sku and
     * publication date.
     */
    public static void updatePurchased(BillingPurchase purchase) {
        // A positive id means the row is known, so only that row changes.
        if (purchase.id > 0) {
            getContentResolver().update(DBClasses.BillingEntry.CONTENT_URI, purchase.toContentValues(),
                    "_id=?", new String[]{String.valueOf(purchase.id)});
        } else if (purchase.sku != null && purchase.pubDate != null) {
            getContentResolver().update(DBClasses.BillingEntry.CONTENT_URI, purchase.toContentValues(),
                    SKU_CLAUSE + " AND pubdate=?", new String[]{purchase.sku, purchase.pubDate});
        }
    }

    public static void deleteAll() {
        // A null selection removes every purchase row.
        getContentResolver().delete(DBClasses.BillingEntry.CONTENT_URI, null, null);
    }

    public static class BillingPurchase {
        /**
         * -1 marks a purchase not yet stored or whose row id is unknown.
         */
        private long id = -1;
        private long date;
        private String sku;
        private String pubDate;
        private boolean consumed;
        private String json;
        private String signature;
        private String type;
        private boolean verified;

        public void setDate(long date) {
            this.date = date;
        }

        public void setSKU(String sku) {
            this.sku = sku;
        }

        public void setPubDateStr(String pubDate) {
            this.pubDate = pubDate;
        }

        public void setJSON(String json) {
            this.json = json;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setConsumed(boolean consumed) {
            this.consumed = consumed;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public boolean isVerified() {
            return verified;
        }

        /**
         * The id is not part of the values, so inserts let the provider assign _id and updates
         * never change it.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("sku", sku);
            values.put("pubdate", pubDate);
            values.put("consumed", consumed ? 1 : 0);
            values.put("json", json);
            values.put("signature", signature);
            values.put("type", type);
            values.put("verified", verified ? 1 : 0);
            return values;
        }
    }
}
