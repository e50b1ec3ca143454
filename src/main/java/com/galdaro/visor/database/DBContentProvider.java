/*
 * Serves the four tables of DBHelper through content URIs under CONTENT_AUTHORITY. Every call
 * matches the URI to a code, getTable turns that code into a table name, and for a row URI
 * itemSelection and itemSelectionArgs add an _id filter. Insert, delete and update notify
 * observers of the URI when they change something, and query registers its cursor for those
 * notifications. onCreate must have run first, since every data method uses the helper it builds;
 * applyBatch sends its operations through these same methods inside one database transaction.
 */
package com.galdaro.visor.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Da acceso a las tablas de DBHelper a través de las URIs de DBClasses. Las URIs
 * de la forma "ruta/<_id>" actúan sobre una sola fila.
 */
public class DBContentProvider extends ContentProvider {

    /**
     * Must match android:authorities of the provider in the manifest.
     */
    public static final String CONTENT_AUTHORITY = "com.galdaro.provider";

    /**
     * Match codes: the hundreds pick the table, and the code one above marks a URI that names a
     * single row, which isItem tests.
     */
    private static final int DOWNLOAD = 100;
    private static final int DOWNLOAD_ID = 101;
    private static final int PUBDESCRIPTORS = 200;
    private static final int PUBDESCRIPTORS_ID = 201;
    private static final int METRIC = 300;
    private static final int METRIC_ID = 301;
    private static final int BILLING = 400;
    private static final int BILLING_ID = 401;

    /**
     * A URI not added below matches NO_MATCH, which getTable and getType reject with
     * UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_DOWNLOAD, DOWNLOAD);
        // The * wildcard accepts any one segment, not only digits; itemSelectionArgs later binds
        // that segment, as it stands, as the _id argument.
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_DOWNLOAD + "/*", DOWNLOAD_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_PUBDESCRIPTORS, PUBDESCRIPTORS);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_PUBDESCRIPTORS + "/*", PUBDESCRIPTORS_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_METRIC, METRIC);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_METRIC + "/*", METRIC_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_BILLING, BILLING);
        sUriMatcher.addURI(CONTENT_AUTHORITY, DBClasses.PATH_BILLING + "/*", BILLING_ID);
    }

    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Returning true tells the platform the provider loaded.
        return true;
    }

    /**
     * The table code and the row code of one kind share a table; any other code throws, so every
     * data method stops here on an unsupported URI before touching the database.
     */
    private static String getTable(int match, Uri uri) {
        switch (match) {
            case DOWNLOAD:
            case DOWNLOAD_ID:
                return DBClasses.DownloadEntry.TABLE_NAME;
            case PUBDESCRIPTORS:
            case PUBDESCRIPTORS_ID:
                return DBClasses.PubDescriptorsEntry.TABLE_NAME;
            case METRIC:
            case METRIC_ID:
                return DBClasses.EventEntry.TABLE_NAME;
            case BILLING:
            case BILLING_ID:
                return DBClasses.BillingEntry.TABLE_NAME;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private static boolean isItem(int match) {
        return match == DOWNLOAD_ID || match == PUBDESCRIPTORS_ID || match == METRIC_ID || match == BILLING_ID;
    }

    /**
     * For a row URI, adds "_id=?" to the selection and the row id in front of its arguments.
     */
    private static String itemSelection(int match, String selection) {
        if (!isItem(match)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
        // filter: "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /**
     * Puts the row id first to match the leading "_id=?" placeholder: for a URI ending in /7 with
     * arguments ["x"] the result is ["7", "x"], and with null arguments it is ["7"].
     */
    private static String[] itemSelectionArgs(int match, Uri uri, String[] selectionArgs) {
        if (!isItem(match)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        // Table codes give the table's CONTENT_TYPE and row codes its CONTENT_ITEM_TYPE.
        switch (sUriMatcher.match(uri)) {
            case DOWNLOAD:
                return DBClasses.DownloadEntry.CONTENT_TYPE;
            case DOWNLOAD_ID:
                return DBClasses.DownloadEntry.CONTENT_ITEM_TYPE;
            case PUBDESCRIPTORS:
                return DBClasses.PubDescriptorsEntry.CONTENT_TYPE;
            case PUBDESCRIPTORS_ID:
                return DBClasses.PubDescriptorsEntry.CONTENT_ITEM_TYPE;
            case METRIC:
                return DBClasses.EventEntry.CONTENT_TYPE;
            case METRIC_ID:
                return DBClasses.EventEntry.CONTENT_ITEM_TYPE;
            case BILLING:
                return DBClasses.BillingEntry.CONTENT_TYPE;
            case BILLING_ID:
                return DBClasses.BillingEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = sUriMatcher.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTable(match, uri));
        Cursor c = builder.query(mDBHelper.getReadableDatabase(), projection, itemSelection(match, selection),
                itemSelectionArgs(match, uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor for the notifyChange calls that the write methods send on this URI,
        // so observers of the cursor learn of later writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        if (isItem(match)) {
            throw new UnsupportedOperationException("Insert needs a table uri: " + uri);
        }
        long id = mDBHelper.getWritableDatabase().insert(getTable(match, uri), null, values);
        // insert returns -1 when the row is not written; then no change is notified and the
        // returned URI ends in -1.
        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        int rows = mDBHelper.getWritableDatabase().delete(getTable(match, uri), itemSelection(match, selection),
                itemSelectionArgs(match, uri, selectionArgs));
        // Observers are told only when at least one row matched, so an empty delete triggers no
        // requery.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        int rows = mDBHelper.getWritableDatabase().update(getTable(match, uri), values, itemSelection(match, selection),
                itemSelectionArgs(match, uri, selectionArgs));
        // As in delete, a notification goes out only when some row changed.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * Applies all the operations in one transaction: if one fails, none is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction in
            // finally rolls every change back before the exception reaches the caller.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
