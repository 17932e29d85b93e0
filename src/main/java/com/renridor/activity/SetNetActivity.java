/*
 * Lets the user pick a Wi-Fi network the phone can see and sends that network's settings to a
 * device, then tells the device to reboot. The device is looked up by the UUID in the starting
 * intent. While the screen is resumed, a receiver listens for scan results. The refresh button
 * starts a scan and empties the list, and the receiver refills it through getData. getData also
 * rebuilds mWifiList in row order, so a tapped row's position selects its ScanResult. On OK, the
 * commands go out on a pool thread while the screen drops the device from DevUtil and returns to
 * SettingActivity.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.renridor.socket.util.WifiAdmin;
import com.renridor.socket.util.WifiItem;
import com.renridor.socket.util.WifiListSort;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetNetActivity extends BaseActivity
{
    /**
     * Set true when a scan starts and cleared by mReceiver once the list is filled; while it is
     * true, refresh clicks only replay the animation.
     */
    private boolean isRefreshing;
    private Button btnRefresh;
    private WifiAdmin mWifiAdmin;
    /**
     * Holds the ScanResults in the same order as the adapter rows, so an item position indexes
     * straight into it; emptied when a scan starts.
     */
    private List<ScanResult> mWifiList = new ArrayList<ScanResult>();
    private TextView m_txtSpeakerName;
    private String m_uuid;
    private DevEntity m_dev;
    private ImageButton imgBtnBack;
    private ListView wifiListview;
    private Animation operatingAnim;
    private ImageButton m_nowPlaying;
    private SocketFactory m_socketfactory = SocketFactory.getInstance();
    private Command command = new Command();
    /**
     * Registered in onResume and unregistered in onPause, so scan results only reach this screen
     * while it is in the foreground.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The list is filled only when mWifiList is empty, which is the state a refresh click
            // leaves; a later scan broadcast does not redraw a list that already has rows.
            if (mWifiList == null || mWifiList.size() == 0)
            {
                mWifiAdmin.getScanResults();
                // Each row map's "ssid" and "bssid" values are bound to R.id.ssid and R.id.bssid
                // in item_wifi.
                wifiListview.setAdapter(new SimpleAdapter(SetNetActivity.this.getApplicationContext(), getData(), R.layout.item_wifi,
                        new String[] { "ssid", "bssid" }, new int[] { R.id.ssid, R.id.bssid }));
                isRefreshing = false;
            }
        }

    };

    /**
     * Sorts the scan list with WifiListSort and skips entries with a null or empty SSID or with
     * the SSID of the current connection. It fills the row maps and mWifiList in step. Example:
     * scan list [A, "", B] with the phone on B gives one row for A and mWifiList = [A].
     */
    private ArrayList<HashMap<String, Object>> getData()
    {
        String ssidConn = mWifiAdmin.getSSID();
        if (ssidConn != null)
        {
            // Quote characters are removed so that a connected SSID wrapped in quotes compares
            // equal to the bare SSID in the scan results.
            ssidConn = ssidConn.replaceAll("\"", "");
        }
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        // Cleared before refilling so that mWifiList indexes stay aligned with the rows returned
        // below.
        mWifiList.clear();
        List<ScanResult> wifiList = mWifiAdmin.getWifiList();
        WifiListSort.sort(wifiList);
        for (int i = 0; i < wifiList.size(); i++)
        {
            ScanResult scan = wifiList.get(i);
            String ssidStr = scan.SSID;
            if (ssidStr != null && !"".equals(ssidStr))
            {
                if (!ssidStr.equals(ssidConn))
                {
                    mWifiList.add(wifiList.get(i));
                    HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
                    tempHashMap.put("ssid", ssidStr);
                    tempHashMap.put("bssid", "[" + scan.BSSID + "]");
                    arrayList.add(tempHashMap);
                }
            }
        }
        return arrayList;
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.setting_network);
        // The one WifiAdmin instance used by the receiver, getData and the refresh click.
        mWifiAdmin = new WifiAdmin(this);
    }

    @Override
    protected void findViewById()
    {
        m_txtSpeakerName = (TextView) findViewById(R.id.networkSetTitle);
        wifiListview = (ListView) findViewById(R.id.wifilist);
        imgBtnBack = (ImageButton) findViewById(R.id.back);
        btnRefresh = (Button) findViewById(R.id.wifiRefreshIcon);
        // 加载动画
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.btnani);
        // A linear interpolator makes the refresh button's animation run at a constant rate.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        m_nowPlaying = (ImageButton) findViewById(R.id.nowplaying);
        // The now-playing button opens MainActivity and closes this screen.
        m_nowPlaying.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SetNetActivity.this, MainActivity.class);
                SetNetActivity.this.startActivity(intent);
                SetNetActivity.this.finish();
                SetNetActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    @Override
    protected void setListener()
    {
        imgBtnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        // The tapped position is used as an index into mWifiList, which relies on getData keeping
        // it aligned with the rows.
        wifiListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("InflateParams")
			@Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                final ScanResult scanResult = (ScanResult) mWifiList.get(position);
                final WifiItem wifiItem = new WifiItem();
                wifiItem.setSsid(scanResult.SSID);
                // Security and cipher are both derived from the ScanResult capabilities string by
                // WifiAdmin's static helpers.
                wifiItem.setSecurity(WifiAdmin.scanSecurity(scanResult.capabilities));
                wifiItem.setCipher(WifiAdmin.scanCipher(scanResult.capabilities));
                final Dialog dialog = new Dialog(SetNetActivity.this, R.style.dialog);
                RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.pwddialog, null);
                dialog.setContentView(view);
                dialog.show();
                TextView netname = (TextView) view.findViewById(R.id.netname);
                netname.setText((SetNetActivity.this.getResources().getText(R.string.noticePwdInfo) + " " + "\"" + wifiItem.getSsid() + "\""));
                final EditText password = (EditText) view.findViewById(R.id.passwd);
                Button cancel = (Button) view.findViewById(R.id.cancel);
                Button ok = (Button) view.findViewById(R.id.ok);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // The socket writes and pauses run on a pool thread, not on the UI thread.
                        // Order: SSID, cipher, security, then the password if one was typed, then
                        // reboot. The pauses are 400 ms between steps and 1000 ms before the
                        // reboot.
                        threadPoolManager.addTask(new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                String pass = password.getText().toString();
                                m_socketfactory.sendCommond(m_dev.getSocket(), command.setSSID(wifiItem.getSsid()));
                                try
                                {
                                    Thread.sleep(400);
                                }
                                catch (InterruptedException e)
                                {
                                    // An interrupted pause is only logged, and the remaining
                                    // commands are still sent.
                                    e.printStackTrace();
                                }
                                m_socketfactory.sendCommond(m_dev.getSocket(), command.setCipher(wifiItem.getCipher()));
                                try
                                {
                                    Thread.sleep(400);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                m_socketfactory.sendCommond(m_dev.getSocket(), command.setWirelessSecurity(wifiItem.getSecurity()));
                                try
                                {
                                    Thread.sleep(400);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                // An empty field sends no password command; SSID, cipher and
                                // security have still been sent.
                                if (!"".equals(pass))
                                {
                                    m_socketfactory.sendCommond(m_dev.getSocket(), command.setPassword(pass));
                                }
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                m_socketfactory.sendCommond(m_dev.getSocket(), command.setReboot());
                            }
                        });
                        // These steps do not wait for the task, which keeps reaching the device
                        // through this activity's m_dev field after the device is removed from
                        // DevUtil.
                        dialog.dismiss();
                        DevUtil.removeDev(m_dev.getUuid());
                        Intent intent = new Intent(SetNetActivity.this, SettingActivity.class);
                        SetNetActivity.this.startActivity(intent);
                        SetNetActivity.this.finish();
                        SetNetActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                });
            }
        });
    }

    @Override
    protected void processLogic()
    {
        // Requires DevUtil to hold a device under the UUID passed as
        // SettingActivity.EXTRA_DEVICE_UUID, because m_dev is dereferenced right away.
        m_uuid = this.getIntent().getStringExtra(SettingActivity.EXTRA_DEVICE_UUID);
        m_dev = DevUtil.getDev(m_uuid);
        m_txtSpeakerName.setText(getResources().getText(R.string.networkSetTitle) + " " + m_dev.getDevName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // With no networks listed, a scan starts through the same path as the refresh button.
        if (mWifiList == null || mWifiList.size() == 0)
        {
            btnRefresh.performClick();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.wifiRefreshIcon:
                // The animation restarts on every click, but a new scan starts only when none is
                // pending.
                btnRefresh.startAnimation(operatingAnim);
                if (!isRefreshing)
                {
                    isRefreshing = true;
                    mWifiAdmin.startScan();
                    // The list is emptied so that mReceiver's empty check lets it fill the list
                    // when results arrive.
                    wifiListview.setAdapter(null);
                    if (mWifiList != null)
                    {
                        mWifiList.clear();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Behaves like the back button: this screen closes with the left-to-right transition.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
