/*
 * Opens the app's StationsDatabase on Robolectric's application context, inserts one station and
 * queries it back by name with the contract's default sort, expecting exactly one row with the
 * stored URL.
 */
package com.renridor;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renridor.vtuner.provider.StationsContract;
import com.renridor.vtuner.provider.StationsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stations table is made, and a stored row reads back. */
@RunWith(RobolectricTestRunner.class)
public class StationsDatabaseTest {

    @Test
    public void storesAndReadsStation() {
        SQLiteDatabase db = new StationsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(StationsContract.Stations.NAME, "Jazz FM");
        values.put(StationsContract.Stations.URL, "http://radio.example/jazz");
        // insertOrThrow makes a failed insert, such as a missing table or column, throw and fail
        // the test instead of returning -1.
        db.insertOrThrow(StationsDatabase.Tables.STATIONS, null, values);

        Cursor c = db.query(StationsDatabase.Tables.STATIONS, null, StationsContract.Stations.NAME + " = ?",
                new String[] {"Jazz FM"}, null, null, StationsContract.Stations.DEFAULT_SORT);
        // The result of moveToFirst is not checked; an empty cursor fails at the count assertion
        // on the next line.
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("http://radio.example/jazz", c.getString(c.getColumnIndexOrThrow(StationsContract.Stations.URL)));
        c.close();
    }
}
