/*
 * Adds five columns to the Descargas and PubDescriptors tables as one schema step, all inside a
 * single transaction.
 */
package com.galdaro.visor.database.upgrade.policies;

import android.database.sqlite.SQLiteDatabase;

import com.galdaro.visor.database.upgrade.UpgradeDB;

public class CatDBUpgradePolicy implements UpgradeDB {


    /**
     * ALTER TABLE ADD COLUMN gives existing rows NULL in the new column, since none of these
     * statements declares a default.
     */
    private static final String SQL_ADD_COLUMN_CHECK_DATE = "ALTER TABLE Descargas ADD COLUMN checkdate TEXT";
    private static final String SQL_ADD_COLUMN_ISSUE_URL = "ALTER TABLE Descargas ADD COLUMN absoluteissueurl TEXT";
    private static final String SQL_ADD_COLUMN_HAS_UPDATE = "ALTER TABLE Descargas ADD COLUMN hasupdate INTEGER";
    private static final String SQL_ADD_COLUMN_HAS_UPDATE_PUBDESCRIPTOR = "ALTER TABLE PubDescriptors ADD COLUMN hasupdate INTEGER";
    private static final String SQL_ADD_COLUMN_CHECK_DATE_PUBDESCRIPTOR = "ALTER TABLE PubDescriptors ADD COLUMN checkdate TEXT";

    /**
     * Adds the check date, issue url and update flag columns to the schema
     *
     * @param db database to upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // If any ALTER throws, for example because the column already exists,
        // setTransactionSuccessful is skipped and endTransaction rolls back the columns added
        // before it.
        db.beginTransaction();
        try {
            db.execSQL(SQL_ADD_COLUMN_CHECK_DATE);
            db.execSQL(SQL_ADD_COLUMN_ISSUE_URL);
            db.execSQL(SQL_ADD_COLUMN_HAS_UPDATE);

            db.execSQL(SQL_ADD_COLUMN_CHECK_DATE_PUBDESCRIPTOR);
            db.execSQL(SQL_ADD_COLUMN_HAS_UPDATE_PUBDESCRIPTOR);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
