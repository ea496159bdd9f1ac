/*
 * Creates a table if it does not already exist, inside a transaction, and rethrows any failure as
 * DatabaseException.
 */
package app.support;

import android.database.sqlite.SQLiteDatabase;

import app.exception.DatabaseException;

public class TableUtils {

    public static void createTable(SQLiteDatabase db, String tableName, String columns, String extras) throws DatabaseException {
        try {
            db.beginTransaction();
            // For example, table "t", columns "a TEXT" and empty extras give "create table if not
            // exists t (a TEXT);".
            String sql = StringUtils.isNotEmpty(extras) ? String.format("create table if not exists %s (%s, %s);", tableName, columns, extras) : String.format("create table if not exists %s (%s);", tableName, columns);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
