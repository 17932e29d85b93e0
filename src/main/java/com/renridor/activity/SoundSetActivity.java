/*
 * Lets the user adjust bass, mid and treble gain and the left, right or normal channel output of
 * one device, picked by its index in DevUtil's shared list. processLogic resolves the device,
 * registers a receiver for socket broadcasts and queues a task that queries all four settings; the
 * device's replies arrive as broadcasts that move the seek bars and redraw the channel buttons.
 * Every user change is queued on the inherited thread pool as a set command. A bar's progress and
 * the device's gain differ by the fixed offset REF_VALUE.
 */
package com.renridor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renridor.dlna.ui.BaseActivity;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

/**
 * 音效调节
 */
public class SoundSetActivity extends BaseActivity {

	private TextView txtdevname;
	/**
	 * Index into DevUtil.getDevList(), 0 when the extra is missing.
	 */
	private int position;

	private SeekBar seekBarBass, seekBarMid, seekBarTreb;
	/**
	 * Pause in milliseconds between consecutive commands within one task.
	 */
	private static final int COMMAND_DELAY = 200;

	public static final String EXTRA_POSITION_NAME = "soundposition";
	public static final String EXTRA_DEVNAME_NAME = "devname";

	private Command command = new Command();
	private SocketFactory m_socketfactory = SocketFactory.getInstance();

	private ImageButton advance = null; // 返回按钮
	private ImageButton rado;

	private ImageButton m_normal; // 默认状态
	private ImageButton m_left; // 只播放左声道
	private ImageButton m_right; // 只播放右声道

	/**
	 * Gain sent on reset; minus REF_VALUE it equals a progress of 6.
	 */
	private static final int DEFAULT_VALUE = 100;
	/**
	 * Added to a bar's progress before sending and subtracted from a received gain: a progress of
	 * 3 sends 97, and a reply of 100 sets progress 6.
	 */
	private static final int REF_VALUE = 94;

	private MyReceiver m_receiver;
	private DevEntity m_dev;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.soundsetting);

	}

	@Override
	protected void findViewById() {
		txtdevname = (TextView) findViewById(R.id.soundset);
		seekBarBass = (SeekBar) findViewById(R.id.bassseekbar);
		seekBarMid = (SeekBar) findViewById(R.id.midseekbar);
		seekBarTreb = (SeekBar) findViewById(R.id.trebseekbar);
		advance = (ImageButton) findViewById(R.id.advance);
		rado = (ImageButton) findViewById(R.id.redo);

		m_normal = (ImageButton) findViewById(R.id.radionormal);
		m_left = (ImageButton) findViewById(R.id.radioleft);
		m_right = (ImageButton) findViewById(R.id.radioright);
	}

	@Override
	protected void setListener() {
		advance.setOnClickListener(this);
		rado.setOnClickListener(this);

		// A command is sent only when the finger lifts, one per drag; onProgressChanged is empty,
		// so setProgress calls from the receiver or the reset never echo back to the device.
		seekBarBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				threadPoolManager.addTask(new Runnable() {

					@Override
					public void run() {
						// The progress is read when the pool runs the task, not at the moment the
						// touch ended.
						m_socketfactory.sendCommond(m_dev.getSocket(), command.setBassGain(seekBar.getProgress()
								+ REF_VALUE));
					}
				});

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// Mid and treble below follow the bass pattern, each with its own set command.
		seekBarMid.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				threadPoolManager.addTask(new Runnable() {

					@Override
					public void run() {
						m_socketfactory.sendCommond(m_dev.getSocket(), command.setMidGain(seekBar.getProgress()
								+ REF_VALUE));
					}
				});
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		seekBarTreb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {

				threadPoolManager.addTask(new Runnable() {

					@Override
					public void run() {

						m_socketfactory.sendCommond(m_dev.getSocket(), command.setTrebGain(seekBar.getProgress()
								+ REF_VALUE));
					}
				});
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		m_normal.setOnClickListener(this);
		m_left.setOnClickListener(this);
		m_right.setOnClickListener(this);

	}

	@Override
	protected void processLogic() {

		position = getIntent().getIntExtra(EXTRA_POSITION_NAME, 0);

		m_dev = DevUtil.getDevList().get(position);

		// Relies on txtdevname having been bound in findViewById.
		txtdevname.setText(getResources().getText(R.string.soundset) + " " + m_dev.getDevName());

		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(NadApplication.ACTION_SOCKET);
		m_receiver = new MyReceiver();
		// Registered before the status query is queued, so a receiver is in place when replies
		// arrive; onDestroy unregisters it.
		registerReceiver(m_receiver, filter);

		// The answers come back as broadcasts handled by MyReceiver, not as a return value.
		threadPoolManager.addTask(new GetSoundSetStatus());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advance:
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.redo:
			threadPoolManager.addTask(new DefalutStatus());
			// Set to 6 right away, which plus REF_VALUE is the DEFAULT_VALUE of 100 that the task
			// sends, so the bars match without waiting for replies; the channel setting is left
			// alone.
			seekBarBass.setProgress(6);
			seekBarMid.setProgress(6);
			seekBarTreb.setProgress(6);
			break;

		case R.id.radioleft:
			// Sent off the UI thread as every other send. The buttons update right away, and a later
			// stereo reply redraws them from the device's value.
			threadPoolManager.addTask(new SetStereoFeature(CommandValue.STEREO_LEFT));
			setLnrUI(DevEntity. STEREO_FEATURE.LEFT);
			break;

		case R.id.radionormal:
			threadPoolManager.addTask(new SetStereoFeature(CommandValue.STEREO_NORMAL));
			setLnrUI(DevEntity. STEREO_FEATURE.NORMAL);
			break;

		case R.id.radioright:
			threadPoolManager.addTask(new SetStereoFeature(CommandValue.STEREO_RIGHT));
			setLnrUI(DevEntity. STEREO_FEATURE.RIGHT);
			break;

		default:
			break;
		}
	}

	/**
	 * 设置声道选项UI
	 */
	private void setLnrUI(DevEntity.STEREO_FEATURE stereo) {
		// The chosen option gets its "2" drawable and the other two their plain one.
		if (stereo == DevEntity.STEREO_FEATURE.NORMAL) {
			m_normal.setImageResource(R.drawable.normal2);
			m_left.setImageResource(R.drawable.left);
			m_right.setImageResource(R.drawable.right);
		} else if (stereo == DevEntity.STEREO_FEATURE.LEFT) {
			m_normal.setImageResource(R.drawable.normal);
			m_left.setImageResource(R.drawable.left2);
			m_right.setImageResource(R.drawable.right);
		} else if (stereo == DevEntity.STEREO_FEATURE.RIGHT) {
			m_normal.setImageResource(R.drawable.normal);
			m_left.setImageResource(R.drawable.left);
			m_right.setImageResource(R.drawable.right2);
		} else {
			// Any other value, null included, shows all three as unselected.
			m_normal.setImageResource(R.drawable.normal);
			m_left.setImageResource(R.drawable.left);
			m_right.setImageResource(R.drawable.right);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled like the advance button, with the same animation; returning true stops the key
		// from going further.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// Pairs with the registration in processLogic.
		unregisterReceiver(m_receiver);

		super.onDestroy();
	}

	/**
	 * Queries bass, mid, treble and then channel output, with COMMAND_DELAY between sends. An
	 * interrupt during a pause is only printed, and the next command is still sent.
	 */
	class GetSoundSetStatus implements Runnable {

		@Override
		public void run() {

			m_socketfactory.sendCommond(m_dev.getSocket(), command.getBassGain());
			try {
				Thread.sleep(COMMAND_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_socketfactory.sendCommond(m_dev.getSocket(), command.getMidGain());
			try {
				Thread.sleep(COMMAND_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_socketfactory.sendCommond(m_dev.getSocket(), command.getTrebGain());
			try {
				Thread.sleep(COMMAND_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_socketfactory.sendCommond(m_dev.getSocket(), command.getStereoFeature());
		}
	}

	/**
	 * Sets bass, mid and treble to DEFAULT_VALUE, spaced by COMMAND_DELAY; no channel command is
	 * sent.
	 */
	class DefalutStatus implements Runnable {

		@Override
		public void run() {

			m_socketfactory.sendCommond(m_dev.getSocket(), command.setBassGain(DEFAULT_VALUE));
			try {
				Thread.sleep(COMMAND_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_socketfactory.sendCommond(m_dev.getSocket(), command.setMidGain(DEFAULT_VALUE));
			try {
				Thread.sleep(COMMAND_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_socketfactory.sendCommond(m_dev.getSocket(), command.setTrebGain(DEFAULT_VALUE));
		}
	}

	/**
	 * Carries one of the CommandValue channel bytes into the pool task.
	 */
	class SetStereoFeature implements Runnable {
		private byte m_stereo;

		public SetStereoFeature(byte stereo) {
			m_stereo = stereo;
		}

		@Override
		public void run() {
			m_socketfactory.sendCommond(m_dev.getSocket(), command.setStereoFeature(m_stereo));
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can change the bars
	 * and buttons directly.
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The payload is keyed by this device's IP, so a broadcast without an extra under that
			// key yields null and is ignored.
			byte[] data = intent.getByteArrayExtra(m_dev.getIp());
			if (data != null) {
				// The reply is tested against the four kinds in turn; one matching none of them
				// changes nothing.
				if (command.isGetBassGain(data)) {

					int bass = command.getBassGain(data);
					// Turns the device gain back into a progress, e.g. a bass of 97 becomes 3.
					seekBarBass.setProgress(bass - REF_VALUE);

				} else if (command.isGetMidGain(data)) {
					int mid = command.getMidGain(data);
					seekBarMid.setProgress(mid - REF_VALUE);

				} else if (command.isGetTrebGain(data)) {

					int treb = command.getTrebGain(data);
					seekBarTreb.setProgress(treb - REF_VALUE);

				} else if (command.isGetStereoFeature(data)) {

					// Stored on the shared entity first, then the buttons are drawn from that
					// stored value.
					m_dev.setStereoFeature(command.getStereoFeature(data));
					
					setLnrUI(m_dev.getStereoFeature());
				}
			}
		}

	}

}
