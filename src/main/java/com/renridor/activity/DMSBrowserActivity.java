/*
 * Browses a DLNA media server's content one container level at a time, lists each level's children
 * and hands music tracks to playback. Work starts in onStartComplete: it takes a browse helper
 * from the application, clones the helper's stack of opened containers and browses the top one.
 * Each browse answer comes back through onBrowseComplete, which posts its work to the UI thread
 * with runOnUiThread. m_browseObjectStack is the current path: a click on a container pushes it,
 * back pops and re-browses the new top, and the stack's contents decide how the list is sorted and
 * whether the letter header shows. With the highlight extra set, the stack saved when the current
 * track started is compared with this path to mark the playing entry or the container that leads
 * to it.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyroza.nadmediatuner.R;
import com.renridor.dlna.processor.DMSProcessor;
import com.renridor.dlna.processor.DMSProcessorImpl;
import com.renridor.dlna.processor.UpnpProcessor;
import com.renridor.dlna.processor.UpnpProcessorImpl;
import com.renridor.dlna.ui.UpnpListenerActivity;
import com.renridor.dlna.util.BaseBrowseHelper;
import com.renridor.dlna.util.CharacterParser;
import com.renridor.dlna.util.ContentTitleSort;
import com.renridor.dlna.util.DMSBrowseHelper;
import com.renridor.dlna.util.PlaybackHelper;
import com.renridor.dlna.util.UpnpDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Registered as listener on whichever DMSProcessor is current; cancelling the progress dialog
 * swaps in a fresh processor, so only one receives results for this activity.
 */
public class DMSBrowserActivity extends UpnpListenerActivity implements DMSProcessor.DMSProcessorListener{		
	private static final String TAG = DMSBrowserActivity.class.getName();
	
	private UpnpProcessor m_upnpProcessor;
	private DMSProcessor m_dmsProcessor;
	private Device m_dmsDevice;
	private DMSBrowseHelper m_browseHelper;
	/**
	 * Path of opened containers from the root; the top is the container whose children are listed.
	 * onStartComplete replaces it with a clone of the helper's stack, so navigating here leaves
	 * the helper's stack untouched until play() hands this one over.
	 */
	private Stack<DIDLObject> m_browseObjectStack = new Stack<DIDLObject>();
	/**
	 * Only assigned when m_needHighlight is true; it is the path saved when the current track was
	 * started, and onBrowseComplete reads it only in that case.
	 */
	private Stack<DIDLObject> m_playObjectStack;
	private boolean m_needHighlight;
	
	private DIDLObjectArrayAdapter m_adapter;
	private ListView m_listView;
	
	/**
	 * Row index of the last click, saved with the list in play() so playback knows which entry of
	 * the list was chosen.
	 */
	private int m_position = 0;
	/**
	 * Entry the list should scroll near after the next browse: the popped container after going
	 * back, or the playing object at start; cleared on every click.
	 */
	private DIDLObject m_scrollObject = null; 
	
	private Dialog m_progressDlg;
	private Animation m_operatingAnim;
	private NadApplication m_myApp;
	
	private ImageButton m_back, m_nowPlaying;
	private TextView m_textHeadLine; // 显示当前List的Browser的path
	private String m_rootHeadLine; //根路径的显示字符串
	private TextView m_listHeader; //显示当前ListView 排序的首个字母
	
	//Handle to update Gui
	private static final int MSG_ON_PLAY_SONG_UPDATED = 208;
	/**
	 * Created while the activity is constructed, so messages run on that thread's looper; listener
	 * callbacks from other threads post here instead of touching views themselves.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what) {
			case MSG_ON_PLAY_SONG_UPDATED:
				// Nothing is marked when the helper reports no playing object.
				DIDLObject obj = m_browseHelper.getPlayDIDLObject();
				if(obj != null) {
					m_adapter.setPlayingID(obj.getId());
					m_adapter.notifyDataSetChanged();			
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Added to the browse helper in onStartComplete and removed in onDestroy.
	 */
	private BaseBrowseHelper.NowPlayingListener m_nowPlayingListener = new BaseBrowseHelper.NowPlayingListener() {	
		@Override
		public void onPlaySongUpdated() {
			handler.sendEmptyMessage(MSG_ON_PLAY_SONG_UPDATED);
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			m_position = position;
			// With no scroll target, getScrollPosition returns 0 and the new level opens at its
			// top.
			m_scrollObject = null;
			
			DIDLObject object = (DIDLObject)m_adapter.getItem(position);	

			// The container is pushed before browsing so that, when the answer arrives, the stack
			// top matches the list shown and the sorting rules see the new level.
			if(object instanceof Container){
				m_browseObjectStack.push(object);
				browse(object);
			}else if (object instanceof Item) {
				// Items are not pushed; the path only ever holds containers.
				play(object);
			}
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//Nothing do in this
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Skipped on an empty list, where getItem(firstVisibleItem) has no row; upper-casing
			// with the English locale keeps letters free of locale-specific case rules.
			if(m_adapter.getList().size() != 0 &&
					m_adapter.isItemHeaderEnable()){
				DIDLObject object = (DIDLObject)m_adapter.getItem(firstVisibleItem);
				m_listHeader.setText(CharacterParser.getSpellingFirst(object.getTitle()).toUpperCase(Locale.ENGLISH));
			}
		}

	};
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// The cancelled browse answers to a processor that no longer has this listener, so its
			// late result is ignored even after going back has started the parent's browse.
			m_dmsProcessor.removeListener(DMSBrowserActivity.this);
			// The old processor keeps running the cancelled browse, but with no listener its late
			// answer never reaches this activity.
			m_dmsProcessor = new DMSProcessorImpl(m_dmsDevice, m_upnpProcessor.getControlPoint());
			m_dmsProcessor.addListener(DMSBrowserActivity.this);
			// Then steps up one level, as the back key would.
			onBackPressed();
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.dmsbrowser_activity);
		
		// Set by the launcher when the browser should mark where the current track sits.
		m_needHighlight = getIntent().getBooleanExtra("EXTRA_NEED_HIGHLIGHT", false);
		m_myApp = (NadApplication)this.getApplication();
		
		//Setup Adapter
		m_adapter = new DIDLObjectArrayAdapter(this, new ArrayList<DIDLObject>());
		
		//Setup ListView
		m_listView = (ListView)findViewById(com.cyroza.nadmediatuner.R.id.listviewServerContent);
		// The adapter starts empty and is refilled by each onBrowseComplete.
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(itemClickListener);
		m_listView.setOnScrollListener(scrollListener);

		//Setup UpnpProcessor	
		m_upnpProcessor = new UpnpProcessorImpl(this);
		
		//Setup GUI
        m_back = (ImageButton) findViewById(com.cyroza.nadmediatuner.R.id.back);
        m_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //Setup m_back Long press event.
        m_back.setLongClickable(true);
        m_back.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press leaves the browser at once, whatever the depth.
                finish();
                overridePendingTransition (com.cyroza.nadmediatuner.R.anim.in_from_left, com.cyroza.nadmediatuner.R.anim.out_to_right);
                // Consumed, so the click does not step back a level as well.
                return true;
            }
        });
        
        m_nowPlaying = (ImageButton) findViewById(com.cyroza.nadmediatuner.R.id.nowplaying);
        m_nowPlaying.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                // Opens the main screen and closes the browser rather than stacking it.
                Intent intent = new Intent(DMSBrowserActivity.this, MainActivity.class);
                startActivity(intent);
    			finish();
    			overridePendingTransition (com.cyroza.nadmediatuner.R.anim.in_from_left, com.cyroza.nadmediatuner.R.anim.out_to_right);
    		}
    	});
        
        m_textHeadLine = (TextView) findViewById(com.cyroza.nadmediatuner.R.id.choosesong);
        m_listHeader = (TextView)findViewById(com.cyroza.nadmediatuner.R.id.listHeader);
		
		//Setup running animation
		m_operatingAnim = AnimationUtils.loadAnimation(this, com.cyroza.nadmediatuner.R.anim.loadani);
		// A linear interpolator keeps the loading spinner turning at a constant speed.
		LinearInterpolator lin = new LinearInterpolator(); 
		m_operatingAnim.setInterpolator(lin);

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The service is bound on every resume; this activity is also registered as listener, and
		// onStartComplete is the callback that begins browsing.
		if(m_upnpProcessor != null){
			m_upnpProcessor.bindUpnpService();
		}
		m_upnpProcessor.addListener(this);
	}
		
	@Override
	protected void onPause(){
		super.onPause();
		if(m_upnpProcessor != null){
			// Without the listener no UPnP callbacks arrive while paused; the service stays bound
			// until onDestroy.
			m_upnpProcessor.removeListener(this);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// The helper is null when start never completed, so there is no listener to remove.
		if(m_browseHelper != null) {
			m_browseHelper.removeListener(m_nowPlayingListener);
		}
		
		if (m_upnpProcessor != null) {
			m_upnpProcessor.unbindUpnpService();
		}
	}
	
	/**
	 * Id "0" is the server's root container, shown with the root headline rather than its title.
	 * The request is asynchronous: the dialog stays up until onBrowseComplete or onBrowseFail
	 * closes it. If issuing it throws, the dialog is closed and a toast is shown, but the already
	 * pushed container stays on the stack.
	 */
	protected void browse(DIDLObject object){
		String id = object.getId();
		Log.i(TAG, "Browse id:" + id);
		
		if(id.equals("0")){
			m_textHeadLine.setText(m_rootHeadLine);
		}else{
			m_textHeadLine.setText(object.getTitle());
		}
		
		showProgressDialog();
		try{
			m_dmsProcessor.browse(id);
		}catch(Throwable t){
			closeProgressDialog();
			Toast.makeText(this, this.getResources().getText(com.cyroza.nadmediatuner.R.string.browseFailed), Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressLint("InflateParams")
	private void showProgressDialog(){
		// Any earlier dialog is closed first so at most one is showing.
		closeProgressDialog();
		m_progressDlg = new Dialog(this, com.cyroza.nadmediatuner.R.style.dialog);
		RelativeLayout view = (RelativeLayout)getLayoutInflater().inflate(com.cyroza.nadmediatuner.R.layout.loadingdialog, null);
		ImageView loadImg = (ImageView) view.findViewById(com.cyroza.nadmediatuner.R.id.rotateImg);
		loadImg.startAnimation(m_operatingAnim);
		m_progressDlg.setContentView(view);
		// Back cancels it and runs cancelListener; touches outside do not.
		m_progressDlg.setCancelable(true);
		m_progressDlg.setCanceledOnTouchOutside(false);
		m_progressDlg.setOwnerActivity(this);
		m_progressDlg.setOnCancelListener(cancelListener);
		try{
			// Showing can throw once the activity's window is gone; the failure is ignored and
			// browsing continues without a dialog.
			m_progressDlg.show();
		}catch (Exception e) {
			
		}
	}
	
	private void closeProgressDialog(){
		// The isShowing check makes repeated closes harmless.
		if((m_progressDlg != null) && m_progressDlg.isShowing()){
			m_progressDlg.dismiss();
		}
	}
	
	private void play(DIDLObject object) {
		Log.i(TAG, "play item title:" + object.getTitle());
		// Only music tracks play; any other item type only gets a toast.
		if(object instanceof MusicTrack) {
			PlaybackHelper currPlayback = m_myApp.getCurrentPlaybackHelper();
			// Without a current playback helper nothing is saved, yet the main screen is still
			// opened.
			if(currPlayback != null){
				currPlayback.setSpotifyPlaying(false);
				// The whole listed level, the clicked index and the path are handed over, so
				// playback can move through this list and a later browser launch can highlight
				// along the saved path.
				m_browseHelper.saveDidlListAndPosition(m_adapter.getList(), m_position);
				m_browseHelper.setBrowseObjectStack(m_browseObjectStack);
				m_myApp.setBrowseHelperSaved(m_browseHelper);
				m_myApp.setPlayNewSong(true);
				currPlayback.setDmsHelper(m_browseHelper);
				currPlayback.setRenderControlEnabled(true);
			}
			Intent intent = new Intent(DMSBrowserActivity.this, MainActivity.class);
            startActivity(intent);
		}else{
			Toast.makeText(getBaseContext(), com.cyroza.nadmediatuner.R.string.formatNotSupported, Toast.LENGTH_SHORT).show();
		}
	}

	/* (non-Javadoc)
	 * @see com.renridor.dlna.processor.DMSProcessor.DMSProcessorListener#onBrowseComplete(java.util.Map)
	 */
	@Override
	public void onBrowseComplete(final Map<String, List<? extends DIDLObject>> data) {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try{
					// Containers are sorted by title and listed before items; items are sorted by
					// sortingDIDLObject according to the path.
					List<DIDLObject> tempContentList = new ArrayList<DIDLObject>();
					m_adapter.clear();
					tempContentList.addAll(data.get("Containers"));
					ContentTitleSort.sort(tempContentList);
					List<DIDLObject> tempItemList = new ArrayList<DIDLObject>();
					tempItemList.addAll(data.get("Items"));
					sortingDIDLObject(tempContentList, tempItemList);
					m_adapter.addAll(tempContentList);
					m_adapter.addAll(tempItemList);
					
					// Index of the current level in both stacks; only that one position is
					// compared, not the whole path.
					int stackPosition = m_browseObjectStack.size() - 1;
					if(m_needHighlight) {
						// Example: play path [root, A, B], browse path [root, A] gives
						// stackPosition 1; both hold A, so B's row is highlighted as the way to
						// the track and no row is marked playing.
						if(m_playObjectStack.size() > m_browseObjectStack.size()) {
							if(m_playObjectStack.get(stackPosition).equals(m_browseObjectStack.get(stackPosition))) {
								m_adapter.setHighlightID(m_playObjectStack.get(stackPosition + 1).getId());
								m_adapter.setPlayingID("");
							}
						} else if(m_playObjectStack.size() == m_browseObjectStack.size()) {
							if(m_playObjectStack.get(stackPosition).equals(m_browseObjectStack.get(stackPosition))) {
								m_adapter.setHighlightID("");
								DIDLObject obj = m_browseHelper.getPlayDIDLObject();
								if (obj != null){
									m_adapter.setPlayingID(obj.getId());			
								}else{
									m_adapter.setPlayingID("");
								}
							}
						} else if(m_playObjectStack.size() < m_browseObjectStack.size()){
							m_adapter.setHighlightID("");
							m_adapter.setPlayingID("");
						}
					}
					m_listView.setAdapter(m_adapter);
					closeProgressDialog();					
					if(m_adapter.isEmpty()){
						Toast.makeText(getApplicationContext(), getResources().getText(com.cyroza.nadmediatuner.R.string.browseNone), Toast.LENGTH_SHORT).show();
					}else{
						// Selection happens only on a non-empty list, after the adapter has been
						// refilled.
						m_listView.setSelection(getScrollPosition());
					}
				}catch (Throwable e) {
				}
			}
		});
	}
	
	/**
	 * Finds m_scrollObject by equals and selects two rows above it so it isn't pinned to the top
	 * edge. Example: found at index 5 gives 3, at index 1 gives 0. A target not in the list leaves
	 * scroll at 0.
	 */
	protected int getScrollPosition() {
		int scroll = 0;
		if(m_scrollObject != null){		
			List<DIDLObject> listObject = m_adapter.getList();
			for(int i=0; i<listObject.size(); i++){
				
				if(m_scrollObject.equals(listObject.get(i))){
					scroll = i;
					break;
				}
			}
			scroll = ((scroll - 2) >=0)? scroll - 2 : 0;
		}
		
		return scroll;
	}
	
	/**
	 * The first matching rule wins: an album anywhere in the path sorts items by track with no
	 * header; genre, artist, playlist or storage folders sort by title with the letter header;
	 * otherwise the header shows only below the first level with more than ten entries. Example:
	 * path of 2 with 8 containers and 5 items gives 13, so the header shows. Containers are sorted
	 * by the caller, not here.
	 */
	private void sortingDIDLObject(List<DIDLObject> contentList, List<DIDLObject> itemList) {
		// container:item = 0:0
		int totalCount = contentList.size() + itemList.size();
		if (totalCount == 0) {
			m_adapter.setItemHeaderEnable(false);
			m_listHeader.setVisibility(View.GONE);
		} else if (isInAlbumFolder()) {
			ContentTitleSort.sortByTrack(itemList);
			m_adapter.setItemHeaderEnable(false);
			m_listHeader.setVisibility(View.GONE);
		} else if (isInGenreFolder()) {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(true);
			m_listHeader.setVisibility(View.VISIBLE);
		} else if (isInArtistFolder()) {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(true);
			m_listHeader.setVisibility(View.VISIBLE);
		} else if (isInPlaylistFolder()) {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(true);
			m_listHeader.setVisibility(View.VISIBLE);
		} else if (isInStorageFolder()) {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(true);
			m_listHeader.setVisibility(View.VISIBLE);
		} else if ((m_browseObjectStack.size() > 1) && (totalCount > 10)) {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(true);
			m_listHeader.setVisibility(View.VISIBLE);
		} else {
			ContentTitleSort.sort(itemList);
			m_adapter.setItemHeaderEnable(false);
			m_listHeader.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Checks every level of the path, so the rule holds anywhere below an album, not only in the
	 * album itself; the four checks below work the same way.
	 */
	private boolean isInAlbumFolder() {
		for(int i = 0; i < m_browseObjectStack.size(); i++) {
			if(m_browseObjectStack.get(i) instanceof MusicAlbum) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInGenreFolder() {
		for(int i = 0; i < m_browseObjectStack.size(); i++) {
			if(m_browseObjectStack.get(i) instanceof MusicGenre) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInArtistFolder() {
		for(int i = 0; i < m_browseObjectStack.size(); i++) {
			if(m_browseObjectStack.get(i) instanceof MusicArtist) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInPlaylistFolder() {
		for(int i = 0; i < m_browseObjectStack.size(); i++) {
			if(m_browseObjectStack.get(i) instanceof PlaylistContainer) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInStorageFolder() {
		for(int i = 0; i < m_browseObjectStack.size(); i++) {
			if(m_browseObjectStack.get(i) instanceof StorageFolder) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.renridor.dlna.processor.DMSProcessor.DMSProcessorListener#onBrowseFail(java.lang.String)
	 */
	@Override
	public void onBrowseFail(final String errorInfo) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					closeProgressDialog();
					new AlertDialog.Builder(DMSBrowserActivity.this)
							.setTitle(
									getResources().getText(
											com.cyroza.nadmediatuner.R.string.errorTitle))
							.setMessage(errorInfo)
							.setPositiveButton(
									getResources().getText(com.cyroza.nadmediatuner.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Confirming the error steps back one level.
											onBackPressed();
										}
									}).show();
				} catch (Throwable t) {

				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// At the root or with no path, back leaves the browser instead of browsing.
		if (m_browseObjectStack.isEmpty()||(m_browseObjectStack.peek().getId().equals("0"))){
			finish();
			overridePendingTransition (com.cyroza.nadmediatuner.R.anim.in_from_left, com.cyroza.nadmediatuner.R.anim.out_to_right);
		}else{
			// The popped container becomes the scroll target, so the parent list reopens near
			// where the user came from.
			m_scrollObject = m_browseObjectStack.pop();
			// When the popped level was the only one, nothing is browsed and the list keeps its
			// content.
			if (!m_browseObjectStack.isEmpty()) {
				browse(m_browseObjectStack.peek());
			}
		}
	}

	@Override
	public void onStartComplete() {
		// The helper is cast to DMSBrowseHelper; without one, nothing is browsed.
		m_browseHelper = (DMSBrowseHelper)m_myApp.getBrowseHelperTemp();
		if(m_browseHelper != null) {
			m_browseHelper.addListener(m_nowPlayingListener);
			if(m_needHighlight) {
				DMSBrowseHelper dmsBrowser = (DMSBrowseHelper)m_myApp.getBrowseHelperSaved();
				// The saved helper's path is what onBrowseComplete compares against.
				m_playObjectStack = dmsBrowser.getBrowseObjectStack();
			}
			
			Device dmsDev = m_browseHelper.getDevice(UpnpDeviceManager.getInstance());
			m_dmsDevice = dmsDev;
			// Cloned so pushes and pops here do not change the helper's own stack.
			m_browseObjectStack = (Stack<DIDLObject>)m_browseHelper.getBrowseObjectStack().clone();
			// Without a device there is nothing to browse, so the browser closes with a toast.
			if(dmsDev == null) {
				Toast.makeText(this, this.getResources().getText(com.cyroza.nadmediatuner.R.string.errorInfo), Toast.LENGTH_SHORT).show();
				this.finish();
			}else{
				//Setup DMSProcessor
				m_dmsProcessor = new DMSProcessorImpl(dmsDev, m_upnpProcessor.getControlPoint());
				if(m_dmsProcessor == null){
					Toast.makeText(this, this.getResources().getText(com.cyroza.nadmediatuner.R.string.errorInfo), Toast.LENGTH_SHORT).show();
					this.finish();
				}else{
					String deviceName = dmsDev.getDetails().getFriendlyName(); 
					// Root headline is the prompt text followed by the server's friendly name.
					m_rootHeadLine = this.getResources().getText(com.cyroza.nadmediatuner.R.string.choosesong) + " " + deviceName;
					m_dmsProcessor.addListener(this);			
					// The first list scrolls near the playing object when it is in that list.
					m_scrollObject = m_browseHelper.getPlayDIDLObject();
					
					//get the top of stack
					DIDLObject object = m_browseObjectStack.peek();
					
					//start to browser this object
					browse(object);
				}
			}
		}
	}
}
