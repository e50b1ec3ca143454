package com.galdaro.visor.database.upgrade.policies;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cambios de esquema repetibles: solo añaden lo que aún no existe.
 */
class PolicyUtils {

    static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        if (!hasColumn(db, table, column)) {
            // type is appended with no separator, so it must begin with a space: "locked" plus "
            // INTEGER" gives "ADD COLUMN locked INTEGER".
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + type);
        }
    }
}
