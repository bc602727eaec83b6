/*
 * Names the history table's columns, fixes their zero-based positions, and builds the statement
 * that creates the table. The d_ values 0 to 4 follow the column order in HISTORY_CREATE_TABLE, so
 * they index a cursor correctly only when it returns every column in that order.
 */
package com.elbemex.pro.db;

public interface TABLE_NAME
{
	//HISTORY tables
	public int d_PK = 0;
	public String f_PK = "pk";
	public int d_DATE = d_PK + 1;
	public String f_DATE = "date";
	public int d_MAX_HR = d_DATE + 1;
	public String f_MAX_HR = "max_hr";
	public int d_MIN_HR = d_MAX_HR + 1;
	public String f_MIN_HR = "min_hr";
	public int d_AVG_HR = d_MIN_HR + 1;
	public String f_AVG_HR = "avg_hr";

	public String HISTORY_TABLE = "history";
	public String HISTORY_CREATE_TABLE =
        "create table "+HISTORY_TABLE+" ("+
            f_PK+" integer primary key autoincrement, "+
            f_DATE+" varchar(64), "+
            f_MAX_HR+" integer default 0, "+
            f_MIN_HR+" integer default 0, "+
            f_AVG_HR+" integer default 0);";
}
