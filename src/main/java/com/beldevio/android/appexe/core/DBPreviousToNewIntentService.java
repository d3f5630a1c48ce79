package com.beldevio.android.appexe.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies the rows of the database kept from before an app update
 * (&lt;dataDir&gt;/previousdatabase/genappdb.db) into the current database
 * (&lt;dataDir&gt;/databases/genappdb.db). Started by AppMgr when the pref is_previous_db_synch of
 * CommSettings is set.
 * <p>
 * Each table that exists in both databases gets the old rows, limited to the columns both tables
 * have. In a table with a primary key an old row replaces the current row with the same key; in a
 * table without one, only old rows not already present are added. Tables and columns that the
 * current database lacks are skipped, and so is a table whose rows the current table rejects.
 * Afterwards the flag is cleared and the old file is deleted; when a database cannot be opened or
 * attached both stay, so the copy runs again at the next start.
 */
public class DBPreviousToNewIntentService extends IntentService {

    private static final String TAG = "dbmigrate";

    public DBPreviousToNewIntentService() {
        super("DBPreviousToNewIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String dataDir = getApplicationInfo().dataDir;
        File previous = new File(dataDir + "/previousdatabase/genappdb.db");
        File current = new File(dataDir + "/databases/genappdb.db");
        if (!previous.isFile() || previous.length() == 0 || !current.isFile()) {
            Logger.info(TAG, "nothing to copy");
            finish(previous);
            return;
        }
        if (copyRows(previous, current)) {
            finish(previous);
        }
    }

    private void finish(File previous) {
        getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("is_previous_db_synch", false).commit();
        if (previous.exists() && !previous.delete()) {
            Logger.warn(TAG, "could not delete " + previous.getPath());
        }
    }

    /**
     * Copies the rows of every shared table from the previous database into the current one.
     *
     * @return false when the databases could not be opened or attached
     */
    private boolean copyRows(File previous, File current) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ATTACH DATABASE ? AS prev", new Object[] { previous.getPath() });
            try {
                List<String> tables = tableNames(db, "prev");
                db.beginTransaction();
                try {
                    for (String table : tables) {
                        try {
                            copyTable(db, table);
                        } catch (SQLException e) {
                            Logger.warn(TAG, "skipped " + table + ": " + e.getMessage());
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.execSQL("DETACH DATABASE prev");
            }
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void copyTable(SQLiteDatabase db, String table) {
        Set<String> currentColumns = new LinkedHashSet<>();
        boolean hasPrimaryKey = readColumns(db, "main", table, currentColumns);
        if (currentColumns.isEmpty()) {
            Logger.info(TAG, "skipped " + table + ": not in the current database");
            return;
        }
        Set<String> previousColumns = new LinkedHashSet<>();
        readColumns(db, "prev", table, previousColumns);

        StringBuilder cols = new StringBuilder();
        for (String column : currentColumns) {
            if (containsIgnoreCase(previousColumns, column)) {
                if (cols.length() > 0) {
                    cols.append(", ");
                }
                cols.append(quote(column));
            }
        }
        if (cols.length() == 0) {
            Logger.info(TAG, "skipped " + table + ": no shared columns");
            return;
        }
        String name = quote(table);
        String sql;
        if (hasPrimaryKey) {
            sql = "INSERT OR REPLACE INTO main." + name + " (" + cols + ") SELECT " + cols + " FROM prev." + name;
        } else {
            sql = "INSERT OR IGNORE INTO main." + name + " (" + cols + ") SELECT " + cols + " FROM prev." + name
                    + " EXCEPT SELECT " + cols + " FROM main." + name;
        }
        db.execSQL(sql);
        Logger.info(TAG, "copied " + table);
    }

    private static List<String> tableNames(SQLiteDatabase db, String schema) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM " + schema + ".sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return names;
    }

    /**
     * Reads the column names of schema.table into columns.
     *
     * @return true when the table has a primary key
     */
    private static boolean readColumns(SQLiteDatabase db, String schema, String table, Set<String> columns) {
        boolean hasPrimaryKey = false;
        Cursor c = db.rawQuery("PRAGMA " + schema + ".table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            int pkIndex = c.getColumnIndex("pk");
            while (c.moveToNext()) {
                columns.add(c.getString(nameIndex));
                if (c.getInt(pkIndex) > 0) {
                    hasPrimaryKey = true;
                }
            }
        } finally {
            c.close();
        }
        return hasPrimaryKey;
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
