package com.galdaro.visor.database.upgrade.policies;

import android.database.sqlite.SQLiteDatabase;

import com.galdaro.visor.database.upgrade.UpgradeDB;

/**
 * Schema step that DBUpgrader runs for version 2: the lock and PDF security columns and the
 * Metric table. Columns and tables already present are left as they are.
 */
public class AntDBUpgradePolicy implements UpgradeDB {

    private static final String SQL_CREATE_METRIC = "CREATE TABLE IF NOT EXISTS Metric (_id INTEGER PRIMARY KEY, "
            + "json TEXT, insert_date DATE, delivered INTEGER, position TEXT)";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            PolicyUtils.addColumnIfMissing(db, "Descargas", "locked", " INTEGER");
            PolicyUtils.addColumnIfMissing(db, "Descargas", "pdfsecurityversion", " INTEGER");
            db.execSQL(SQL_CREATE_METRIC);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
