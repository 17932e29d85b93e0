/*
 * Shows the speaker devices from the shared DevUtil list and lets the user pick which one is the
 * current renderer, whose UDN is stored in NadApplication. It also lets the user switch a device
 * between master and stand-alone by sending socket commands. A refresh starts a UPnP DMR search
 * and runs a DevSearcher on the thread pool, which reports back through the handler. Handler
 * message 1 registers one MasterReceiver per device that has a socket and asks each device for its
 * status. Each reply arrives as an ACTION_SOCKET broadcast, updates that device's status, and
 * schedules a delayed rebuild of the list. m_canSearch allows only one search at a time, and
 * m_broadcastflag keeps the receivers from being registered twice or unregistered when none are
 * registered.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.dlna.processor.UpnpProcessor;
import com.renridor.dlna.processor.UpnpProcessorImpl;
import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.service.SocketService;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevSearcher;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.NetUiUtils;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.List;

public class MasterActivtiy extends BaseActivity {

    private static final String TAG = MasterActivtiy.class.getSimpleName();

    private ImageButton m_advance;
    private ListView m_listView;
    private Button m_refresh;
    private TextView m_mydevice;
    /**
     * True while no search is running. A refresh clears it, and handler messages 1 and 2 set it
     * again, so presses made during a search only replay the animation.
     */
    private boolean m_canSearch = true;
    /**
     * Singleton used for every command sent to a device socket on this screen.
     */
    private SocketFactory m_socketfactory = SocketFactory.getInstance();
    private Animation m_operatingAnim = null;
    private Command m_command = new Command();
    /**
     * Filled by registerBroadcast and set back to null by unregisterBroadcast, so it is non-null
     * only while receivers are registered.
     */
    private List<MasterReceiver> m_receivers = null;
    private NadApplication m_myApp;
    /**
     * True means no receivers are registered. Registration happens only when it is true and
     * unregistration only when it is false, which keeps unregisterBroadcast from iterating a null
     * list.
     */
    private boolean m_broadcastflag = true;
    private UpnpProcessor m_upnpProcessor = null;
    /**
     * Throttles the "setting in progress" toast to at most one per m_waitTime ms. For example,
     * after a toast at t, a press at t+2500 shows nothing and a press at t+3100 shows a toast. The
     * first press always shows one, because this field starts at 0.
     */
    private long m_lastToastTime = 0;
    private long m_waitTime = 3000;
    private ImageView m_headlineLogo = null;
    private boolean m_canRemoveDevice = false;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @SuppressLint("InflateParams")
        @Override
        public void handleMessage(Message msg) {
            // Message 1 re-enables searching and registers the status receivers once for the
            // current device list.
            if (msg.what == 1) {
                m_canSearch = true;
                if (m_broadcastflag) {
                    registerBroadcast();
                    m_broadcastflag = false;
                }
            } else if (msg.what == 2) {
                // The finishing check skips the dialog for a closing activity. show() is still
                // guarded because the window can disappear between the check and the call.
                if (!MasterActivtiy.this.isFinishing()) {
                    m_canSearch = true;
                    final Dialog dialog = new Dialog(MasterActivtiy.this,
                            R.style.dialog);
                    RelativeLayout view = (RelativeLayout) getLayoutInflater()
                            .inflate(R.layout.notice, null);
                    Button tryagain = (Button) view.findViewById(R.id.tryagain);
                    Button cancel = (Button) view.findViewById(R.id.cancel);
                    tryagain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // m_canSearch was set to true just above, so this click passes the
                            // search gate in onClick and starts a new search.
                            m_refresh.performClick();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(view);
                    // The dialog can only be closed with its two buttons, not by touching outside
                    // it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOwnerActivity(MasterActivtiy.this);
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        // Activity finish,Ignore it
                    }
                }
            } else if (msg.what == 16) {
                // Message 16 regroups the shared list through setData, which also resets the
                // selection and grouping state.
                List<DevEntity> data = DevUtil.getDevList();
                MasterAdapter adapter = (MasterAdapter) m_listView.getAdapter();
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.mastersetting);
        NetUiUtils.canNetWorkOperateInMainThread();
    }

    @Override
    protected void findViewById() {
        m_operatingAnim = AnimationUtils.loadAnimation(this, R.anim.btnani);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator makes the refresh animation run at a constant rate.
        m_operatingAnim.setInterpolator(lin);

        m_advance = (ImageButton) findViewById(R.id.advance);
        m_refresh = (Button) findViewById(R.id.masterRefresh);
        m_listView = (ListView) findViewById(R.id.speakers);
        m_mydevice = (TextView) findViewById(R.id.mydevice);
        // This label stands for the local device. Clicking it selects NadApplication.LOCAL_UDN
        // instead of a listed speaker.
        m_mydevice.setText(NadApplication.MY_MODEL);
        m_headlineLogo = (ImageView) findViewById(R.id.logo);
    }

    @Override
    protected void setListener() {
        m_advance.setOnClickListener(this);
        m_refresh.setOnClickListener(this);

        m_mydevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the local device also clears isMasterSelected, so follower rows lose
                // the group highlight on the next redraw.
                m_myApp.setCurrentDmrDeviceUdn(NadApplication.LOCAL_UDN);
                m_mydevice.setBackgroundColor(getResources().getColor(
                        R.color.highlightdevicebg));
                MasterAdapter adapter = (MasterAdapter) m_listView.getAdapter();
                adapter.setMasterSelected(false);
                adapter.notifyDataSetChanged();
            }
        });

        m_canRemoveDevice = false;
        m_headlineLogo.setLongClickable(true);
        m_headlineLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                m_canRemoveDevice = true;
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void processLogic() {
        // m_myApp is first assigned here, and the click listeners from setListener and the adapter
        // read it. processLogic also needs m_listView and m_refresh, which must already be looked
        // up.
        m_myApp = (NadApplication) getApplication();
        m_upnpProcessor = new UpnpProcessorImpl(this);
        m_listView.setAdapter(new MasterAdapter(this));
        // The stored UDN must be non-null here, because equals is called on it directly.
        if (m_myApp.getCurrentDmrDeviceUdn().equals(NadApplication.LOCAL_UDN)) {
            m_mydevice.setBackgroundColor(getResources().getColor(
                    R.color.highlightdevicebg));
        }
        // With an empty list a full search starts through the refresh click. Otherwise the search
        // is skipped and message 1 registers receivers for the devices already known.
        if (DevUtil.getDevList().size() == 0) {
            m_refresh.performClick();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbindUpnpService in onDestroy.
        m_upnpProcessor.bindUpnpService();

        // Rebuilt on every resume, so status changes made while the screen was hidden appear.
        List<DevEntity> data = DevUtil.getDevList();
        MasterAdapter adapter = (MasterAdapter) m_listView.getAdapter();
        adapter.setData(data);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advance:
                onBackPressed();
                break;
            case R.id.masterRefresh:
                // The animation starts on every press, even when a search is already running and
                // the press is ignored.
                m_refresh.startAnimation(m_operatingAnim);
                if (m_canSearch) {
                    if (m_upnpProcessor != null) {
                        m_upnpProcessor.searchDMR();
                    }
                    // Receivers tied to the previous device list are dropped before searching.
                    // Message 1 registers new ones against the refreshed list.
                    if (!m_broadcastflag) {
                        unregisterBroadcast();
                        m_broadcastflag = true;
                    }
                    // DevSearcher runs on the pool and reports its results back through handler
                    // messages.
                    threadPoolManager.addTask(new DevSearcher(handler));
                    m_canSearch = false;
                    MasterAdapter adapter = (MasterAdapter) m_listView
                            .getAdapter();
                    // The list stays empty on screen until the next setData call fills it.
                    adapter.clearData();
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    public void registerBroadcast() {
        // All receivers share one ACTION_SOCKET filter. Each status query is sent right after its
        // receiver is registered, so the reply has a listener waiting. Devices without a socket
        // get neither a receiver nor a query.
        startService(new Intent(MasterActivtiy.this, SocketService.class));
        IntentFilter filter = new IntentFilter();
        filter.addAction(NadApplication.ACTION_SOCKET);
        m_receivers = new ArrayList<MasterReceiver>();
        for (int i = 0; i < DevUtil.getDevList().size(); i++) {
            DevEntity iDev = DevUtil.getDevList().get(i);
            if (iDev.getSocket() != null) {
                MasterReceiver myReceiver = new MasterReceiver(iDev);
                m_receivers.add(myReceiver);
                registerReceiver(myReceiver, filter);
                m_socketfactory.sendCommond(iDev.getSocket(),
                        m_command.getWHAStatus());
            }
        }
    }

    public void unregisterBroadcast() {
        // Only reached when m_broadcastflag is false, which means registerBroadcast has already
        // filled m_receivers.
        for (MasterReceiver receiver : m_receivers) {
            unregisterReceiver(receiver);
        }
        m_receivers = null;
    }

    @Override
    public void onBackPressed() {

        // Leaving is blocked while any device has a status change pending. Only a throttled toast
        // is shown in that case.
        for (int i = 0; i < DevUtil.getDevList().size(); i++) {
            DevEntity iDev = DevUtil.getDevList().get(i);
            if (iDev.isSettingWHA()) {
                long currToastTime = System.currentTimeMillis();
                if (currToastTime - m_lastToastTime > m_waitTime) {
                    Toast.makeText(
                            this.getApplicationContext(),
                            this.getResources().getText(
                                    R.string.toastSetWha),
                            Toast.LENGTH_SHORT).show();
                    m_lastToastTime = currToastTime;
                }
                return;
            }
        }
        // Navigates forward to MainActivity with a slide transition instead of calling
        // super.onBackPressed.
        startActivity(new Intent(MasterActivtiy.this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

    @Override
    protected void onDestroy() {
        if (m_upnpProcessor != null) {
            m_upnpProcessor.unbindUpnpService();
        }
        // Unregisters only if receivers are currently registered.
        if (!m_broadcastflag) {
            unregisterBroadcast();
            m_broadcastflag = true;
        }
        super.onDestroy();
    }

    @Override
    public void onStartComplete() {
        // Starts a DMR search when onStartComplete is invoked, separately from the search that the
        // refresh button starts.
        m_upnpProcessor.searchDMR();
    }

    /**
     * Builds the displayed rows from a device list, placing the followers directly after the
     * master. It keeps the selection and grouping state that getView and the row clicks use.
     */
    class MasterAdapter extends BaseAdapter {
        /**
         * Rows in display order: DEFAULT and unmatched statuses in input order, masters in place,
         * and followers inserted right after the last master.
         */
        private List<DevEntity> devList = new ArrayList<DevEntity>();
        private String masterUdn;
        private boolean hasMasterDev;
        private LayoutInflater inflater;
        private boolean isMasterSelected = false;
        /**
         * Integer.MAX_VALUE means no master is in devList. Row clicks on grouped devices test for
         * this value.
         */
        private int masterIndex;
        private boolean isSettingWHA;
        private boolean hasSlaveDev;

        public MasterAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        public void setMasterSelected(boolean isMasterSelected) {
            this.isMasterSelected = isMasterSelected;
        }

        @SuppressLint("InflateParams")
        public void setData(List<DevEntity> data) {
            final List<DevEntity> masterDevs = new ArrayList<DevEntity>();

            List<DevEntity> slaveDevs = new ArrayList<DevEntity>();

            // Every call resets the flags and rows, so nothing from an earlier list carries over.
            isMasterSelected = false;
            isSettingWHA = false;
            hasMasterDev = false;
            masterIndex = Integer.MAX_VALUE;
            devList.clear();

            for (int i = 0; i < data.size(); i++) {
                DevEntity iDev = data.get(i);
                if (iDev.isSettingWHA()) {
                    isSettingWHA = true;
                }
                switch (iDev.getStatus()) {
                    case DEFAULT:
                        devList.add(iDev);
                        break;
                    case MASTER:
                        hasMasterDev = true;
                        masterDevs.add(iDev);
                        devList.add(iDev);
                        masterUdn = iDev.getUuid();
                        // If several masters are present, masterUdn, masterIndex and
                        // isMasterSelected all describe the last one in input order.
                        masterIndex = devList.size() - 1;
                        isMasterSelected = m_myApp.getCurrentDmrDeviceUdn().equals(
                                iDev.getUuid());
                        break;
                    case FOLLOW:
                        slaveDevs.add(iDev);
                        break;
                    default:

                        devList.add(iDev);
                        break;
                }
            }

            // Example: the input A DEFAULT, M MASTER, F1 FOLLOW, B DEFAULT, F2 FOLLOW gives
            // devList [A, M, B] with masterIndex 1. slaveIndex is 2. Inserting F2 and then F1 at
            // index 2 yields [A, M, F1, F2, B], keeping the followers' input order.
            int slaveIndex = masterIndex + 1;

            if (masterIndex == Integer.MAX_VALUE) {
                // Without a master, the followers are appended after all other rows.
                slaveIndex = devList.size();
            }

            if (slaveDevs.size() == 0) {
                hasSlaveDev = false;
            } else {
                hasSlaveDev = true;
                for (int j = slaveDevs.size() - 1; j >= 0; j--) {

                    devList.add(slaveIndex, slaveDevs.get(j));
                }
            }
            // More than one master triggers a prompt to reboot them all. isRebootShow prevents the
            // repeated setData calls from receivers and resumes from stacking dialogs.
            if (masterDevs.size() > 1 && !isRebootShow) {
                isRebootShow = true;
                final Dialog dialog = new Dialog(MasterActivtiy.this, R.style.dialog);
                RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.notice_reboot, null);
                Button btnYes = (Button) view.findViewById(R.id.yes);
                Button btnNo = (Button) view.findViewById(R.id.no);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Each master is sent a reboot command and removed from the rows.
                        // Resetting masterIndex makes clicks on the remaining followers show the
                        // no-master toast.
                        for (DevEntity dev : masterDevs) {
                            m_socketfactory.sendCommond(dev.getSocket(), m_command.setReboot());
                            devList.remove(dev);
                        }
                        masterIndex = Integer.MAX_VALUE;
                        notifyDataSetChanged();
                        isRebootShow = false;
                    }
                });
                btnNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        isRebootShow = false;
                    }
                });
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOwnerActivity(MasterActivtiy.this);
                try {
                    dialog.show();
                } catch (Exception e) {
                    // Activity finish,Ignore it
                }
            }
        }

        /**
         * True while the reboot dialog is open. Both of its buttons reset it.
         */
        private boolean isRebootShow = false;

        public void clearData() {
            // Replaces the list object, leaving masterIndex and the flags as the last setData call
            // set them.
            devList = new ArrayList<DevEntity>();
        }

        @Override
        public int getCount() {
            return devList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the device. The rows read devList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position, so the ViewHolder only groups this call's
            // view lookups.
            convertView = inflater.inflate(R.layout.item_master, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.type = (ImageButton) convertView
                    .findViewById(R.id.deviceType);
            viewHolder.master = (ImageButton) convertView
                    .findViewById(R.id.masterset);
            viewHolder.pBar = (ProgressBar) convertView
                    .findViewById(R.id.progress);

            viewHolder.speakername = (TextView) convertView
                    .findViewById(R.id.speakername);

            viewHolder.groupLine = (ImageView) convertView
                    .findViewById(R.id.groupLine);
            convertView.setTag(viewHolder);
            final DevEntity devView = devList.get(position);
            // The next row is checked so the group line can be hidden between a master or follower
            // and a following follower, drawing the group as one block.
            DevEntity devNext = null;
            if (position + 1 < devList.size()) {
                devNext = devList.get(position + 1);
            }
            if (devView != null) {
                viewHolder.speakername.setText(devView.getDevName());
                // A matching row takes the highlight away from the local-device label.
                if (m_myApp.getCurrentDmrDeviceUdn().equals(devView.getUuid())) {
                    viewHolder.speakername.setBackgroundColor(getResources()
                            .getColor(R.color.highlightdevicebg));
                    m_mydevice.setBackgroundColor(getResources().getColor(
                            android.R.color.transparent));
                } else {
                    viewHolder.speakername.setBackgroundColor(getResources()
                            .getColor(android.R.color.transparent));
                }
                if (devView.isTypeMT1()) {
                    viewHolder.type
                            .setBackgroundResource(R.drawable.device_mt1);
                } else {
                    viewHolder.type
                            .setBackgroundResource(R.drawable.device_mt2);
                }
                switch (devView.getStatus()) {
                    case DEFAULT:
                        viewHolder.master
                                .setBackgroundResource(R.drawable.speaker_default);
                        break;
                    case MASTER:
                        viewHolder.master
                                .setBackgroundResource(R.drawable.speaker_master);
                        if (devNext != null
                                && devNext.getStatus().equals(
                                DevEntity.WHA_STATUS.FOLLOW)) {
                            viewHolder.groupLine.setVisibility(View.GONE);
                        }
                        break;
                    case FOLLOW:
                        viewHolder.master
                                .setBackgroundResource(R.drawable.speaker_follow);
                        // When the master is the selected renderer, its followers are highlighted
                        // too, so the whole group looks selected.
                        if (isMasterSelected) {
                            viewHolder.speakername.setBackgroundColor(getResources().getColor(
                                    R.color.highlightdevicebg));
                        }
                        if (devNext != null
                                && devNext.getStatus().equals(
                                DevEntity.WHA_STATUS.FOLLOW)) {
                            viewHolder.groupLine.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        viewHolder.master
                                .setBackgroundResource(R.drawable.speaker_default);
                        break;
                }

                // The spinner stays visible from the SetWHAStatus constructor until MasterReceiver
                // clears the flag on a status reply.
                if (devView.isSettingWHA()) {
                    viewHolder.pBar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.pBar.setVisibility(View.INVISIBLE);
                }

                viewHolder.speakername.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Selection is refused while any device has a status change pending, with
                        // the same throttled toast as back navigation.
                        for (int i = 0; i < devList.size(); i++) {
                            DevEntity iDev = devList.get(i);
                            if (iDev.isSettingWHA()) {
                                long currToastTime = System
                                        .currentTimeMillis();
                                if (currToastTime - m_lastToastTime > m_waitTime) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources().getText(
                                                    R.string.toastSetWha),
                                            Toast.LENGTH_SHORT).show();
                                    m_lastToastTime = currToastTime;
                                }
                                return;
                            }
                        }

                        DevEntity dev = devView;
                        // A DEFAULT device selects itself. Any other status selects the device at
                        // masterIndex, so clicking a follower makes the group's master the
                        // renderer. Without a master, a toast is shown and nothing changes.
                        if (devView.getStatus().equals(
                                DevEntity.WHA_STATUS.DEFAULT)) {
                            isMasterSelected = false;
                        } else {
                            if (masterIndex == Integer.MAX_VALUE) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getText(
                                                R.string.toastNoMaster),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            dev = devList.get(masterIndex);
                            isMasterSelected = true;
                        }

                        // The new UDN is stored before the redraw, so getView highlights the rows
                        // from it.
                        m_myApp.setCurrentDmrDeviceUdn(dev.getUuid());
                        MasterAdapter adapter = (MasterAdapter) m_listView
                                .getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });

                // The master button makes a stand-alone speaker master, or a grouped one
                // stand-alone; the status reply refreshes the list through MasterReceiver.
                viewHolder.master.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The constructor runs here on the main thread and sets the pending flag.
                        // The redraw that follows therefore shows the spinner before the command
                        // is sent from the pool.
                        threadPoolManager.addTask(new SetWHAStatus(devView));
                        notifyDataSetChanged();
                    }
                });

            }

            return convertView;
        }

        class SetWHAStatus implements Runnable {
            private DevEntity m_dev;

            public SetWHAStatus(DevEntity dev) {
                Log.d(TAG, "SetWHAStatus:" + dev.getDevName());
                m_dev = dev;
                // Marks the device busy, which blocks row selection and back navigation until a
                // status reply arrives.
                m_dev.setSettingWHA(true);
            }

            @Override
            public void run() {
                // Only DEFAULT sends WHA_MASTER. Every other status, FOLLOW included, sends
                // WHA_STAND_ALONE.
                if (m_dev.getStatus() == DevEntity.WHA_STATUS.DEFAULT) {// set
                    // master
                    m_socketfactory.sendCommond(m_dev.getSocket(), m_command
                            .setWHAStatus(CommandValue.WHA_MASTER));
                } else {
                    m_socketfactory.sendCommond(m_dev.getSocket(),
                            m_command.setWHAStatus(CommandValue.WHA_STAND_ALONE));
                }
            }
        }

        class ViewHolder {
            ImageButton master;
            ProgressBar pBar;
            ImageButton type;
            ImageView groupLine;
            TextView speakername;
        }
    }

    /**
     * Every receiver gets every ACTION_SOCKET broadcast. Each one reads only the byte extra keyed
     * by its device's IP and ignores broadcasts without it.
     */
    public class MasterReceiver extends BroadcastReceiver {
        public DevEntity dev;

        public MasterReceiver(DevEntity dev) {
            this.dev = dev;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            byte[] bytes = intent.getByteArrayExtra(dev.getIp());
            if (bytes != null) {
                boolean needRefresh = false;
                // Frames are walked as follows: byte i+1 holds a length, bytes i+3 and i+4 a
                // command id, and byte i+5 the value. The next frame starts at i + length + 2; for
                // example, length 4 at i = 0 moves to i = 6. The condition i + 5 < length ensures
                // the value byte exists, and a zero length stops the walk.
                for (int i = 0; i + 5 < bytes.length; i = i + bytes[i + 1] + 2) {
                    if (bytes[i + 3] == CommandValue.GET_WHA_STATUS[0]
                            && bytes[i + 4] == CommandValue.GET_WHA_STATUS[1]) {
                        // Storing the decoded status and clearing the pending flag hides the
                        // spinner and unblocks clicks.
                        dev.setStatus(m_command.getWHAStatus(bytes[i + 5]));
                        dev.setSettingWHA(false);
                        needRefresh = true;
                    }
                    if (bytes[i + 1] == 0) {
                        break;
                    }
                }
                // The rebuild waits DELAY_MILLIS (500 ms) and runs on the main thread through
                // m_delayHandler.
                if (needRefresh) {
                    m_delayHandler
                            .postDelayed(m_delayRunnable, DELAY_MILLIS);
                }

            }
        }
    }

    private static final long DELAY_MILLIS = 500;
    /**
     * Created during activity construction, so its posts run on the main thread.
     */
    final Handler m_delayHandler = new Handler();
    private Runnable m_delayRunnable = new Runnable() {
        @Override
        public void run() {
            // Regroups the full shared list, so every device's new status and pending flag is
            // drawn, not only the one that replied.
            MasterAdapter adapter = (MasterAdapter) m_listView.getAdapter();
            adapter.setData(DevUtil.getDevList());
            adapter.notifyDataSetChanged();
        }
    };
}
