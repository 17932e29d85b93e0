/*
 * Lists the devices found on the network and opens a chosen device's settings. A refresh starts a
 * UPnP renderer search and a DevSearcher task, which report to handler by message code: 16 redraws
 * the list from DevUtil, 2 offers a retry dialog, and 1 ends the round. On message 1, one
 * SettingReceiver is registered for each device that has a socket, and the device is asked for its
 * eco feature. Replies arrive on a shared broadcast action and update that device's name or eco
 * feature. broadcastflag is false while receivers are registered, so a new refresh or onDestroy
 * unregisters them exactly once.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renridor.dlna.processor.UpnpProcessor;
import com.renridor.dlna.processor.UpnpProcessorImpl;
import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.service.SocketService;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevSearcher;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity
{
    /**
     * Extra key for the selected device's UUID, passed to SettingMenuActivity and read back by
     * SetNetActivity.
     */
    public static final String EXTRA_DEVICE_UUID = "DeviceUUID";
    private static final String TAG = SettingActivity.class.getSimpleName();
    private ListView m_listView;// 设置的音频播放器列表view
    private boolean m_canSearch = true;// 判断搜索按钮是否可用，true可用，false不可用
    private UpnpProcessor m_upnpProcessor = null;// 获取播放器对象
    /**
     * Null until the first registerBroadcast; replaced by a new list each round and set to null on
     * unregister.
     */
    public List<SettingReceiver> m_receivers = null;
    /**
     * True while no SettingReceiver is registered; registerBroadcast through message 1 sets it
     * false, and unregistering sets it back to true.
     */
    public boolean broadcastflag = true;
    private Button m_refresh = null;
    private ImageButton m_advance = null;
    private Animation operatingAnim = null; // 界面动画
    private Command command = new Command();
    private SocketFactory m_socketfactory = SocketFactory.getInstance();

    // 处理设备搜索结果：1 搜索结束，2 未搜到设备，16 发现设备
    @SuppressLint({ "HandlerLeak", "InflateParams" })
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                m_canSearch = true;
                // Receivers are registered once per search round; a repeated message 1, or one that
                // arrives once the screen is left, does not register them again.
                if (broadcastflag && !isFinishing())
                {
                    registerBroadcast();
                    broadcastflag = false;
                }
            }
            else if (msg.what == 2)
            {
                // Nothing is shown once the activity is finishing; dialog.show() is also wrapped
                // so that a failure to show is ignored.
                if (!isFinishing())
                {
                    m_canSearch = true;
                    final Dialog dialog = new Dialog(SettingActivity.this, R.style.dialog);
                    RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.notice, null);
                    Button tryagain = (Button) view.findViewById(R.id.tryagain);
                    Button cancel = (Button) view.findViewById(R.id.cancel);
                    tryagain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            // m_canSearch was set back to true above, so this click starts a new
                            // search.
                            m_refresh.performClick();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(false);
                    // Ties the dialog to this activity as its owner.
                    dialog.setOwnerActivity(SettingActivity.this);
                    try
                    {
                        dialog.show();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            else if (msg.what == 16)
            {
                // Each device found rebuilds the adapter from the current DevUtil list, because
                // SettingAdapter copies the list when it is built.
                m_listView.setAdapter(new SettingAdapter(SettingActivity.this, DevUtil.getDevList()));
            }
        };
    };

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.setting);
    }

    @Override
    protected void findViewById()
    {
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.btnani); // 加载动画
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        m_advance = (ImageButton) findViewById(R.id.advance);
        m_refresh = (Button) findViewById(R.id.settingRefresh);
        m_listView = (ListView) findViewById(R.id.speakers);
    }

    @Override
    protected void setListener()
    {
        m_advance.setOnClickListener(this);
        m_refresh.setOnClickListener(this);
    }

    @Override
    protected void processLogic()
    {
        m_upnpProcessor = new UpnpProcessorImpl(SettingActivity.this);
        // Starts with an empty list. With no known devices a search starts at once; otherwise
        // message 1 is sent directly, so receivers are registered for the devices already known.
        m_listView.setAdapter(new SettingAdapter(this, null));
        if (DevUtil.getDevList().size() == 0)
        {
            m_refresh.performClick();
        }
        else
        {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.advance:
                onBackPressed();
                break;
            case R.id.settingRefresh:
                m_refresh.startAnimation(operatingAnim);
                // m_canSearch allows only one search at a time. DevSearcher reports the end through
                // message 1 or 2, which set it back to true.
                if (m_canSearch)
                {
                    if (m_upnpProcessor != null)
                    {
                        // Null-checked because m_upnpProcessor is only created in processLogic.
                        m_upnpProcessor.searchDMR();
                    }
                    // Receivers from the previous round are removed so that message 1 at the end
                    // of this search registers a fresh set for the new device list.
                    if (!broadcastflag)
                    {
                        unregisterBroadcast();
                        broadcastflag = true;
                    }
                    threadPoolManager.addTask(new DevSearcher(handler));
                    m_canSearch = false;
                    // The list stays empty while searching until message 16 fills it.
                    m_listView.setAdapter(new SettingAdapter(this, null));
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always leads to MainActivity instead of only closing this screen.
        startActivity(new Intent(SettingActivity.this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Copies the given device list when built, so later DevUtil changes appear only once a new
     * adapter is set; a null list gives no rows.
     */
    class SettingAdapter extends BaseAdapter
    {
        List<DevEntity> devList = new ArrayList<DevEntity>();
        LayoutInflater inflater;

        public SettingAdapter(Context context, List<DevEntity> devs)
        {
            this.inflater = LayoutInflater.from(context);
            if (devs != null)
            {
                devList.addAll(devs);
            }
        }

        @Override
        public int getCount()
        {
            return devList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the DevEntity at that position.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint({ "InflateParams", "ViewHolder" })
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Row views are recycled: a new row is inflated only when none is offered, and its
            // ViewHolder is kept in the view's tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_speakers, null);
                viewHolder.devicetype = (ImageView) convertView.findViewById(R.id.devicetype);
                viewHolder.speakername = (TextView) convertView.findViewById(R.id.speakername);
                viewHolder.version = (TextView) convertView.findViewById(R.id.version);
                viewHolder.setting = (ImageButton) convertView.findViewById(R.id.setting);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final DevEntity dev = devList.get(position);
            viewHolder.speakername.setText(dev.getDevName());
            viewHolder.version.setText(dev.getVersion());
            // Only the MT1 and MT2 product names choose a device icon.
            if (dev.getProductName().equals(CommandValue.PRODUCT_NAD_MT1))
            {
                viewHolder.devicetype.setBackgroundResource(R.drawable.device_mt1);
            }
            else if (dev.getProductName().equals(CommandValue.PRODUCT_NAD_MT2))
            {
                viewHolder.devicetype.setBackgroundResource(R.drawable.device_mt2);
            }
            // Listeners are set on every bind, so a recycled row opens the device it currently
            // shows.
            viewHolder.setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openSettingList(dev);
                }
            });
            viewHolder.speakername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openSettingList(dev);
                }
            });
            return convertView;
        }

        /**
         * Opens SettingMenuActivity with the device UUID under EXTRA_DEVICE_UUID and closes this
         * screen.
         */
        protected void openSettingList(DevEntity dev)
        {
            Intent intent = new Intent(SettingActivity.this, SettingMenuActivity.class);
            intent.putExtra(EXTRA_DEVICE_UUID, dev.getUuid());
            SettingActivity.this.startActivity(intent);
            SettingActivity.this.finish();
            SettingActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        class ViewHolder
        {
            public ImageView devicetype; // 播放设备icon
            public TextView speakername; // 设备名称text
            public TextView version; // 版本text
            public ImageButton setting; // 设置button
        }
    }

    /**
     * All receivers share the "com.renridor.client" action. Reply bytes are keyed by device IP, so
     * each receiver handles only its own device's replies.
     */
    public class SettingReceiver extends BroadcastReceiver
    {
        DevEntity dev;

        public SettingReceiver(DevEntity dev)
        {
            this.dev = dev;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null result means this broadcast carries no reply for this receiver's device.
            byte[] bs = intent.getByteArrayExtra(dev.getIp());
            if (bs != null)
            {
                if (command.isGetDeviceName(bs))
                {
                    String name = command.recvDeviceName(bs);
                    // The failure marker is matched ignoring case, and the device keeps its old
                    // name.
                    if (Command.REQUEST_FAILED.equalsIgnoreCase(name))
                    {
                        Log.e(TAG, "socket getDeviceName failed, ip:" + dev.getIp());
                    }
                    else
                    {
                        dev.setDevname(name);
                        // The adapter is rebuilt from DevUtil so the list reflects the name just
                        // received.
                        m_listView.setAdapter(new SettingAdapter(SettingActivity.this, DevUtil.getDevList()));
                    }
                }
                else if (command.isGetEcoFeature(bs))
                {
                    // The eco feature is only stored on the entity; the list is not redrawn.
                    dev.setEcoFeature(command.getEcoFeature(bs));
                }
            }
        }
    }

    public void registerBroadcast()
    {
        startService(new Intent(SettingActivity.this, SocketService.class));
        IntentFilter filter = new IntentFilter();
        filter.addAction(NadApplication.ACTION_SOCKET);
        m_receivers = new ArrayList<SettingReceiver>();
        // Only devices with an open socket get a receiver and an eco-feature request.
        for (int i = 0; i < DevUtil.getDevList().size(); i++)
        {
            DevEntity iDev = DevUtil.getDevList().get(i);
            if (iDev.getSocket() != null)
            {
                SettingReceiver myReceiver = new SettingReceiver(iDev);
                m_receivers.add(myReceiver);
                registerReceiver(myReceiver, filter);
                // Each receiver is registered before its request is sent, so it is already
                // listening when the reply comes.
                m_socketfactory.sendCommond(iDev.getSocket(), command.getEcoFeature());
            }
        }
    }

    public void unregisterBroadcast()
    {
        // Expects m_receivers to be non-null; every caller checks that broadcastflag is false,
        // which only happens after registerBroadcast.
        for (SettingReceiver receiver : m_receivers)
        {
            unregisterReceiver(receiver);
        }
        m_receivers = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with unbindUpnpService in onDestroy.
        m_upnpProcessor.bindUpnpService(); // 绑定监听upnp 设备上线下线
        // Redraws the list from DevUtil each time the screen returns to the foreground.
        m_listView.setAdapter(new SettingAdapter(SettingActivity.this, DevUtil.getDevList()));
    }
    
    @Override
    protected void onDestroy()
    {
        if (m_upnpProcessor != null)
        {
            m_upnpProcessor.unbindUpnpService();// 解除绑定
        }
        // Receivers still registered from the last round are removed before the activity is
        // destroyed.
        if (!broadcastflag)
        {
            unregisterBroadcast();
            broadcastflag = true;
        }
        super.onDestroy();
    }

}
