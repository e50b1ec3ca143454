/*
 * Creates, inside one transaction, the two base tables: Descargas with the issue's names, dates,
 * paths and read flag, and PubDescriptors with one row per file, whose downloadId refers to
 * Descargas.internalId. IF NOT EXISTS lets the step run on a database that already has them.
 */
package com.galdaro.visor.database.upgrade.policies;

import android.database.sqlite.SQLiteDatabase;

import com.galdaro.visor.database.upgrade.UpgradeDB;

/**
 * Schema step that DBUpgrader runs for version 1: the download and descriptor tables. The later
 * steps add the remaining columns and tables.
 */
public class InitialUpgradePolicy implements UpgradeDB {

    private static final String SQL_CREATE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS Descargas (_id INTEGER PRIMARY KEY, "
            + "publicationname TEXT, editionname TEXT, internalId TEXT, publicationdate DATE, issuepath TEXT, "
            + "coverpath TEXT, downloaddate DATE, read INTEGER)";
    private static final String SQL_CREATE_PUBDESCRIPTORS = "CREATE TABLE IF NOT EXISTS PubDescriptors (_id INTEGER PRIMARY KEY, "
            + "downloadId TEXT, fileurl TEXT, downloaded INTEGER, fileType INTEGER, precalculatedsize INTEGER, "
            + "FOREIGN KEY (downloadId) REFERENCES Descargas (internalId))";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // If either CREATE throws, endTransaction runs without setTransactionSuccessful and
        // neither table is kept.
        db.beginTransaction();
        try {
            // PubDescriptors is created before the table it references; SQLite accepts this
            // because a foreign key is checked only when rows are written.
            db.execSQL(SQL_CREATE_PUBDESCRIPTORS);
            db.execSQL(SQL_CREATE_DOWNLOAD);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
