/*
 * Checks for and starts firmware updates on one device. A tap on Check spins the button and, for
 * MT2 devices, asks for the power cable status. It then runs JsonRunnable on the thread pool,
 * which downloads the firmware list and posts MSG_JSON to the handler. The handler picks the entry
 * whose product name matches the device and shows one of three dialogs: older than supported,
 * already latest, or update available. Accepting an update sends the upgrade command and shows a
 * timed progress dialog; its dismissal leads to the reset notice or to SettingActivity. Power
 * status replies arrive through MyReceiver, which is registered in processLogic and unregistered
 * in onDestroy.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.service.SocketService;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.FirmwareInfo;
import com.renridor.socket.util.JsonUtil;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

import java.io.IOException;

public class SetFirmwareActivity extends BaseActivity{
	private static final String TAG = "SetFirmwareActivity";
	private ImageButton m_imgBtnBack;
	private TextView m_txtSpeakerName;
	private TextView m_txtVersionNo;
	private Button m_check;
	private SocketFactory m_socketfactory = SocketFactory.getInstance();
	private Command command = new Command();
	private Animation operatingAnim = null;
	
	private String m_uuid;
	private DevEntity m_dev;
	
	/**
	 * Address of the firmware list that JsonRunnable downloads.
	 */
	private static final String FW_UPDATE_URL = "http://firmware.example/firmwares/firmwares.txt";
	/**
	 * Sent for both a successful download and a failed one; the failure message carries no json.
	 */
	private static final int MSG_JSON = 0xA0;
	/**
	 * Set on a Check tap and cleared only in handleMessage, so a second tap while a download is
	 * running just shows a toast.
	 */
	private boolean m_isChecking = false;
	/**
	 * Set by parseFirmwareUpdateJson; updateFirmwareVersion and the progress dismiss listener read
	 * it, so they rely on a successful parse first.
	 */
	private FirmwareInfo m_fwInfo = null;
	private MyReceiver m_receiver;
	/**
	 * Starts as battery; if an MT2 device never reports its cable status, updateFirmwareVersion
	 * refuses to update.
	 */
	private byte m_isPowerConnected = CommandValue.POWER_BATTERY;
	
	/**
	 * Runs off the main thread; the handler is created with the activity and so processes the
	 * result on its thread.
	 */
	private class JsonRunnable implements Runnable{
		public void run() {
			try {
				String json = JsonUtil.getJsonContent(FW_UPDATE_URL);
				Log.i(TAG, json);
				Message msg = new Message();
				msg.what = MSG_JSON;
				Bundle bundle = new Bundle();
				bundle.putString("json", json);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// An empty message ends the check as a list with no firmware info does.
				handler.sendEmptyMessage(MSG_JSON);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.firmwareCheck:
			if(m_isChecking){
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.gettingfirmwareinfo), Toast.LENGTH_SHORT).show();
				break;
			}	
			m_isChecking = true;
			m_check.startAnimation(operatingAnim);
			// The status request goes out together with the download, so the reply can arrive
			// before the user accepts an update.
			getPowerCableStatus();
			threadPoolManager.addTask(new JsonRunnable());
			break;
		default:
			break;
		}
	}
	
	private void updateFirmwareVersion(){
		// Only MT2 devices are gated on the power cable; other products go straight to the upgrade
		// command.
		if(m_dev.getProductName().equalsIgnoreCase(CommandValue.PRODUCT_NAD_MT2)){
			// 0 means the power cable is not connected
			if(m_isPowerConnected == CommandValue.POWER_BATTERY){
				showConnect2PowerInfo();
				return;
			}
		}
		// Sends the upgrade command with the entry's first URL, then shows the progress dialog
		// without waiting for any device reply.
		m_socketfactory.sendCommond(m_dev.getSocket(), command.setInternetGrade(m_fwInfo.getUrl1()));
		showUpdateProgressBar();
	}
	
	@SuppressLint("InflateParams")
	private void showUpdateProgressBar(){
		final FirmwareUpdateProgressDialog myProgressDialog = new FirmwareUpdateProgressDialog(this, R.style.dialog);
		RelativeLayout view = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.progressdialog, null);
		myProgressDialog.setContentView(view);
		myProgressDialog.setMax(PROGRESS_MAX);
		myProgressDialog.setProgress(0);
		// Back cannot cancel it; only the timer thread's dismiss closes it.
		myProgressDialog.setCancelable(false);
		myProgressDialog.setOwnerActivity(this);
		
		myProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs once the timer ends, before choosing between the reset notice and the
				// settings screen.
				DevUtil.removeDisconnectDev(m_dev.getUuid());
				if(m_fwInfo.isReset()){
					showResetPopup();
				}
				else{
					Intent intent=new Intent(SetFirmwareActivity.this, SettingActivity.class); 
					intent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
					startActivity(intent);
					finish();
					SetFirmwareActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
		
		// Any exception from show is swallowed, but the timer thread still starts and dismisses
		// later.
		try{
			myProgressDialog.show();
		}
		catch(Exception e){}
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				// getMax returns PROGRESS_MAX, so the loop takes 500 steps of 200 ms, about 100 s,
				// before dismissing.
				while (i < myProgressDialog.getMax()) {
					try{
						Thread.sleep(PROGRESS_UPDATE_INERVAL);
						i++;
						myProgressDialog.setProgress(i);
					}
					catch(Exception e){}
				}
				myProgressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Equals PROGRESS_MAX times PROGRESS_UPDATE_INERVAL: 500 × 200 = 100000 ms.
	 */
	private static final int PROGRESS_DURATION = 100000;
	private static final int PROGRESS_MAX = 500;
	private static final int PROGRESS_UPDATE_INERVAL = 200;
	/**
	 * Wraps the progress bar in the inflated layout; setContentView must run before setMax,
	 * setProgress or getMax, because progressBar stays null until then.
	 */
	class FirmwareUpdateProgressDialog extends Dialog{
		private ProgressBar progressBar = null;
		public FirmwareUpdateProgressDialog(Context context) {
			super(context);
		}
		public FirmwareUpdateProgressDialog(Context context, int theme) {
			super(context, theme);
		}
		
		@Override
		public void setContentView(View view) {
			super.setContentView(view);
			progressBar = (ProgressBar)view.findViewById(R.id.progressBarMain);
		}
		
		public int getMax(){
			return progressBar.getMax();
		}
		
		public void setProgress(int progress){
			progressBar.setProgress(progress);
		}
		
		public void setMax(int max){
			progressBar.setMax(max);
		}
	};
	
	@SuppressLint("InflateParams")
	private void showResetPopup(){
		// Shows only the title, one detail line and OK; closing it in any way leads back to
		// SettingActivity for the same device.
		final Dialog dialog = new Dialog(this, R.style.dialog);
		RelativeLayout view = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.notice_firmware, null);
		final TextView title = (TextView) view.findViewById(R.id.infofwtitle);
		final TextView detail = (TextView) view.findViewById(R.id.infofwdetail);
		final TextView detail2 = (TextView) view.findViewById(R.id.infofwdetail2);
		final TextView howto = (TextView) view.findViewById(R.id.infofwdetailhowto);
		final View viewv = view.findViewById(R.id.viewv);
		Button ok = (Button) view.findViewById(R.id.ok);
		final Button cancel = (Button) view.findViewById(R.id.cancel);
		title.setText(R.string.important);
		detail.setText(R.string.resetInfo);
		detail2.setVisibility(View.GONE);
		howto.setVisibility(View.GONE);
		viewv.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOwnerActivity(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent=new Intent(SetFirmwareActivity.this, SettingActivity.class); 
				intent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
				startActivity(intent);
				finish();
				SetFirmwareActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		try{
    		dialog.show();
		}
		catch(Exception e){}
	}
	
	@SuppressLint("InflateParams")
	private void showConnect2PowerInfo(){
		// Has no dismiss listener, so closing it keeps this screen open and no upgrade command is
		// sent.
		final Dialog dialog = new Dialog(this, R.style.dialog);
		RelativeLayout view = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.notice_firmware, null);
		final TextView title = (TextView) view.findViewById(R.id.infofwtitle);
		final TextView detail = (TextView) view.findViewById(R.id.infofwdetail);
		final TextView detail2 = (TextView) view.findViewById(R.id.infofwdetail2);
		final TextView howto = (TextView) view.findViewById(R.id.infofwdetailhowto);
		final View viewv = view.findViewById(R.id.viewv);
		Button ok = (Button) view.findViewById(R.id.ok);
		final Button cancel = (Button) view.findViewById(R.id.cancel);
		title.setText(R.string.connectpowerfw);
		detail.setText(R.string.connectpowerfwinfo);
		detail2.setVisibility(View.GONE);
		howto.setVisibility(View.GONE);
		viewv.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOwnerActivity(this);
		try{
    		dialog.show();
		}
		catch(Exception e){}
	}
	
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The byte payload is keyed by the device's IP, so broadcasts for other devices yield
			// null and are ignored.
			final byte[] data = intent.getByteArrayExtra(m_dev.getIp());
			if(data==null) return;
			if(command.isGetPowerCableStatus(data)){
				// Stores the reported cable state, which updateFirmwareVersion checks for MT2
				// devices.
				m_isPowerConnected = command.getPowerCableStatus(data);
			}
		}
	}
	
	@SuppressLint({ "HandlerLeak", "InflateParams" })
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_JSON){
				String json = msg.getData().getString("json");
				// Returns false both for a failed download (no json) and for a list with no entry
				// for this product.
				if(!parseFirmwareUpdateJson(json)){
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.nofirmwareinfo), Toast.LENGTH_SHORT).show();
				}
				m_isChecking = false;
			}
		}
		
		// Returns the first entry whose product name matches the device, ignoring case, or null if
		// none does; any exception, such as from a null array, is swallowed and also yields null.
		private FirmwareInfo getFwInfo(FirmwareInfo[] fwInfos){
			FirmwareInfo fwInfo = null;
			try{
				for(int i=0; i<fwInfos.length; i++){
					if(fwInfos[i].getProductName().equalsIgnoreCase(m_dev.getProductName())){
						fwInfo = fwInfos[i];
						break;
					}
				}
			}
			catch(Throwable t){}
			return fwInfo;
		}
		
		private boolean parseFirmwareUpdateJson(String json){
			boolean returnValue = false;
			if(json == null || json == "") return returnValue;
			FirmwareInfo[] fwInfos = JsonUtil.parseJsonString(json);
			// Kept in the field because the update path and the progress dismiss listener read it
			// later.
			m_fwInfo = getFwInfo(fwInfos);
			if(m_fwInfo==null) return returnValue;
			returnValue = true;
			final Dialog dialog = new Dialog(SetFirmwareActivity.this, R.style.dialog);
			RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.notice_firmware, null);
			final TextView title = (TextView) view.findViewById(R.id.infofwtitle);
			final TextView detail = (TextView) view.findViewById(R.id.infofwdetail);
			final TextView detail2 = (TextView) view.findViewById(R.id.infofwdetail2);
			final TextView howto = (TextView) view.findViewById(R.id.infofwdetailhowto);
			final View viewv = (View) view.findViewById(R.id.viewv);
			Button ok = (Button) view.findViewById(R.id.ok);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			// Three-way choice: the device version is older than supported, equal to the latest,
			// or older than the entry's version.
			if(FirmwareInfo.isLowerVersion(m_dev.getVersion())){
				title.setText(R.string.lowerfw);
				detail.setText(R.string.lowerfwinfo1);
				// Opens a PDF guide; an IOException is only logged, and a missing viewer app shows
				// a toast.
				howto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = Utils.getPdfFileIntent(SetFirmwareActivity.this);
							startActivity(intent);
						} catch (IOException e) {
							e.printStackTrace();
						}
						catch (ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), getResources().getText(R.string.toastNopdf), Toast.LENGTH_SHORT).show();
						}
					}
				});
				// This branch leaves detail2 and the how-to link visible and hides only the
				// divider and Cancel.
				viewv.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			else{
				//Check if latest version
				if(m_fwInfo.isLatestVersion(m_dev.getVersion())){
					title.setText(R.string.samefw);
					detail.setText(R.string.samefwinfo);
					detail2.setVisibility(View.GONE);
					howto.setVisibility(View.GONE);
					viewv.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				else{
					title.setText(R.string.newfw);
					detail.setText(getResources().getText(R.string.newfwinfo1) + "\n" + m_fwInfo.getVersionNo() + "\n" + getResources().getText(R.string.newfwinfo2));
					detail2.setVisibility(View.GONE);
					howto.setVisibility(View.GONE);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is dismissed before updateFirmwareVersion, which may open
							// the power notice or the progress dialog.
							dialog.dismiss();
							updateFirmwareVersion();
						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOwnerActivity(SetFirmwareActivity.this);
			try{
	    		dialog.show();
			}
			catch(Exception e){}
			// Returns true once a matching entry was found, even if showing the dialog failed.
			return returnValue;
		}
	};
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.setting_firmware);
	}
	
	@Override
	protected void findViewById() {
		// Loaded here so it is ready before any Check tap; the linear interpolator keeps the spin
		// at a constant speed.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.btnani);
        LinearInterpolator lin = new LinearInterpolator();  
        operatingAnim.setInterpolator(lin);

		m_imgBtnBack = (ImageButton) findViewById(R.id.back);
		m_check = (Button) findViewById(R.id.firmwareCheck);
		m_txtSpeakerName = (TextView) findViewById(R.id.firmwareSetTitle);
		m_txtVersionNo = (TextView) findViewById(R.id.fwversionno);
	}

	@Override
	protected void setListener() {
		m_check.setOnClickListener(this);
		m_imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back returns to SettingMenuActivity, while the end of an update returns to
		// SettingActivity; both pass the device UUID.
		Intent intent = new Intent(this, SettingMenuActivity.class);
		intent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	protected void processLogic() {
		m_uuid = getIntent().getStringExtra(SettingActivity.EXTRA_DEVICE_UUID);
		m_dev = DevUtil.getDev(m_uuid);
		m_txtSpeakerName.setText(getResources().getText(R.string.firmwareSetTitle) + " " + m_dev.getDevName());
		m_txtVersionNo.setText(m_dev.getVersion());
		// Registered before getPowerCableStatus so the receiver is in place for the reply.
		registerBroadcast();
		getPowerCableStatus();
	}
	
	private void getPowerCableStatus(){
		if(m_dev.getProductName().equalsIgnoreCase(CommandValue.PRODUCT_NAD_MT2)){
			m_socketfactory.sendCommond(m_dev.getSocket(), command.getPowerCableStatus());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Assumes registerBroadcast ran in processLogic; unregistering a receiver that was never
		// registered throws.
		unregisterBroadcast();
	}
	
	public void registerBroadcast(){
		// Starts SocketService before the receiver is registered for its broadcasts.
		startService(new Intent(this, SocketService.class));
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(NadApplication.ACTION_SOCKET);
    	m_receiver = new MyReceiver();
        registerReceiver(m_receiver, filter);
	}
	
	public void unregisterBroadcast(){
		unregisterReceiver(m_receiver);
	}
}
