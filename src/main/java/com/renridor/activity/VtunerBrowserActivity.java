/*
 * Lets the user browse a tree of radio directories and stations, loading each list from a primary
 * and a backup server URL, caching it under a location path key, and handing a chosen station over
 * to playback. When the cache is empty, onCreate runs a chain of calls: fetch a token, then log
 * in, then show the top list and fetch favorites. Otherwise it shows the cached list for the top
 * of mBrowseStack. Opening a folder pushes a path such as "root>Genres" onto mBrowseStack and
 * either shows its cached list or loads it, and going back pops that path. The m_isBrowseCancel
 * flag is shared between the progress dialog and the async callbacks so that a result arriving
 * after a cancel is dropped; the inner adapter keeps its own flag of the same kind for favorite
 * toggling.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.dlna.util.BaseBrowseHelper;
import com.renridor.dlna.util.CloudBrowseHelper;
import com.renridor.dlna.util.PlaybackHelper;
import com.mlsdev.android.vtuner.async.LoadingAndParsingTask;
import com.mlsdev.android.vtuner.async.LoadingAndParsingTask.LoadingParsingCallback;
import com.mlsdev.android.vtuner.async.TokenLoadingTask;
import com.mlsdev.android.vtuner.async.TokenLoadingTask.TokenLoadingCallback;
import com.mlsdev.android.vtuner.data.DirectoryItem;
import com.mlsdev.android.vtuner.data.DisplayItem;
import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.data.ItemWithUrl;
import com.mlsdev.android.vtuner.data.PreviousItem;
import com.mlsdev.android.vtuner.data.RadioStationItem;
import com.mlsdev.android.vtuner.data.ShowOnDemandItem;
import com.mlsdev.android.vtuner.data.ShowOverallItem;
import com.mlsdev.android.vtuner.utils.Cache;
import com.mlsdev.android.vtuner.utils.UrlBuilder;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Browser helper activity for V-tuner
 */
public class VtunerBrowserActivity extends Activity {

    /**
     * Cache key and stack entry for the top list; getNextLocation returns it only when the stack
     * is empty.
     */
    private static final String ROOT_LOCATION = "root";
    /**
     * Substring test on stack entries and keys; the login callback never caches lists whose key
     * contains it, so onCreate does not try to restore such an entry from the cache.
     */
    private static final String RECENTLY_PLAYED = "Recently Played";
    /**
     * Substring that marks the Favorites list, both on the stack and as the key passed to
     * mCache.removeAll after a favorite toggle.
     */
    private static final String FAVORITE = "Favorites";
    /**
     * Joins the parent path and a child title into one cache key, e.g. "root" and "Jazz" give
     * "root>Jazz".
     */
    private static final String SPLIT_LOCATION = ">";
    
    /**
     * Application object that carries the browse helper between screens and supplies the current
     * playback helper.
     */
    private NadApplication m_myApp;
    
    private LoadingAndParsingTask mDataLoader;

    /**
     * Holds the list, position and stack that are handed to playback; it is taken over from the
     * application when one is available there.
     */
    private CloudBrowseHelper m_browseHelper;
    //for going back to parent browse list
    private Stack<String> mBrowseStack;
    /**
     * Spinner dialog shown while a browse, token or login request runs; cancelling it goes through
     * cancelListener.
     */
    private Dialog m_progressDlg;
    /**
     * Rotation animation loaded once and shared by the browse dialog and the favorite dialog.
     */
    private Animation m_operatingAnim = null;

    /**
     * Set when the progress dialog is cancelled; the next browse, token or login callback clears
     * it and ignores its result, so one cancel discards exactly one pending result.
     */
    private boolean m_isBrowseCancel;

    /**
     * Shared cache singleton that maps location paths to item lists and also tracks favorites.
     */
    private Cache mCache;

    private TextView m_textHeadLine;
    private ListView m_listView;
    private ImageButton m_back;
    private ImageButton m_nowPlaying;
    /**
     * Position of the row that was tapped last; playRadioStation saves it with the list.
     */
    private int m_position;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        this.setContentView(R.layout.dmsbrowser_activity);
        
        // Cast is valid only while the manifest names NadApplication as the application class.
        m_myApp = (NadApplication) this.getApplication();
        // Must run before any browseFromCache call, because that method casts the adapter
        // installed here.
        setViewResources();
                
        m_operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loadani);
        LinearInterpolator lin = new LinearInterpolator();
        m_operatingAnim.setInterpolator(lin);
        mCache = Cache.getInstance();
            
        //get browse helper and browse stack from temp field in application
        BaseBrowseHelper baseBrowser = m_myApp.getBrowseHelperTemp();
        // Clones the stack, so pops done in this screen do not change the helper's own stack until
        // playRadioStation writes it back.
        if (baseBrowser != null && baseBrowser instanceof CloudBrowseHelper) {
            m_browseHelper = (CloudBrowseHelper)baseBrowser;
            mBrowseStack = (Stack<String>) m_browseHelper.getBrowseStack().clone();
        } else {
            m_browseHelper = new CloudBrowseHelper();
            mBrowseStack = new Stack<String>();
        }
        
        // An empty cache means nothing has been loaded yet, so the token, login and favorites
        // chain runs; otherwise the previous location is restored from the cache.
        if (mCache.IsEmpty()) {
            setRetrieveToken();//get token, login, setFavorite
        } else {
            if (mBrowseStack.size() == 0) {
                mBrowseStack.push(ROOT_LOCATION);
                browseFromCache(mBrowseStack.peek());
            } else {
                // Recently Played lists are not cached by the login callback, so that entry is
                // dropped and its parent list is shown instead.
                if (mBrowseStack.peek().contains(RECENTLY_PLAYED)) {
                    mBrowseStack.pop();
                    browseFromCache(mBrowseStack.peek());
                } else {
                    browseFromCache(mBrowseStack.peek());
                }
            }
        } 
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Fills the list from the cache entry for location and highlights the station held by the
     * browse helper, if it holds one. When the entry is missing, a toast is shown and the list
     * stays as it was.
     */
    private void browseFromCache(String location) {
        if (!mCache.IsEmpty() && mCache.getList(location) != null) {
            VtunerListItemsAdapter dataAdapter = (VtunerListItemsAdapter) m_listView.getAdapter();
            ItemBase item = m_browseHelper.getItem();
            if (item != null && item instanceof RadioStationItem) {
                RadioStationItem radio = (RadioStationItem)item;
                dataAdapter.setHighlightID(radio.getName());
            } else {
                dataAdapter.setHighlightID("");
            }
        
            dataAdapter.setData(mCache.getList(location));
            // Setting the same adapter again makes the ListView rebuild all rows from the new
            // data.
            m_listView.setAdapter(dataAdapter);
        } else {
            Toast.makeText(getApplicationContext(), 
                    getResources().getText(R.string.browseNone), 
                    Toast.LENGTH_SHORT).show();
        }
    }
    private TokenLoadingTask mTokenLoadingTask;
    /**
     * First link of the startup chain: the token callback calls loginToServer, and the login
     * callback then calls getFavoriteFromServer.
     */
    private void setRetrieveToken() {
        showProgressDialog();
        
        //load token
        mTokenLoadingTask = new TokenLoadingTask(new TokenLoadingCallback(){
             @Override
             public void onLoaded(String token) {
                 // The dialog was cancelled during the token request, so the flag is consumed and
                 // login is not started.
                 if (m_isBrowseCancel) {
                     m_isBrowseCancel = false;
                 } else {
                     // Gives the token to UrlBuilder before login, since loginToServer builds its
                     // URLs through the same UrlBuilder instance.
                     UrlBuilder.getInstance().setMacValue(VtunerBrowserActivity.this, token);
                     loginToServer();
                 }
             }
             @Override
            public void onFailed(Throwable t) {
                 if (m_isBrowseCancel) {
                     m_isBrowseCancel = false;
                 } else {
                     // Only the dialog is closed here; the stack is empty at this point, so the
                     // user is left on an empty list.
                     closeProgressDialog();
                     Toast.makeText(getApplicationContext(), 
                               getResources().getText(R.string.browseFailed), 
                               Toast.LENGTH_SHORT).show();
                 }
            }});
        // The task receives the primary URL first and the backup URL second.
        mTokenLoadingTask.execute(new String[] {"http://radio.example/setupapp/partner/asp/browsexml/loginXML.asp?token=0", 
                "http://radio-backup.example/setupapp/partner/asp/browsexml/loginXML.asp?token=0"});
    }
    
    private void setViewResources(){
        m_listView = (ListView) this.findViewById(R.id.listviewServerContent);
        // Installs an empty adapter; every later refresh casts getAdapter() to this class and
        // swaps its data.
        m_listView.setAdapter(new VtunerListItemsAdapter(VtunerBrowserActivity.this, new ArrayList<ItemBase>()));
        
        m_textHeadLine = (TextView) this.findViewById(R.id.choosesong);
        m_textHeadLine.setText(getResources().getText(R.string.choosestation));
        
        m_back = (ImageButton) this.findViewById(R.id.back);
        m_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button shares the stack-popping logic of the hardware back
                // key.
                onBackPressed();
            }
        });
        
        m_back.setLongClickable(true);
        m_back.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press leaves the browser at once, whatever the stack depth.
                VtunerBrowserActivity.this.finish();
                VtunerBrowserActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);                
                // Consumed, so the click does not step back a level as well.
                return true;
            }
        });
        
        m_nowPlaying = (ImageButton) this.findViewById(R.id.nowplaying);
        m_nowPlaying.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen and closes the browser without saving the browse state;
                // only playRadioStation saves it.
                Intent intent = new Intent(VtunerBrowserActivity.this, MainActivity.class);
                startActivity(intent);
                VtunerBrowserActivity.this.finish();
                VtunerBrowserActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });
    }
    
    @SuppressLint("InflateParams")
    private void showProgressDialog() {
        // Clears any earlier cancel so that it cannot swallow this request's result, and closes an
        // open dialog so that only one is shown.
        m_isBrowseCancel = false;
        closeProgressDialog();

        m_progressDlg = new Dialog(this, R.style.dialog);
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.loadingdialog, null);
        ImageView loadImg = (ImageView)view.findViewById(R.id.rotateImg);
        loadImg.startAnimation(m_operatingAnim);

        m_progressDlg.setContentView(view);
        // The back key can cancel the dialog but a touch outside cannot; a cancel runs
        // cancelListener.
        m_progressDlg.setCancelable(true);
        m_progressDlg.setCanceledOnTouchOutside(false);
        m_progressDlg.setOwnerActivity(this); 
        m_progressDlg.setOnCancelListener(cancelListener);
        
        // Showing fails if the activity window is no longer valid; the error is ignored and the
        // request goes on without a spinner.
        try {
            m_progressDlg.show();
        } catch (Exception e) {
            //ignore failure to show the dialog
        }
    }
    
    private void closeProgressDialog() {
        if (m_progressDlg != null && m_progressDlg.isShowing()) {
            m_progressDlg.dismiss();
        }
    }
    
    /**
     * Marks the pending request as cancelled and steps back, which pops the location pushed for
     * it; during startup the stack is empty, so the activity finishes.
     */
    private OnCancelListener cancelListener = new OnCancelListener() {             
        @Override
        public void onCancel(DialogInterface dialog) {
            m_isBrowseCancel = true;
            onBackPressed();
        }
    };

    /**
     * Sets the request parameters from this context before building the URL, so each call uses
     * current values.
     */
    protected String addMacToUrl(String url) {
        UrlBuilder ub = UrlBuilder.getInstance();

        // set request parameters and build the url with the mac added
        ub.setRequestParameters(this);
        return ub.getRequestUrlAndr(url);
    }
    
    /**
     * When a playback helper exists, saves the shown list, the tapped position and the browse
     * stack into the browse helper, stores the helper in the application and flags a new song. The
     * main screen is started in every case, and this activity stays on the back stack.
     */
    protected void playRadioStation(RadioStationItem radio) {
        PlaybackHelper currPlayback = m_myApp.getCurrentPlaybackHelper();
        if (currPlayback != null) {
            currPlayback.setSpotifyPlaying(false);
            //save browse list and current playing position
            VtunerListItemsAdapter dataAdapter = (VtunerListItemsAdapter) m_listView.getAdapter();
            // The position comes from m_position, which the row click handler sets before it calls
            // this method.
            m_browseHelper.saveItemListAndPosition(dataAdapter.getData(), m_position);
            m_browseHelper.setBrowseStack(mBrowseStack);
            
            m_myApp.setBrowseHelperSaved(m_browseHelper);
            m_myApp.setPlayNewSong(true);
            
            currPlayback.setDmsHelper(m_browseHelper);
            currPlayback.setRenderControlEnabled(false);
        }
        //show on mainactivity (net radio playlist)
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
     
    /**
     * Builds the child path from the item's title or name and pushes it before loading, so that a
     * later failure or cancel can pop it. For example, with "root" on top and DirectoryItem
     * "Genres", "root>Genres" is pushed. Item types not tested below get an empty title, which
     * gives "root>".
     */
    private void browseItemWithUrl(ItemWithUrl itemWithUrl) {
        String itemLocation = "";
        if (itemWithUrl instanceof DirectoryItem) {
            DirectoryItem dirItem = (DirectoryItem)itemWithUrl;
            itemLocation = dirItem.getTitle();
        } else if (itemWithUrl instanceof ShowOnDemandItem) {
            ShowOnDemandItem showItem = (ShowOnDemandItem)itemWithUrl;
            itemLocation = showItem.getName();
        } else if (itemWithUrl instanceof ShowOverallItem) {
            ShowOverallItem showItem = (ShowOverallItem)itemWithUrl;
            itemLocation = showItem.getShowName();
        } 

        //setup stack and cache key tree for current browse list
        String nextLocation = getNextLocation(itemLocation);        
        mBrowseStack.push(nextLocation);

        //if locate cache then use it
        if (mCache.getList(nextLocation) != null) {
            browseFromCache(nextLocation);
        } else {
            //else browse from server
            browseFromServer(itemWithUrl.getUrl(), itemWithUrl.getUrlBackUp(), nextLocation);
        }
    }

    private void browseFromServer(String url, String urlBackUp, String location) {
        // Resets the cancel flag, so this request's result is shown unless the dialog is cancelled
        // again.
        showProgressDialog();

        //load data from beta and back up url
        mDataLoader = new LoadingAndParsingTask(loadingParsingCallback, location, false);
        // location is passed through the task to loadingParsingCallback, which uses it as the
        // cache key.
        mDataLoader.execute(new String[] { addMacToUrl(url), addMacToUrl(urlBackUp) });
    }
    
    /**
     * Runs at most once per cache, guarded by hasGetFavorite. A success drops the leading entry
     * and records every radio station as a favorite. A failure leaves the flag false, so the next
     * login tries again.
     */
    private void getFavoriteFromServer() {
        if (!mCache.hasGetFavorite()) {
            new LoadingAndParsingTask(new LoadingAndParsingTask.LoadingParsingCallback() {
                @Override
                public void onLoaded(List<ItemBase> data, String lastUrl, boolean firstPage, JSONObject json,
                        Bundle extra) {
                    mCache.setHasGetFavorite(true);
                    // remove previous item from item list
                    data.remove(0);
                    for (ItemBase item : data) {
                        if (item instanceof RadioStationItem) {
                            mCache.addFavorite((RadioStationItem)item);
                        }
                    }
                }
                @Override
                public void onFailed(Throwable e, String lastUrl, boolean firstPage, Bundle extra) {
                }
            }, "", false).execute(new String[] {addMacToUrl("http://radio.example/setupapp/partner/asp/browsexml/FavXML.asp?empty="),
                    addMacToUrl("http://radio-backup.example/setupapp/partner/asp/browsexml/FavXML.asp?empty=")});
        }
    }
    
    /**
     * With an empty stack the title is ignored and "root" is returned; otherwise the title is
     * appended to the current top with ">".
     */
    private String getNextLocation(String title) {
        final String location;
        
        if (mBrowseStack.size() == 0) {
            location = ROOT_LOCATION;
        } else {
            String currLocation = mBrowseStack.peek();
            location = currLocation + SPLIT_LOCATION + title;
        }
        return location;
    }
    
    //when click back button, pop stack
    @Override
    public void onBackPressed() {
        // display previous browse list
        if (!mBrowseStack.empty()) {
            // Drops the current location. If none is left the activity finishes; otherwise the
            // parent's cached list is shown.
            mBrowseStack.pop();
        }
        if (mBrowseStack.empty()) {
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        } else {
            // A missing cache entry gives null, which the adapter's getCount turns into an empty
            // list instead of a crash.
            List<ItemBase> dataList = mCache.getList(mBrowseStack.peek());
            VtunerListItemsAdapter dataAdapter = (VtunerListItemsAdapter) m_listView.getAdapter();
            dataAdapter.setData(dataList);
            m_listView.setAdapter(dataAdapter);
        }
    }

    /**
     * Renders directory, station, show and text rows, sends row taps back to the activity, and
     * adds or removes station favorites with its own spinner and cancel flag.
     */
    class VtunerListItemsAdapter extends BaseAdapter {
        
        private LayoutInflater m_inflater = null;
        private Context m_context;
        private List<ItemBase> data;
        /**
         * Spinner shown while a favorite add or remove request runs.
         */
        private Dialog m_favDlg;
        /**
         * Set by cancelling m_favDlg; the next favorite callback consumes it and drops its result.
         */
        private boolean m_isFavCancel;
        //name of the currently playing station to highlight
        private String highlightID = "";
        public VtunerListItemsAdapter(Context context, List<ItemBase> objects) {
            m_context = context;
            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = objects;
        }

        public void setData(List<ItemBase> data) {
            this.data = data;
        }
        
        public List<ItemBase> getData() {
            return data;
        }

        /*
         * This method returns the number of items in the list
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return data == null ? 0 : data.size();
        }

        /*
         * This method returns the data at the given position of the list
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Returns null when there is no list, and otherwise fails for positions outside 0 to
            // getCount()-1.
            return data == null ? null : data.get(position);
        }

        /*
         * This method returns the position as the item id
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({ "ViewHolder", "InflateParams" })
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused, so colors and
            // visibility set below always start from the layout defaults for each row.
            View view = m_inflater.inflate(R.layout.dmscontent_listview_item, null, false);
            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) view.findViewById(R.id.itemHeader);
            holder.title = (TextView)view.findViewById(R.id.itemName);
            holder.icon = (ImageView)view.findViewById(R.id.itemIcon);

            // Captured as final for the click listeners, which act on this row's item.
            final ItemBase item = data.get(position);

            //set click listener of listview item
            holder.title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before branching so that playRadioStation saves the tapped position
                    // along with the list.
                    m_position = position;

                    // Folders and shows open a sublist; stations start playback. Any other type
                    // ignores the tap.
                    if (item instanceof ItemWithUrl) {
                        browseItemWithUrl((ItemWithUrl)item);
                    } else if (item instanceof RadioStationItem) {
                        //go to play song from server
                        playRadioStation((RadioStationItem)item);
                    }
                }
            });

            // The header view is hidden for every row type.
            holder.header.setVisibility(View.GONE);
            
            //set text info of listview item
            if (item instanceof DirectoryItem) {
                DirectoryItem dirItem = (DirectoryItem)item;
                holder.title.setText(dirItem.getTitle());
                holder.icon.setImageResource(R.drawable.music_container);
            } else if (item instanceof RadioStationItem) {
                RadioStationItem radioItem = (RadioStationItem)item;
                setRadioItemView(holder, radioItem);
            } else if (item instanceof ShowOnDemandItem) {
                ShowOnDemandItem demItem = (ShowOnDemandItem)item;
                holder.title.setText(demItem.getName());
                holder.icon.setImageResource(R.drawable.music_container);
            } else if (item instanceof DisplayItem) {
                DisplayItem dispItem = (DisplayItem)item;
                holder.title.setText(dispItem.getText());
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * A row counts as playing only when highlightID is not empty and equals the station name;
         * it then gets the highlight color, bold text and the "2" icon set. The favorite icon
         * variant follows mCache.isFavorite. A tap on the icon adds a favorite and a long press
         * removes one.
         */
        private void setRadioItemView(ViewHolder holder, final RadioStationItem item) {
            holder.title.setText(item.getName());
            
            //if current playing song is same as item then show highlight
            if (!highlightID.equals("") && highlightID.equals(item.getName())) {
                holder.title.setTextColor(m_context.getResources().getColor(R.color.highlightcolor));
                holder.title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                if (mCache.isFavorite(item)) {
                    holder.icon.setImageResource(R.drawable.music_radio2_fav);
                } else {
                    holder.icon.setImageResource(R.drawable.music_radio2);
                }
            }
            else {
                holder.title.setTypeface(Typeface.DEFAULT);
                if (mCache.isFavorite(item)) {
                    holder.icon.setImageResource(R.drawable.music_radio_fav);
                } else {
                    holder.icon.setImageResource(R.drawable.music_radio);
                }
            }
            
            holder.icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only adds; tapping an icon that is already a favorite does nothing.
                    if (!mCache.isFavorite(item)) {
                        //show progress dialog
                        showFavDialog();
                        String favBookmark = getFavBookmarkUrl(item);
                        UrlBuilder ub = UrlBuilder.getInstance();
                        ub.setRequestParameters(m_context);
                        String url = ub.getRequestUrlAndr(favBookmark);
                        // The station id is passed as the task's identifier, and the callback
                        // receives it as id to find the row.
                        new LoadingAndParsingTask(loadingParsingCallback, item.getStationId(), false).execute(
                                new String[] {url});
               }
            }});
            
            holder.icon.setLongClickable(true);
            holder.icon.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mCache.isFavorite(item)) {
                        //show progress dialog
                        showFavDialog();
                        String favBookmark = getFavBookmarkUrl(item);
                        UrlBuilder ub = UrlBuilder.getInstance();
                        ub.setRequestParameters(m_context);
                        String url = ub.getRequestUrlAndr(favBookmark);
                        new LoadingAndParsingTask(loadingParsingCallback, item.getStationId(), false).execute(
                                new String[] {url});
                    }
                    // The long press is consumed even when the station is not a favorite and
                    // nothing was sent.
                    return true;
                }});
        }
        
        /*
         * This method checks whether the bookmark URL contains RemoveFavs.asp
         */
        private boolean isFavorite(String bookmark) {
            // Null or empty input gives false, an AddFav.asp link gives false, a RemoveFavs.asp
            // link gives true, and any other text gives false.
            boolean isFav = false;
            if (!TextUtils.isEmpty(bookmark)) {
                if (bookmark.contains("AddFav.asp")) {
                    isFav = false;
                } else if (bookmark.contains("RemoveFavs.asp")) {
                    isFav = true;
                }
            }
            return isFav;
        }

        private void setViewHolder(View view) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.header = (TextView) view.findViewById(R.id.itemHeader);
            viewHolder.title = (TextView) view.findViewById(R.id.itemName);
            viewHolder.icon = (ImageView)view.findViewById(R.id.itemIcon);
            // Stores the holder as the view's tag so the child views can be looked up without
            // searching again.
            view.setTag(viewHolder);
        }

        private class ViewHolder {
            TextView header;
            TextView title;
            ImageView icon;
        }
        
        public void setHighlightID(String highlightID) {
            this.highlightID = highlightID;
        }
        
        //switch the bookmark between its add-favorite and remove-favorite form
        private void updateBookmarkUrl(RadioStationItem radioItem, boolean isFav) {
            String bookmarkUrl = radioItem.getBookmark();
            if (isFav) {
               //favorite item: replace stationid or showid with ID
               if (bookmarkUrl.contains("stationid")) {
                   bookmarkUrl = bookmarkUrl.replace("stationid", "ID");
                   bookmarkUrl += "&ShowID=0&sFavName=My%5F%5FFavorites";
               } else {
                   bookmarkUrl = bookmarkUrl.replace("showid", "ID");
                   bookmarkUrl += "&sFavName=My%5F%5FFavorites";
               }
               bookmarkUrl = bookmarkUrl.replace("AddFav.asp", "RemoveFavs.asp");
            } else {
                if (bookmarkUrl.contains("ShowID")) {
                    bookmarkUrl = bookmarkUrl.replace("ID", "stationid"); 
                    bookmarkUrl = bookmarkUrl.replace("&Showstationid=0&sFavName=My%5F%5FFavorites", "");
                } else {
                    bookmarkUrl = bookmarkUrl.replace("ID", "showid");
                    bookmarkUrl = bookmarkUrl.replace("&sFavName=My%5F%5FFavorites", "");
                }
                bookmarkUrl = bookmarkUrl.replace("RemoveFavs.asp", "AddFav.asp");
            }
            radioItem.setBookmark(bookmarkUrl);
        }
        
        /**
         * Picks the request from the cache's current state: AddFav.asp with stationid for a
         * station that is not a favorite, or RemoveFavs.asp with ID and the favorites list name
         * for one that is.
         */
        private String getFavBookmarkUrl(RadioStationItem item) {
            boolean isFav = mCache.isFavorite(item);
            final String stationId = item.getStationId();
            String bookmarkUrl;
            if (!isFav) {
                bookmarkUrl = "http://radio.example/setupapp/partner/asp/browsexml/AddFav.asp?empty=&stationid="
                        + stationId;
            } else {
                bookmarkUrl = "http://radio.example/setupapp/partner/asp/browsexml/RemoveFavs.asp?empty=&ID="
                        + stationId + "&sFavName=My%5F%5FFavorites";
            }
            return bookmarkUrl;
        }
        
        /**
         * Finds the first station in the shown list whose id matches, ignoring case, and adds it
         * to or removes it from the cached favorites; if no row matches, nothing changes.
         */
        private void updateFavoriteCache(String stationId, boolean isAdded) {
            RadioStationItem radioItem = null;
            ItemBase removeItem = null;
            for (ItemBase item : data) {
                if (item instanceof RadioStationItem) {
                    RadioStationItem tmpItem = (RadioStationItem)item;
                    if (tmpItem.getStationId().equalsIgnoreCase(stationId)) {
                        radioItem = tmpItem;
                        removeItem = item;
                        break;
                    }
                }
            }
            
            if (radioItem != null) {
                if (isAdded) {
                    mCache.addFavorite(radioItem);
                } else {
                    mCache.removeFavorite(radioItem);
                    //remove favorite from current favorite list
                    if (!mBrowseStack.isEmpty() && mBrowseStack.peek().contains(FAVORITE)) {
                        data.remove(removeItem);
                    }
                }
            }
        }

        @SuppressLint("InflateParams")
        private void showFavDialog() {
            // Unlike the browse dialog, cancelling this one only sets m_isFavCancel; the browse
            // stack is not changed.
            m_isFavCancel = false;
            closeFavDialog();

            m_favDlg = new Dialog(VtunerBrowserActivity.this, R.style.dialog);
            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.loadingdialog, null);
            ImageView loadImg = (ImageView)view.findViewById(R.id.rotateImg);
            loadImg.startAnimation(m_operatingAnim);

            m_favDlg.setContentView(view);
            m_favDlg.setCancelable(true);
            m_favDlg.setCanceledOnTouchOutside(false);
            m_favDlg.setOwnerActivity(VtunerBrowserActivity.this); 
            m_favDlg.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    m_isFavCancel = true;
                }});
            
            try {
                m_favDlg.show();
            } catch (Exception e) {
                //ignore failure to show the dialog
            }
        }
        
        private void closeFavDialog() {
            if (m_favDlg != null && m_favDlg.isShowing()) {
                m_favDlg.dismiss();
            }
        }
        
        /**
         * Reads the server's answer from the first entry, which is cast to DisplayItem: "Added" or
         * "Removed", ignoring case, updates the favorites and shows a toast. For any other text
         * the favorites are not changed, but the FAVORITE entries are still cleared, the rows
         * redrawn and the dialog closed.
         */
        private LoadingParsingCallback loadingParsingCallback = new LoadingParsingCallback() {
            @Override
            public void onLoaded(List<ItemBase> data, final String id, boolean firstPage, JSONObject json,
                    Bundle extra) {
                if (m_isFavCancel) {
                    m_isFavCancel = false;
                } else {
                    DisplayItem item = (DisplayItem)data.get(0);
                    String opt = item.getText();
                    if (opt.equalsIgnoreCase("Added")) {
                        updateFavoriteCache(id, true);
                        Toast.makeText(m_context, 
                                m_context.getResources().getText(R.string.addFav), 
                                Toast.LENGTH_LONG).show();
                    } else if (opt.equalsIgnoreCase("Removed")) {
                        updateFavoriteCache(id, false);
                        Toast.makeText(m_context, 
                                m_context.getResources().getText(R.string.removeFav), 
                                Toast.LENGTH_LONG).show();
                    }
                    //if add or remove favorite then update favorite cache list
                    mCache.removeAll(FAVORITE);
                    
                    // notify to listview for showing updated cache
                    VtunerListItemsAdapter dataAdapter = (VtunerListItemsAdapter) m_listView
                            .getAdapter();
                    // Redraws the rows so that the star icons follow the new favorite state.
                    dataAdapter.notifyDataSetChanged();
                    closeFavDialog();
                }
            }

            @Override
            public void onFailed(Throwable t, String id, boolean firstPage, Bundle extra) {
                if (m_isFavCancel) {
                    m_isFavCancel = false;
                } else {
                    closeFavDialog();
                    Toast.makeText(m_context, 
                               m_context.getResources().getText(R.string.addfavfailed), 
                               Toast.LENGTH_SHORT).show();
                }
            }
        };
   }
    
    /**
     * Handles results of browseFromServer; location is the cache key pushed in browseItemWithUrl.
     * It drops the leading entry and all PreviousItem rows. The first page replaces the cached
     * list and the shown list; later pages are appended to the cached list and the view is told to
     * refresh.
     */
    private LoadingParsingCallback loadingParsingCallback = new LoadingParsingCallback() {
        @Override
        public void onLoaded(List<ItemBase> list, String location, boolean firstPage, JSONObject json,
                Bundle extra) {
            if (m_isBrowseCancel) {
                m_isBrowseCancel = false;
            } else {
                closeProgressDialog();
                // remove previous item from item list
                list.remove(0);

                //skip previous items
                List<ItemBase> dataList = new ArrayList<ItemBase>();
                for (ItemBase item : list)
                    if (!(item instanceof PreviousItem)) {
                        dataList.add(item);
                    }
                
                VtunerListItemsAdapter dataAdapter = (VtunerListItemsAdapter) m_listView.getAdapter();
                if (firstPage) {
                    // The filtered list is both stored in the cache and shown, so the cache and
                    // the adapter hold the same list object.
                    mCache.addList(location, dataList);
                    dataAdapter.setData(dataList);
                    m_listView.setAdapter(dataAdapter);
                } else {
                    mCache.appendToList(location, dataList);
                    dataAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailed(Throwable t, String location, boolean firstPage, Bundle extra) {
            // On failure, after the toast, a back step pops the location that was pushed for this
            // load, which shows the parent again or finishes the activity when the stack becomes
            // empty.
            if (m_isBrowseCancel) {
                m_isBrowseCancel = false;
            } else {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), 
                           getResources().getText(R.string.browseFailed), 
                           Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }

    };
    
    private LoadingAndParsingTask mLoadingParsingTask;
    /**
     * Builds both login URLs after setting the request parameters, so they include the token
     * stored by setRetrieveToken. On success the directory items become the first browse level.
     */
    private void loginToServer() {        
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(this);

        final String url = ub.getRequestUrlAndr("http://radio.example/setupapp/partner/asp/browsexml/loginXML.asp?");
        final String urlBackUp = ub.getRequestUrlAndr("http://radio-backup.example/setupapp/partner/asp/browsexml/loginXML.asp?");
        mLoadingParsingTask = new LoadingAndParsingTask(new LoadingAndParsingTask.LoadingParsingCallback() {

            @Override
            public void onLoaded(List<ItemBase> data, String lastUrl, boolean firstPage, JSONObject json, 
                    Bundle extra) {
                // Runs before the cancel check, so favorites are fetched even if the user
                // cancelled the login dialog.
                getFavoriteFromServer();
                
                if (m_isBrowseCancel) {
                    m_isBrowseCancel = false;
                } else {
                    closeProgressDialog();
                    // remove previous item from item list
                    data.remove(0);
                    
                    //a leading display item means there is no directory list
                    if (!(data.get(0) instanceof DisplayItem)) {
                        List<ItemBase> itemList = new ArrayList<ItemBase>();        
                        for (ItemBase i : data){
                            if (i instanceof DirectoryItem)
                                itemList.add(i);
                        } 
                        
                        VtunerListItemsAdapter itemAdapter = (VtunerListItemsAdapter) m_listView.getAdapter();
                        if(firstPage){
                            // The key returned by the task becomes the bottom stack entry, so
                            // every later path from getNextLocation starts with it.
                            mBrowseStack.push(lastUrl);
                            itemAdapter.setData(itemList);

                            //except "Recently Played" list, others save to cache
                            if (!lastUrl.contains(RECENTLY_PLAYED)) {
                                mCache.addList(lastUrl, itemList);
                            } 
                            m_listView.setAdapter(itemAdapter);

                        } else {
                            if (!lastUrl.contains(RECENTLY_PLAYED)) {
                                mCache.appendToList(lastUrl, itemList);
                            }
                            itemAdapter.notifyDataSetChanged();
                        }  
                    }
                }
            }
            
            @Override
            public void onFailed(Throwable e, String lastUrl, boolean firstPage, Bundle extra) {
               
                if (m_isBrowseCancel) {
                    m_isBrowseCancel = false;
                } else {
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), 
                               getResources().getText(R.string.browseFailed), 
                               Toast.LENGTH_SHORT).show();
                }
            }
            

        }, ROOT_LOCATION, false);
        
        // The primary login URL is tried first and the backup second, as in the other requests.
        mLoadingParsingTask.execute(new String[] {url, urlBackUp});
    }
}
