/*
 * Defines the content URI, MIME types and column names for a stations table served under the
 * authority declared here; StationsDatabase builds its table from these names.
 */
package com.renridor.vtuner.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class StationsContract {

    public static final String CONTENT_AUTHORITY = "com.renridor.vtuner";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
            + CONTENT_AUTHORITY);

    private static final String PATH_STATIONS = "stations";

    /**
     * Package-private column names inherited by Stations; the _ID column comes from BaseColumns.
     */
    interface StationsColumns {
        String NAME = "name";
        String URL = "url";
        String URL_BACKUP = "url_backup";
        String INSTANT_REFRESH = "instant_refresh";
    }

    public static final class Stations implements StationsColumns, BaseColumns {
        /**
         * The authority URI with the stations path appended; item URIs would extend this one.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_STATIONS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.renridor.station";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.renridor.station";

        public static final String DEFAULT_SORT = Stations._ID + " ASC";

        /**
         * The two values stored in the INSTANT_REFRESH integer column.
         */
        public static final int INSTANT_REFRESH_NO_VALUE = 0;
        public static final int INSTANT_REFRESH_YES_VALUE = 1;
    }
}
