/*
 * Creates and versions the app's SQLite database "data.db" through SQLiteOpenHelper, building its
 * schema from the DBClasses name constants. On first creation onCreate runs the four CREATE TABLE
 * statements. When the stored version differs from DATABASE_VERSION, onUpgrade or onDowngrade
 * passes both versions to DBUpgrader. The type constants start with a space and COMMA_SEP ends
 * with one, so they join directly onto column names.
 */
package com.galdaro.visor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdaro.visor.database.upgrade.DBUpgrader;

public class DBHelper extends SQLiteOpenHelper {
    public static final String COMMA_SEP = ", ";
    public static final String INT_TYPE = " INTEGER";
    /**
     * SQLite gives a column declared DATE NUMERIC affinity; it has no separate date storage class.
     */
    public static final String DATE_TYPE = " DATE";
    /**
     * SQLite has no boolean storage class, so boolean columns are declared INTEGER.
     */
    public static final String BOOLEAN_TYPE = " INTEGER";
    public static final String TEXT_TYPE = " TEXT";
    public static final String DATABASE_NAME = "data.db";
    /**
     * Set to DBVersions.CAT (4); raising it makes SQLiteOpenHelper call onUpgrade on an existing
     * database at its next open, and lowering it calls onDowngrade.
     */
    public static final int DATABASE_VERSION = DBVersions.CAT;

    /**
     * The last column is followed by COMMA_SEP because a FOREIGN KEY table constraint comes next;
     * it ties downloadId to Descargas.internalId rather than to _id.
     */
    private static final String SQL_CREATE_PUBLICATIONDESCRIPTORS_TABLE =
            "CREATE TABLE " + DBClasses.PubDescriptorsEntry.TABLE_NAME + " (" +
                    DBClasses.PubDescriptorsEntry._ID + " INTEGER PRIMARY KEY, " +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_DOWNID + TEXT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_FILEURL + TEXT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_DOWNL + INT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_FILETYPE + INT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_PRECSIZE + INT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_CHECK_DATE + TEXT_TYPE + COMMA_SEP +
                    DBClasses.PubDescriptorsEntry.COLUMN_NAME_HAS_UPDATE + INT_TYPE + COMMA_SEP +
                    " FOREIGN KEY (" + DBClasses.PubDescriptorsEntry.COLUMN_NAME_DOWNID + ") REFERENCES " +
                    DBClasses.DownloadEntry.TABLE_NAME + " (" + DBClasses.DownloadEntry.COLUMN_NAME_ID + ")" +
                    ")";

    /**
     * HAS_UPDATE is the last column and has no COMMA_SEP after it, so a column added at the end
     * must add a separator before itself.
     */
    public static final String SQL_CREATE_DOWNLOAD_TABLE =
            "CREATE TABLE " + DBClasses.DownloadEntry.TABLE_NAME + " (" +
                    DBClasses.DownloadEntry._ID + " INTEGER PRIMARY KEY, " +
                    DBClasses.DownloadEntry.COLUMN_NAME_PUBNAME + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_EDITIONNAME + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_PUBDATE + DATE_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_ISSUEPATH + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_COVERPATH + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_DOWNLOADDATE + DATE_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_READ + INT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_LOCKED + INT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_PDFSECURITYVERSION + INT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_PUBCTX + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_CHECK_DATE + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_ABSOLUTE_ISSUE_URL + TEXT_TYPE + COMMA_SEP +
                    DBClasses.DownloadEntry.COLUMN_NAME_HAS_UPDATE + INT_TYPE +
                    " )";
    /**
     * Uses MetricColumns directly rather than EventEntry; both resolve to the same names.
     */
    private static final String SQL_CREATE_METRIC_TABLE =
            "CREATE TABLE " + DBClasses.MetricColumns.TABLE_NAME + " (" +
                    DBClasses.MetricColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBClasses.MetricColumns.COLUMN_NAME_JSON + TEXT_TYPE + COMMA_SEP +
                    DBClasses.MetricColumns.COLUMN_NAME_INSERT_DATE + DATE_TYPE + COMMA_SEP +
                    DBClasses.MetricColumns.COLUMN_NAME_DELIVERED + BOOLEAN_TYPE + COMMA_SEP +
                    DBClasses.MetricColumns.COLUMN_NAME_POSITION + TEXT_TYPE +
                    ")";
    /**
     * The consumed and verified flags are INTEGER columns, so they hold numbers.
     */
    private static final String SQL_CREATE_BILLING_TABLE =
            "CREATE TABLE " + DBClasses.BillingColumns.TABLE_NAME +
                    "(" +
                    DBClasses.BillingColumns._ID + " INTEGER PRIMARY KEY, " +
                    DBClasses.BillingColumns.COLUMN_NAME_DATE_BILLING + DATE_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_SKU_BILLING + TEXT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_PUBDATE_BILLING + TEXT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_CONSUMED_BILLING + INT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_JSON_BILLING + TEXT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_SIGNATURE_BILLING + TEXT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_TYPE_BILLING + TEXT_TYPE + COMMA_SEP +
                    DBClasses.BillingColumns.COLUMN_NAME_VERIFIED_BILLING + INT_TYPE +
                    ")";

    /**
     * The null CursorFactory selects the default cursor; the database file is opened or created
     * only on the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context){
        super(context,DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database has no version yet, inside a transaction opened by
     * SQLiteOpenHelper, so a failing statement leaves no tables and no version set. PubDescriptors
     * is created before Descargas, which SQLite allows because a foreign-key parent table does not
     * have to exist at CREATE time.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PUBLICATIONDESCRIPTORS_TABLE);
        db.execSQL(SQL_CREATE_DOWNLOAD_TABLE);
        db.execSQL(SQL_CREATE_METRIC_TABLE);
        db.execSQL(SQL_CREATE_BILLING_TABLE);
    }

    /**
     * Receives oldVersion below newVersion, for example 2 and 4 for a database last opened at ANT;
     * the migration steps are in DBUpgrader.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBUpgrader.upgrade(db, oldVersion, newVersion);
    }

    /**
     * Without this override SQLiteOpenHelper's default throws on a downgrade; here DBUpgrader
     * receives oldVersion above newVersion, for example 4 and 3.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Si existe downgrade es suficiente con hacer las mismas mutaciones que al upgrade en el mismo orden.
        onUpgrade(db, oldVersion, newVersion);
    }
}
