package com.galdaro.visor.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

/**
 * Paso de esquema que lleva la base de datos a una versión concreta.
 */
public interface UpgradeDB {
    void onUpgrade(SQLiteDatabase db);
}
