/*
 * Opens or creates stations.db through SQLiteOpenHelper and creates a stations table from the
 * column names in StationsContract. Any version change drops the table and recreates it empty, so
 * raising DATABASE_VERSION discards every saved station.
 */
package com.renridor.vtuner.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StationsDatabase extends SQLiteOpenHelper {

    public interface Tables {
        String STATIONS = "stations";
    }

    private static final String TAG = "StationsDatabase";

    private static final String DATABASE_NAME = "stations.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The constructor of this class should be provided
     * with a context, necessary to open or create the database.
     *
     * @param context the context to be used to open or create database
     */
    public StationsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID auto-increments; name and url are required, while the backup URL and the
        // instant-refresh flag may be null.
        db.execSQL("CREATE TABLE " + Tables.STATIONS + " ("
                + StationsContract.Stations._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + StationsContract.Stations.NAME + " TEXT NOT NULL,"
                + StationsContract.Stations.URL + " TEXT NOT NULL,"
                + StationsContract.Stations.URL_BACKUP + " TEXT,"
                + StationsContract.Stations.INSTANT_REFRESH + " INTEGER);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion +
                " to " + newVersion + ", which will destroy all old data");
        // Dropping before onCreate is required, because CREATE TABLE without IF NOT EXISTS fails
        // if the table is still there.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS);
        onCreate(db);
    }
}
