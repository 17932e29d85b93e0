/*
 * Shows this phone's music, the internet radio entry and the media servers found through the UPnP
 * processor, and opens the matching browser on a tap. Each choice stores a browse helper as the
 * application's temporary helper before the browser activity starts. The server list is rebuilt
 * from the device manager on resume and whenever a remote device comes or goes. The source whose
 * helper equals the application's saved helper is highlighted.
 */
package com.renridor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.renridor.dlna.processor.UpnpProcessor;
import com.renridor.dlna.processor.UpnpProcessorImpl;
import com.renridor.dlna.ui.UpnpListenerActivity;
import com.renridor.dlna.util.BaseBrowseHelper;
import com.renridor.dlna.util.CloudBrowseHelper;
import com.renridor.dlna.util.DMSBrowseHelper;
import com.renridor.dlna.util.UpnpDeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * The music sources: this phone's music, the media servers found on the network and internet
 * radio. A tap hands the source's browse helper to the application and opens its browser; the
 * source that plays now is highlighted.
 */
public class DMSListActivity extends UpnpListenerActivity implements View.OnClickListener {

	private NadApplication m_myApp;
	private UpnpProcessor m_upnpProcessor;
	private ListView m_listView;
	private View m_myDevMusic;
	private View m_myVtuner;
	/**
	 * This is a snapshot that the adapter and the click handler both index by position.
	 * refreshList replaces it whole rather than changing it in place.
	 */
	private List<Device> m_servers = new ArrayList<Device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmslist_activity);
		m_myApp = (NadApplication) getApplication();
		m_upnpProcessor = new UpnpProcessorImpl(this);

		m_listView = (ListView) findViewById(R.id.lv_ListRenderer);
		m_listView.setAdapter(new DMSListAdapter(this));
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into m_servers because the adapter shows one row per
				// entry, in that order.
				String udn = m_servers.get(position).getIdentity().getUdn().toString();
				openServer(false, udn);
			}
		});
		m_myDevMusic = findViewById(R.id.mydevmusic);
		m_myVtuner = findViewById(R.id.myvtuner);
		m_myDevMusic.setOnClickListener(this);
		m_myVtuner.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.nowplaying).setOnClickListener(this);
		findViewById(R.id.dmslistRefresh).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added on resume and removed on pause, so device events reach this screen
		// only while it is visible. The service stays bound until onDestroy.
		m_upnpProcessor.addListener(this);
		m_upnpProcessor.bindUpnpService();
		// Rebuilding here picks up any device changes made while the screen was paused.
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_upnpProcessor.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		m_upnpProcessor.unbindUpnpService();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mydevmusic:
				openServer(true, NadApplication.LOCAL_UDN);
				break;
			case R.id.myvtuner:
				BaseBrowseHelper saved = m_myApp.getBrowseHelperSaved();
				// A saved cloud helper is reused with whatever state it holds. Any other saved
				// helper is left alone, and the radio browser gets a new one.
				m_myApp.setBrowseHelperTemp(saved instanceof CloudBrowseHelper ? saved : new CloudBrowseHelper());
				startActivity(new Intent(this, VtunerBrowserActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case R.id.dmslistRefresh:
				m_upnpProcessor.searchDMS();
				break;
			case R.id.back:
			// Both back and now-playing close this screen with the reverse slide animation.
			case R.id.nowplaying:
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			default:
				break;
		}
	}

	/**
	 * Browses a media server; when it is the source that plays now, its browser highlights what
	 * plays.
	 */
	private void openServer(boolean isLocal, String udn) {
		m_myApp.setBrowseHelperTemp(new DMSBrowseHelper(isLocal, udn));
		Intent intent = new Intent(this, DMSBrowserActivity.class);
		intent.putExtra("EXTRA_NEED_HIGHLIGHT", isPlayingServer(udn));
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	private boolean isPlayingServer(String udn) {
		BaseBrowseHelper saved = m_myApp.getBrowseHelperSaved();
		// This is true only when the saved helper is a DMS helper for this exact UDN. A null saved
		// helper gives false through instanceof.
		return saved instanceof DMSBrowseHelper && udn.equals(((DMSBrowseHelper) saved).getDeviceUdn());
	}

	private void refreshList() {
		m_servers = new ArrayList<Device>(UpnpDeviceManager.getInstance().getRemoteDmsMap().values());
		((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
		int highlight = getResources().getColor(R.color.highlightdevicebg);
		// Colour 0 is fully transparent, which clears an earlier highlight when this source no
		// longer plays.
		m_myDevMusic.setBackgroundColor(isPlayingServer(NadApplication.LOCAL_UDN) ? highlight : 0);
		m_myVtuner.setBackgroundColor(m_myApp.getBrowseHelperSaved() instanceof CloudBrowseHelper ? highlight : 0);
	}

	@Override
	public void onRemoteDeviceAdded(Device device) {
		// refreshList touches views and the adapter, so the call is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	@Override
	public void onRemoteDeviceRemoved(Device device) {
		// A removal needs the same full rebuild as an addition.
		onRemoteDeviceAdded(device);
	}

	class DMSListAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;

		DMSListAdapter(Context context) {
			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_servers.size();
		}

		@Override
		public Object getItem(int position) {
			return m_servers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Each row's text and background are set below, so nothing
			// stale carries over from the row's previous position.
			View view = convertView != null ? convertView
					: m_inflater.inflate(R.layout.dms_listview_item, parent, false);
			String udn = m_servers.get(position).getIdentity().getUdn().toString();
			((TextView) view.findViewById(R.id.deviceName)).setText(
					m_servers.get(position).getDetails().getFriendlyName());
			view.setBackgroundColor(isPlayingServer(udn) ? getResources().getColor(R.color.highlightdevicebg) : 0);
			return view;
		}
	}
}
