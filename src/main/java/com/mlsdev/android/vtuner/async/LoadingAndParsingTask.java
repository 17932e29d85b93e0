/*
 * Fetches one page of a remote XML listing in the background and parses the response twice: into a
 * list of ItemBase through ResponseParser, and into a JSONObject through XMLToJSONParser. Both
 * results go to a LoadingParsingCallback on the UI thread. doInBackground hands the first URL to
 * doQueryAndParseResult, which falls back to a second URL if one was given. connectAndParse puts
 * the page range into the URL before the request. onPostExecute reports failure or success, then
 * starts a new task for the next page while the count read from the first item exceeds the items
 * fetched so far. A task built as manageable registers with TaskManager in its constructor and
 * unregisters after it reports.
 */
package com.mlsdev.android.vtuner.async;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.io.ResponseParser;
import com.mlsdev.android.vtuner.io.XMLToJSONParser;
import com.mlsdev.android.vtuner.utils.DebugLog;
import com.mlsdev.android.vtuner.utils.TaskManager;
import com.mlsdev.android.vtuner.utils.UrlConnectionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public class LoadingAndParsingTask
        extends AsyncTask<String, Object, Object> {

    private final static String TAG = "L&P Task";
    /**
     * Page size: page n covers items (n-1)*50+1 through n*50, so page 3 asks for items 101 to 150.
     */
    private final static int ITEMS_COUNT_PER_PAGE = 50;

    /**
     * Cleared at the end of onPostExecute, so the task keeps no reference to the receiver once it
     * has reported; setCallback can replace it while the task runs.
     */
    private LoadingParsingCallback callback;
    private String currentList;
    private Exception error;
    /**
     * Filled in place by ResponseParser and read by onPostExecute, so results reach the UI thread
     * through this field and not through doInBackground's return value.
     */
    private List<ItemBase> list;
    /**
     * 1-based page number; page 1 tells the callback to clear its existing data (needToClear
     * true), later pages tell it to append.
     */
    private int page;
    /**
     * Filled in place by XMLToJSONParser; doQueryAndParseResult swaps in a fresh object before
     * trying the second URL.
     */
    private JSONObject mJSONObject = new JSONObject();
    private Bundle mBundle = null;
    /**
     * Key under which TaskManager holds this task; it stays null unless the task was built as
     * manageable, which is how onPostExecute knows whether to unregister.
     */
    private String mId;
    private boolean mIsManageable;
    private TaskManager mTaskManager;
    /**
     * Kept so the next-page task can be started with the same primary and fallback URLs.
     */
    private String[] urls;

    /**
     * Both methods run on the UI thread; needToClear is true only for page 1.
     */
    public interface LoadingParsingCallback {

        public void onLoaded(List<ItemBase> list, String listName, boolean needToClear, JSONObject json, Bundle targetBundle);

        public void onFailed(Throwable e, String listName, boolean needToClear, Bundle targetBundle);
    }

    /**
     * Starts at page 1 with no target bundle.
     */
    public LoadingAndParsingTask(LoadingParsingCallback callback, String listName, boolean needListcast) {
        this(callback, listName, 1, needListcast);
    }

    public LoadingAndParsingTask(LoadingParsingCallback callback, String listName, int page, boolean needListcast) {
        this(callback, listName, page, needListcast, null);
    }

    public LoadingAndParsingTask(LoadingParsingCallback callback, String listName, int page, boolean needListcast, Bundle targetBundle) {
        this.currentList = listName;
        this.callback = callback;
        this.page = page;
        this.mIsManageable = needListcast;
        this.mBundle = targetBundle;
        // Registers under a time-based id so onPostExecute can remove exactly this entry later.
        if (mIsManageable) {
            mTaskManager = TaskManager.getInstance();
            mId = "task_id_" + System.currentTimeMillis();
            mTaskManager.addTask(mId, this);
        }
    }

    // Main actions starts for doInBackground
    @Override
    protected List<ItemBase> doInBackground(String... urls) {

        list = new ArrayList<ItemBase>();
        this.urls = urls;
        doQueryAndParseResult(urls[0], list);

        return null;
    }

    /**
     * Only the last failure is stored: if the first URL fails but the second succeeds, no error is
     * recorded; with one URL, its exception is kept.
     */
    private void doQueryAndParseResult(String urlString, List<ItemBase> result) {

        try {
            connectAndParse(urlString);
        } catch (Exception e) {
            Log.e(TAG, "doQueryAndParseResult, catch clause, error: " + e.toString());
            if (urls.length > 1) {

                // fall back to the second url, parsed afresh
                list.clear();
                mJSONObject = new JSONObject();
                try {
                    connectAndParse(urls[1]);
                } catch (Exception e1) {
                    setError(e1);
                }

            } else {
                setError(e);
            }
        }

    }

    /**
     * Both parsers are built over the task's shared list and JSON object, so parsing writes
     * straight into task state; the same response string is parsed once for each parser.
     */
    private void connectAndParse(String url)
            throws IOException, SAXException {

        String result;
        ResponseParser rp = new ResponseParser(list);
        XMLToJSONParser xp = new XMLToJSONParser(mJSONObject);

        url = makeUrlWithPages(url);

        // make request
        result = UrlConnectionService.getStringResponse(url);

        DebugLog.v("P", "Loading from URL:" + url);

        DebugLog.v("Parsing", "Result: " + result);

        // parse response
        Xml.parse(result, rp);
        Xml.parse(result, xp);

    }

    private String makeUrlWithPages(String url) {
        StringBuilder pager = new StringBuilder("startitems=");
        pager.append((page - 1) * ITEMS_COUNT_PER_PAGE + 1);
        pager.append("&enditems=");
        pager.append(page * ITEMS_COUNT_PER_PAGE);
        pager.append("&");
        StringBuilder finalUrl = new StringBuilder(url);
        finalUrl.insert(url.indexOf("mac"), pager.toString());
        DebugLog.v("Url with Pages:", finalUrl.toString());
        return finalUrl.toString().replace("&&", "&").replace("?&", "?");
    }

    /**
     * Keeps the exception for onPostExecute, which decides between onFailed and onLoaded.
     */
    private void setError(Exception error) {
        DebugLog.v(TAG, "Error", error);
        error.printStackTrace();
        this.error = error;
    }

    @Override
    protected void onPostExecute(Object result) {

        DebugLog.e(TAG, "onLoaded()");

        // check if any error occurred
        if (list.isEmpty() && error != null) {
            if (page == 1) {
                callback.onFailed(error, currentList, true, mBundle);
            } else {
                callback.onFailed(error, currentList, false, mBundle);
            }
        } else {
            // -1 marks an empty page and stops paging. With a count of 120: after page 2, 2*50=100
            // < 120, so page 3 starts; after page 3, 150 >= 120, so paging stops.
            int itemsCount = list.isEmpty() ? -1 : list.get(0).getItemCount();

            if (page == 1) {
                callback.onLoaded(list, currentList, true, mJSONObject, mBundle);
            } else {
                callback.onLoaded(list, currentList, false, mJSONObject, mBundle);
            }

            // load next chunk of data
            if (itemsCount != -1 && page * (ITEMS_COUNT_PER_PAGE) < itemsCount) {
                // Each page is a separate task started from the previous one's onPostExecute, so
                // pages load one after another with the same callback, bundle and manageable flag.
                LoadingAndParsingTask lpt = new LoadingAndParsingTask(callback, currentList, (page + 1), mIsManageable, mBundle);
                lpt.execute(urls);
            }
        }

        callback = null;
        if (mId != null) {
            mTaskManager.removeTask(mId);
        }

    }

    public void setCallback(LoadingParsingCallback callback) {
        this.callback = callback;
    }
}
