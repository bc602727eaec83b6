/*
 * Keeps one shared database handle for the whole app and routes every table operation through a
 * DBAdapter that callers supply. SetDBADP stores the adapter and opens it, and open and close
 * toggle it afterwards. Each data method passes its arguments through to the adapter unchanged.
 * Exceptions are caught and logged, and the method returns 0 or a null cursor, so a failure looks
 * like "no rows" to the caller.
 */
package com.elbemex.pro.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class DB implements TABLE_NAME
{
    // Singleton : instance는 하나만생성된다.
    private static DB Instance = new DB();
    // DBAdapter : DB와 직접 연결되어 struct query통신을 해주는
    //    것들이 있는 class.
    private DBAdapter dbAdp = null;

    // get Singleton instance
    public static DB GetInstance()
    {
        return Instance;
    }

    private DB() {}

    // 사용될 ADP를 설정하고 DB를 연다.
    // activity 재활성화시 다시 설정해주어야 한다면
    // 예를 들면 activity.onResume() 같은 부분에서
    // 다시 설정해준다.
    public void SetDBADP( DBAdapter db )
    {
        this.dbAdp = db;

        // The database is opened right after the adapter is set, so data methods work straight
        // away. open skips an adapter that is already open, so setting the same adapter again on
        // resume costs nothing.
        this.open();
    }

    // return 이 TRUE이면 DB_ADP가 설정되어있다는 것이다.
    // 보통 사용전에 위 함수를 호출하여 설정안되어 있으면
    // SetDBADP()를 호출해서 DB_ADP를 설정하면 된다.
    public boolean BeingADP()
    {
        if( dbAdp == null )
        {
            return false;
        }
        return true;
    }

    ///////// DB Transaction /////////////////
    public void open()
    {
        // open and close use dbAdp with no null check, so SetDBADP must run first. The isOpen
        // guard makes repeated open or close calls do nothing.
        if( dbAdp.isOpen() == false )
        {
            dbAdp.open();
        }
    }

    public void close()
    {
        if( dbAdp.isOpen() )
        {
            dbAdp.close();
        }
    }

    // Insert/Update/Delete/GetCursor method
    public int Update(String tab, ContentValues list, String where )
    {
        // Any exception is logged and 0 is returned, including the NullPointerException thrown
        // when no adapter is set. A failure therefore cannot be told apart from a where clause
        // that matched nothing.
        int res = 0;

        try
        {
            res = dbAdp.Update(tab, list, where);
        }
        catch( Exception e )
        {
            Log.e("Update/", e.toString());
        }

        return res;
    }

    public long Insert(String tab, ContentValues list )
    {
        // A thrown exception yields 0 here. The adapter's own insert already returns -1 when
        // SQLite rejects the row, so both values mean no row was added.
        long res = 0;

        try
        {
            res = dbAdp.Insert( tab, list );
        }
        catch( Exception e )
        {
            Log.e("Insert:", e.toString());
        }

        return res;
    }

    public Cursor GetCursor(String tab, String[] colum, String where )
    {
        // A null cursor is returned on failure, so callers must null-check it. A cursor that is
        // returned belongs to the caller, who must close it.
        Cursor c = null;

        try
        {
            c = dbAdp.GetTable( tab, colum, where );
        }
        catch( Exception e )
        {
            Log.e("GetCursor:", e.toString());
        }

        return c;
    }

    public Cursor GetCursor(String tab, String[] colum, String where, String limit )
    {
        Cursor c = null;

        try
        {
            c = dbAdp.GetTable( tab, colum, where, limit );
        }
        catch( Exception e )
        {
            Log.e("GetCursor:", e.toString());
        }

        return c;
    }

    public Cursor rawQuery( String sql, String[] selectionArgs )
    {
        Cursor c = null;

        try
        {
            c = dbAdp.rawQuery( sql, selectionArgs );
        }
        catch( Exception e )
        {
            Log.e("rawQuery:", e.toString());
        }

        return c;
    }

    public int Delete( String tab, String where )
    {
        int res = 0;

        try
        {
            res = dbAdp.Delete( tab, where );
        }
        catch( Exception e )
        {
            Log.e("Delete:", e.toString());
        }

        return res;
    }

    public int DeleteAll( String tab )
    {
        int res = 0;

        try
        {
            res = dbAdp.DeleteAll( tab );
        }
        catch( Exception e )
        {
            Log.e("DeleteAll:", e.toString());
        }

        return res;
    }
}
