package com.galdaro.visor.database.upgrade.policies;

import android.database.sqlite.SQLiteDatabase;

import com.galdaro.visor.database.upgrade.UpgradeDB;

/**
 * Schema step that DBUpgrader runs for version 3: the publication context column and the Billing
 * table. Columns and tables already present are left as they are.
 */
public class BeeDBUpgradePolicy implements UpgradeDB {

    private static final String SQL_CREATE_BILLING = "CREATE TABLE IF NOT EXISTS Billing (_id INTEGER PRIMARY KEY, "
            + "date DATE, sku TEXT, pubdate TEXT, consumed INTEGER, json TEXT, signature TEXT, type TEXT, verified INTEGER)";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            PolicyUtils.addColumnIfMissing(db, "Descargas", "pubctx", " TEXT");
            db.execSQL(SQL_CREATE_BILLING);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
