/*
 * Stand-in for the Cocos2d-x engine's local storage (a whole engine, not rebuilt here): a
 * key/value table in an SQLite database of the app.
 */
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class Cocos2dxLocalStorage {

    private static SQLiteDatabase sDatabase;
    private static String sTableName;

    public static boolean init(String dbName, String tableName) {
        sTableName = tableName;
        // A later activity in the same process opens the storage again; the earlier one is done.
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = Cocos2dxHelper.getActivity().openOrCreateDatabase(dbName, 0, null);
        sDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    public static void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        sDatabase.replace(sTableName, null, values);
    }
}
