/*
 * Creates and opens a local SQLite database with two tables, one of check-in point records and one
 * of dates with time spans and reasons. The tables are made on first open and rebuilt empty
 * whenever the version rises.
 */
package com.zalberex.bsymail.common.component;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DBName = "guardDB.db";
    //数据库名称, 表名，資料庫版本
    private static final int DBVersion = 1;
    private static final String pointTable = "pointTB";
    private static final String reasonTable = "reasonTB";

    public DBHelper(Context context) {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade reuse this method after its drops; an SQLException is only
        // printed, so the open goes on without the tables.
        try {
            //onCreate=如果資料庫沒有建立時,會呼叫這個方法,並建立設定的資料庫
            db.execSQL("CREATE TABLE IF NOT EXISTS " + pointTable +
                    "( _id INTEGER PRIMARY KEY AUTOINCREMENT, IsCheckin TEXT, PointId TEXT, Area TEXT, UUID TEXT, Major TEXT, Minor TEXT, BeaconTime TEXT, CheckinStatus TEXT, Pict TEXT, Rotation TEXT, PointDes TEXT, Date TEXT, BP REAL, MacAddress TEXT );"
            );
            //_id,Date,StartTime,EndTime,Reason
            db.execSQL("CREATE TABLE IF NOT EXISTS " + reasonTable +
                    "( _id INTEGER PRIMARY KEY AUTOINCREMENT, Date TEXT, StartTime TEXT, EndTime TEXT, Reason TEXT );"
            );
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version rise wipes the rows of both tables before recreating them.
        db.execSQL("DROP TABLE IF EXISTS " + pointTable);
        db.execSQL("DROP TABLE IF EXISTS " + reasonTable);
        onCreate(db);
    }
}
