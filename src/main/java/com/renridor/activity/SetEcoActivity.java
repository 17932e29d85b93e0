/*
 * Lets the user turn a device's eco feature on or off. processLogic looks up the DevEntity by the
 * UUID passed in the intent, then paints the two buttons and fills in the title and info text.
 * Each button handler changes the entity's flag, repaints, and sends the matching command over the
 * device socket. A command goes out only when the state actually changes. The views must be bound
 * by findViewById before processLogic runs.
 */
package com.renridor.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

public class SetEcoActivity extends BaseActivity{
	private ImageButton m_imgBtnBack;
	private ImageButton m_imgBtnEcoOn;
	private ImageButton m_imgBtnEcoOff;
	private TextView m_txtSpeakerName;
	private TextView m_txtEcoInfo;
	private SocketFactory m_socketfactory = SocketFactory.getInstance();
	private Command command = new Command();
	
	private String m_uuid;
	private DevEntity m_dev;
	
	
	/**
	 * Left empty because every click is handled by its own per-view listener.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.setting_eco);
	}

	@Override
	protected void findViewById() {
		m_imgBtnBack = (ImageButton) findViewById(R.id.back);
		m_imgBtnEcoOn = (ImageButton) findViewById(R.id.ecoon);
		m_imgBtnEcoOff = (ImageButton) findViewById(R.id.ecooff);
		m_txtSpeakerName = (TextView) findViewById(R.id.ecoSetTitle);
		m_txtEcoInfo = (TextView) findViewById(R.id.ecoinfo);
	}

	@Override
	protected void setListener() {
		//onclick back
		m_imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the screen slides out to the right.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	protected void processLogic() {
		m_uuid = getIntent().getStringExtra(SettingActivity.EXTRA_DEVICE_UUID);
		// m_dev is not null-checked; every later handler dereferences it.
		m_dev = DevUtil.getDev(m_uuid);
		setEcoOnOffImage(m_dev.isEcoFeature());
		m_txtSpeakerName.setText(getResources().getText(R.string.ecoSetTitle) + " " + m_dev.getDevName());
		m_txtEcoInfo.setText(m_dev.getDevName() + " " + getResources().getText(R.string.ecoInfo));
		m_imgBtnEcoOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping On while eco is already on does nothing, so no duplicate command is
				// sent.
				if(!m_dev.isEcoFeature()){
					// The local flag and the images change before the command goes out, and no
					// reply is awaited, so the UI shows the new state at once.
					m_dev.setEcoFeature(true);
					setEcoOnOffImage(m_dev.isEcoFeature());
					m_socketfactory.sendCommond(m_dev.getSocket(), command.setEcoFeature(CommandValue.ECO_ENABLE));
				}
			}
		});
		m_imgBtnEcoOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_dev.isEcoFeature()){
					m_dev.setEcoFeature(false);
					setEcoOnOffImage(m_dev.isEcoFeature());
					m_socketfactory.sendCommond(m_dev.getSocket(), command.setEcoFeature(CommandValue.ECO_DISABLE));
				}
			}
		});
	}
	
	/**
	 * true selects on2 with off1, and false selects on1 with off2, so exactly one button looks
	 * active.
	 */
	private void setEcoOnOffImage(boolean ecoFeature){
		if(ecoFeature){
			m_imgBtnEcoOn.setBackgroundResource(R.drawable.on2);
			m_imgBtnEcoOff.setBackgroundResource(R.drawable.off1);
		}
		else{
			m_imgBtnEcoOn.setBackgroundResource(R.drawable.on1);
			m_imgBtnEcoOff.setBackgroundResource(R.drawable.off2);
		}
	}
}
