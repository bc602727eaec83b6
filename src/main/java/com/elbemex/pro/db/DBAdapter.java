/*
 * Owns the SQLite file ElbeMex.db through a nested SQLiteOpenHelper that creates the history table
 * on first use. open fetches the writable database once and caches it in db. Every table method
 * works on that cached handle, so open must come first. close releases the helper and nulls the
 * field, which makes isOpen report false until the next open.
 */
package com.elbemex.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//	TABLE create(),insert(),delete(),update()
//  select(),DB open(),DB close()
public class DBAdapter
{

    private static final String DATABASE_NAME = "ElbeMex.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db = null;
    private final Context context;
    private DatabaseHelper DBHelper;

    // Constructor
    public DBAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper( this.context );
        db = null;
    }
    static private class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // A null cursor factory gives the default cursors. Version 1 is compared with the
            // version stored in the file to decide whether onCreate or onUpgrade runs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Runs only when the file has no schema yet. It creates the single history table from the
         * shared statement.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // CREATE TABLE
            db.execSQL( TABLE_NAME.HISTORY_CREATE_TABLE );
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion)
        {
            onCreate( db );
        }
    }

    public DBAdapter open() throws SQLException
    {
        if( db == null )
        {
            // getWritableDatabase can create the file, or throw if it cannot be opened. Caching
            // the result means later open calls reuse the same handle.
            db = DBHelper.getWritableDatabase();
        }

        return this;
    }

    public boolean isOpen()
    {
        if( db == null )
        {
            return false;
        }

        return true;
    }

    public void close()
    {
        DBHelper.close();
        db = null;
    }

    public void CreateTable( String sql_query )
    {
        db.execSQL(sql_query);
    }

    public void DropTable( String tab )
    {
        db.execSQL( "DROP TABLE IF EXISTS " + tab );
    }

    public long Insert( String tab, ContentValues list )
    {
        return db.insert(tab, null, list );
    }

    public int Update( String tab, ContentValues list, String where )
    {
        // The where arguments are null, so any values must already be written into the where
        // string. A null where updates every row. The return value is the number of rows changed.
        return db.update(tab, list, where, null );
    }

    public Cursor GetTable( String tab, String[] colum, String where )
    {
        return db.query(
            tab, colum, where, null, null, null, null, null);
    }

    public Cursor GetTable( String tab, String[] colum, String where, String limit )
    {
        // limit is the text of the SQL LIMIT clause, for example "10". A null limit returns all
        // matching rows.
        return db.query(
            tab, colum, where, null, null, null, null, limit);
    }

    public Cursor rawQuery( String sql, String[] selectionArgs )
    {
        return db.rawQuery( sql, selectionArgs );
    }

    public int Delete( String tab, String where )
    {
        return db.delete( tab, where, null );
    }

    public int DeleteAll( String tab )
    {
        // A null where clause removes every row, and the return value counts them.
        return db.delete( tab, null, null );
    }
}
