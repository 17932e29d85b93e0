/*
 * Main playback screen of a UPnP/DLNA controller. It shows the track, progress, play/pause,
 * shuffle/repeat state and volume for the renderer whose UDN the application marks as current, and
 * it drives that renderer through a PlaybackHelper and its DMRProcessor. Renderer callbacks are
 * turned into messages for the handler, which changes the views on the main thread. Per-speaker
 * volume comes from a socket service: registerBroadcast starts it, attaches a MainReceiver for
 * each device and sends volume queries, and the replies flow through getVolumeCallback into
 * MainAdapter's list. State shared with other screens lives in the application object and the
 * static PLAYBACK_HELPER_MAP, which handleResume and onStartComplete fill and onDestroy disposes
 * and clears.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.dlna.processor.DMRProcessor;
import com.renridor.dlna.processor.DMRProcessorImpl;
import com.renridor.dlna.processor.UpnpProcessor;
import com.renridor.dlna.processor.UpnpProcessorImpl;
import com.renridor.dlna.ui.BaseActivity;
import com.renridor.dlna.util.BaseBrowseHelper;
import com.renridor.dlna.util.CloudBrowseHelper;
import com.renridor.dlna.util.DMRControlHelper;
import com.renridor.dlna.util.PlayShuffleState;
import com.renridor.dlna.util.PlaybackHelper;
import com.renridor.dlna.util.UpnpDeviceManager;
import com.renridor.dlna.util.Utility;
import com.renridor.socket.service.SocketService;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.model.TransportState;

/**
 * Receives renderer events as a DMRProcessorListener and content changes as a ContentListener. It
 * overrides the BaseActivity hooks loadViewLayout, findViewById, setListener and processLogic to
 * build its views and start the UPnP service.
 */
public class MainActivity extends BaseActivity implements DMRProcessor.DMRProcessorListener, BaseBrowseHelper.ContentListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Time of the last back press that showed the exit toast. While it is zero, the difference
     * from the current clock exceeds the window, so the first press only shows the toast.
     */
    private long m_lastBackTime = 0;
    /**
     * Window in milliseconds within which a second back press really leaves the screen.
     */
    private long m_waitTime = 2000;

    private SharedPreferences prefs;
    private static final String SHARED_PREF_NAME = "mysharedpref";
    /**
     * Preference key telling whether the startup info still has to be shown for the stored
     * version.
     */
    private static final String IS_SHOW_ON_STARTUP = "isshowonstartup";
    /**
     * Preference key holding the version code seen on the last run; a different code makes the
     * info show again.
     */
    private static final String APP_VERSION_CODE = "appversioncode";

    private ImageButton m_setting = null;
    private ImageButton m_speaker = null;
    private ImageButton m_music = null;
    private ImageButton m_next = null;
    private ImageButton m_previous = null;
    private ImageButton m_btn_PlayPause = null;
    private TextView m_singer = null;
    private TextView m_song = null;
    private ImageView m_songimg = null;
    private TextView m_speakername = null;
    private TextView m_nowTime = null;
    private TextView m_totalTime = null;
    private ListView m_listVolume = null;

    /**
     * Sends volume queries and volume settings to each device's socket; closeAllSocket in
     * onDestroy ends every connection.
     */
    private SocketFactory m_socketfactory = SocketFactory.getInstance();// 创建socket单例
    /**
     * Builds the command byte arrays (getVolume, setVolume) and parses replies from received bytes
     * (getVolume(bs, index), getRadioPlaybackStatus).
     */
    private Command command = new Command();

    private UpnpProcessor m_upnpProcessor = null;
    private MySlider m_sb_volume = null;
    private SeekBar m_sb_playingProgress = null;
    private ImageButton m_btn_shuffle = null;
    private ImageButton m_btn_repeat = null;
    private ImageView m_volumePlus = null;
    private ImageView m_volumeMinus = null;
    private PlaybackHelper m_playbackHelper = null;
    private DMRControlHelper m_dmrControlHelper = null;
    private DMRProcessor m_dmrProcessor = null;
    /**
     * True while the user drags the progress bar. Position reports from the renderer are ignored
     * meanwhile, so they don't fight the thumb.
     */
    private boolean m_isPlaybackSeeking = false;
    private AudioManager m_audioManager = null;
    /**
     * Receivers created by registerBroadcast. It is null before the first registration and again
     * after unregisterBroadcast.
     */
    private List<MainReceiver> m_receivers = null;
    /**
     * True while no receivers are registered. The first MSG_REG_BROADCAST registers them and
     * clears it, and every path that unregisters sets it back, which is why callers test it before
     * calling unregisterBroadcast.
     */
    private boolean broadcastflag = true;
    private Dialog m_progressDlg = null;
    /**
     * True while the main volume slider is being dragged.
     */
    private boolean m_isVolumeSeeking = false;
    /**
     * Play state as the screen shows it. Play/pause clicks and the touch feedback branch on it,
     * and only setPlayStartStatus, setPlayPauseStatus and setPlayStopStatus change it.
     */
    private TransportState m_currentPlayState = TransportState.STOPPED;
    /**
     * Socket-level device behind the current remote renderer; null for the local device or when
     * none is found. Any status other than DEFAULT switches the volume UI to multi-room mode.
     */
    private DevEntity m_mainDev = null;
    /**
     * Devices shown under the main slider. handleUI rebuilds it, and every list refresh passes it
     * to MainAdapter.setData, which reorders it.
     */
    private List<DevEntity> m_adapterDevs = new ArrayList<>();// 适配器里的设备列表
    private NadApplication m_myApp;
    /**
     * Set by performFirstOpen.
     */
    private boolean m_isInfoShow;
    /**
     * Time the latest loading dialog was shown; m_waitRunnable measures the timeout from it.
     */
    private long m_showProgressMillis;
    /**
     * Holds the default state only until handleUI reads the helper's state.
     */
    private PlayShuffleState m_shuffleState = PlayShuffleState.getDefaultState();
    /**
     * Rotation for the loading dialog's image. processLogic gives it a linear interpolator so it
     * spins at a steady speed.
     */
    private Animation m_operatingAnim = null;
    /**
     * Side in pixels of the square cover image, set once after the first layout. Volume list rows
     * are a fifth of it, and the value is 0 until that layout has run.
     */
    private int m_imageSidesSize = 0;
    /**
     * Thirty seconds: how long the loading dialog may stay up before m_waitRunnable cancels it.
     */
    private static final long WAIT_MILLIS = 30 * 1000L;

    /**
     * Runs when the loading dialog is cancelled, either by the back key or by m_waitRunnable. It
     * stops the renderer and redraws the track info; touching outside the dialog does not cancel
     * it.
     */
    private DialogInterface.OnCancelListener m_CancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            m_dmrProcessor.stop();
            setupPlaybackScreen();
        }
    };

    /**
     * The shuffle and repeat buttons share this listener. The id of the pressed button picks which
     * axis PlayShuffleState.getNextState advances; the icons are then redrawn and the new state is
     * handed to the helper.
     */
    private View.OnClickListener playShuffleBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isShuffle = false;
            switch (v.getId()) {
                case R.id.shuffle:
                    isShuffle = true;
                    break;
                case R.id.repeat:
                    isShuffle = false;
                    break;
                // Any other view id returns early and leaves the state unchanged.
                default:
                    return;
            }
            m_shuffleState = PlayShuffleState.getNextState(m_shuffleState, isShuffle);
            setPlayShuffleStateScreen();
            if (m_playbackHelper != null) {
                m_playbackHelper.setPlayShuffleState(m_shuffleState);
            }
        }
    };

    /**
     * Handler message codes. The renderer codes are declared beside the listener methods, and all
     * of them must differ because the handler switches on them.
     */
    private static final int MSG_REG_BROADCAST = 1;
    private static final int MSG_DMR_PLAYCOMPLETED = 161;
    /**
     * Applies every screen change that renderer callbacks and socket replies ask for. It is
     * created while the activity is constructed, so it runs on the main looper.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REG_BROADCAST:// 注册监听广播
                    // The first message registers the receivers. Later messages come from each
                    // later handleUI, when the receivers already exist, so they only ask every
                    // device for its volume again.
                    if (broadcastflag) {
                        registerBroadcast();
                        broadcastflag = false;
                    } else {// 更新设备音量
                        getDevsVolume();
                    }
                    break;

                case MSG_DMR_UPDATEPOSITION: {
                    // arg1 is the position and arg2 the duration, in the same units as the
                    // progress bar's maximum.
                    int position = msg.arg1;
                    int duration = msg.arg2;
                    if (!m_isPlaybackSeeking) {
                        // resetPlayBackScreen leaves the maximum at 0, so the first report after
                        // it fixes the duration. For example, a reset followed by the report (12,
                        // 240) sets the maximum and total label to 240 and the thumb to 12; later
                        // reports only move the thumb.
                        if (m_sb_playingProgress.getMax() == 0) {
                            m_sb_playingProgress.setMax(duration);
                            m_totalTime.setText(Utility.toTimeString(duration));
                        }
                        m_sb_playingProgress.setProgress(position);
                        m_nowTime.setText(Utility.toTimeString(position));
                    }
                    break;
                }

                case MSG_DMR_PLAYCOMPLETED:
                    setPlayStopStatus();
                    break;

                case MSG_DMR_PLAYING:
                    setPlayStartStatus();
                    break;

                case MSG_DMR_PAUSED:
                    setPlayPauseStatus();
                    break;

                // A stop also ends any loading dialog, because no play confirmation will follow.
                case MSG_DMR_STOPPED:
                    closeProgressDialog();
                    setPlayStopStatus();
                    break;

                // A new URI or updated content both mean the track info shown may be stale.
                case MSG_DMR_SETURI:
                    setupPlaybackScreen();
                    break;

                case MSG_DMS_UPDATECONTENT:
                    setupPlaybackScreen();
                    break;

                case MSG_DMR_UPDATEVOLUME: {
                    // Renderer volume reports are ignored while the main slider is being dragged,
                    // and when no speaker is the main device.
                    if (!m_isVolumeSeeking && m_mainDev != null) {
                        int currentVolume = msg.arg1;
                        getVolumeCallback(m_mainDev, currentVolume);
                    }
                    break;
                }

                // onStartComplete posts this after making the local device current, so
                // handleResume now finds a UDN and binds the local helper.
                case MSG_DMR_STARTCOMPLETE: {
                    handleResume();
                    break;
                }

                // Radio playback closes the loading dialog at once, unlike MSG_DMR_PLAYSUCCESSED.
                case MSG_RADIO_PLAYING: {
                    closeProgressDialog();
                    setPlayStartStatus();
                    break;
                }

                case MSG_RADIO_STOPPED:
                    setPlayStopStatus();
                    break;

                case MSG_DMR_PLAYSUCCESSED: {
                    // The dialog lingers two more seconds after a successful play, while the
                    // button switches to pause at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                        }
                    }, 2000);
                    setPlayStartStatus();
                    break;
                }

                default:
                    break;
            }
        }

        // Asks the main device and each listed device that has a socket for its volume again.
        // Replies come back through the MainReceivers that are already registered.
        private void getDevsVolume() {
            if (m_mainDev != null) {
                m_socketfactory.sendCommond(m_mainDev.getSocket(), command.getVolume());
            }
            MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
            for (int i = 0; i < adapter.getData().size(); i++) {
                DevEntity iDev = adapter.getData().get(i);
                if (iDev.getSocket() != null) {
                    m_socketfactory.sendCommond(iDev.getSocket(), command.getVolume());
                }
            }
        }
    };

    /**
     * Play/pause click. It needs a renderer processor and a saved browse helper, and shows a toast
     * when either is missing. It clears the isSpotifyPlaying flag; from STOPPED or PAUSED_PLAYBACK
     * it shows the loading dialog and plays, from PLAYING it pauses, and it ignores other states.
     * The icon changes only when the renderer reports back through the handler.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_playbackHelper != null) {
                if (m_dmrProcessor == null) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.toastChooseSpeaker), Toast.LENGTH_SHORT).show();
                    return;
                }
                // whether choose music
                if (m_myApp.getBrowseHelperSaved() == null) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getText(R.string.toastChooseMusic), Toast.LENGTH_SHORT).show();
                    return;
                }
                m_playbackHelper.setSpotifyPlaying(false);

                switch (m_currentPlayState) {
                    case STOPPED:
                    case PAUSED_PLAYBACK:
                        showProgressDialog();
                        m_playbackHelper.play();
                        break;
                    case PLAYING:
                        m_playbackHelper.pause();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // SeekBar.OnSeekBarChangeListener
    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            m_isVolumeSeeking = false;

            // For a grouped main device the per-speaker list is visible only during the drag.
            // Releasing at zero makes DevUtil recompute its multi-volume modulus.
            if (m_mainDev != null && m_mainDev.getStatus() != DevEntity.WHA_STATUS.DEFAULT) {
                m_listVolume.setVisibility(View.INVISIBLE);

                if (seekBar.getProgress() == 0) {
                    DevUtil.refreshMultiVolumeModulus();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            m_isVolumeSeeking = true;

            // Shows the per-speaker list under the slider only in multi-room mode.
            if (m_mainDev != null && m_mainDev.getStatus() != DevEntity.WHA_STATUS.DEFAULT) {
                m_listVolume.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags send volume. Code calls to setProgress in handleUI and
            // getVolumeCallback also reach this method with fromUser false, so reported volumes
            // are not sent back. For a remote renderer the list is refreshed so the per-device
            // bars redraw.
            if (fromUser) {
                if (m_dmrControlHelper != null && m_dmrProcessor != null) {
                    m_dmrProcessor.setVolume(progress);

                    if (!m_dmrControlHelper.isLocalDevice()) {
                        MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
                        adapter.setData(m_adapterDevs);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener playbackSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing the flag first lets renderer position reports move the thumb again once the
            // seek is sent.
            m_isPlaybackSeeking = false;
            if (m_dmrProcessor != null) {
                m_dmrProcessor.seek(seekBar.getProgress());// seek position
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            m_isPlaybackSeeking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser) {
                // During a drag both labels show the target against the current maximum. The
                // renderer is not asked to seek until the thumb is released.
                int duration = seekBar.getMax();
                Log.d(TAG, "progress:" + progress + " duration:" + duration);
                String nowTime = Utility.toTimeString(progress);
                String totalTime = Utility.toTimeString(duration);
                Log.d(TAG, "now:" + nowTime + " total:" + totalTime);
                m_nowTime.setText(nowTime);
                m_totalTime.setText(totalTime);
            }
        }
    };

    /**
     * Separate handler for the loading-dialog timeout, bound to the main looper like the main
     * handler.
     */
    final Handler m_waitHandler = new Handler();
    /**
     * Posted 30 seconds after each dialog show. It acts only if 30 seconds have passed since the
     * latest show, so runnables posted for earlier dialogs do nothing. Example: shows at t=0 s and
     * t=20 s; the first runnable runs at 30 s, finds 10 s and returns; the second runs at 50 s
     * and, if the dialog still shows, cancels it, shows a toast and clicks the music button to
     * open the media list. Any exception is swallowed.
     */
    private Runnable m_waitRunnable = new Runnable() {
        public void run() {
            try {
                long nowMillis = System.currentTimeMillis();
                long waitMillis = nowMillis - m_showProgressMillis;
                if (waitMillis >= WAIT_MILLIS) {
                    if (m_progressDlg != null && m_progressDlg.isShowing()) {
                        m_progressDlg.cancel();
                        Toast.makeText(getApplicationContext(),
                                getResources().getText(R.string.playinvalid), Toast.LENGTH_SHORT).show();
                        m_music.performClick();
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Two icons encode the six states: the shuffle icon is lit for the SHUFFLE states, and the
     * repeat icon shows repeat_all or repeat_one for the _ALL and _ONE states. Any other value
     * greys both.
     */
    private void setPlayShuffleStateScreen() {
        switch (m_shuffleState) {
            case NORMAL:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_grey);
                break;
            case REPEAT_ALL:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_all);
                break;
            case REPEAT_ONE:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_one);
                break;
            case SHUFFLE:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_grey);
                break;
            case SHUFFLE_ALL:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_all);
                break;
            case SHUFFLE_ONE:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_one);
                break;
            default:
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_grey);
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.main);
    }

    @Override
    protected void findViewById() {
        m_setting = (ImageButton) this.findViewById(R.id.setting);
        m_speaker = (ImageButton) this.findViewById(R.id.speaker);
        m_music = (ImageButton) this.findViewById(R.id.music);
        m_next = (ImageButton) this.findViewById(R.id.next);
        m_previous = (ImageButton) this.findViewById(R.id.previous);
        m_sb_playingProgress = (SeekBar) this.findViewById(R.id.seektime);
        m_sb_volume = (MySlider) this.findViewById(R.id.seekvolume);
        m_btn_PlayPause = (ImageButton) this.findViewById(R.id.play);
        m_singer = (TextView) this.findViewById(R.id.singer);
        m_song = (TextView) this.findViewById(R.id.song);
        m_songimg = (ImageView) this.findViewById(R.id.songimg);
        m_speakername = (TextView) this.findViewById(R.id.speakername);
        m_nowTime = (TextView) this.findViewById(R.id.nowtime);
        m_totalTime = (TextView) this.findViewById(R.id.totaltime);
        m_listVolume = (ListView) this.findViewById(R.id.listvolume);
        m_btn_shuffle = (ImageButton) this.findViewById(R.id.shuffle);
        m_btn_repeat = (ImageButton) this.findViewById(R.id.repeat);
        // The per-speaker volume list starts hidden and is only shown by volume interactions. The
        // audio manager serves the local device's volume.
        m_listVolume.setVisibility(View.INVISIBLE);
        m_audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        m_volumePlus = (ImageView) this.findViewById(R.id.plus);
        m_volumeMinus = (ImageView) this.findViewById(R.id.minus);
    }

    @Override
    protected void setListener() {
        // These buttons go to this activity's onClick; the sliders and the play button get their
        // own listeners below.
        m_setting.setOnClickListener(this);
        m_speaker.setOnClickListener(this);
        m_music.setOnClickListener(this);
        m_next.setOnClickListener(this);
        m_previous.setOnClickListener(this);
        m_volumePlus.setOnClickListener(this);
        m_volumeMinus.setOnClickListener(this);
        m_sb_playingProgress.setOnSeekBarChangeListener(playbackSeekListener);
        m_sb_volume.setOnSeekBarChangeListener(volumeSeekListener);
        // Tapping the volume slider toggles the per-speaker list.
        m_sb_volume.setOnSliderClickListener(new MySlider.OnSliderClickListener() {
            @Override
            public void OnClick() {
                if (m_listVolume.getVisibility() == View.VISIBLE) {
                    m_listVolume.setVisibility(View.INVISIBLE);
                } else {
                    m_listVolume.setVisibility(View.VISIBLE);
                }
            }
        });
        m_btn_PlayPause.setOnClickListener(playPauseListener);
        // Switches to the pressed drawables play2 or pause2 on touch down and back on touch up. It
        // returns false in every case, so the click listener still receives the click.
        m_btn_PlayPause.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (m_currentPlayState) {
                        case STOPPED:
                        case PAUSED_PLAYBACK:
                            v.setBackgroundResource(R.drawable.play2);
                            break;
                        case PLAYING:
                            v.setBackgroundResource(R.drawable.pause2);
                            break;
                        default:
                            break;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    switch (m_currentPlayState) {
                        case STOPPED:
                        case PAUSED_PLAYBACK:
                            v.setBackgroundResource(R.drawable.play);
                            break;
                        case PLAYING:
                            v.setBackgroundResource(R.drawable.pause);
                            break;
                        default:
                            break;
                    }
                } else {
                    return false;
                }
                return false;
            }
        });
        m_btn_shuffle.setOnClickListener(playShuffleBtnListener);
        m_btn_repeat.setOnClickListener(playShuffleBtnListener);
        ViewTreeObserver vto = m_songimg.getViewTreeObserver();
        // Runs once after the first layout, since it removes itself. It makes the cover image and
        // the volume list a square whose side is the smaller of the image's width and height.
        // Example: 720×540 gives 540, so each list row is 108 pixels high.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_songimg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                m_imageSidesSize = m_songimg.getWidth() < m_songimg.getHeight() ? m_songimg.getWidth() : m_songimg.getHeight();
                ViewGroup.LayoutParams imgParams = m_songimg.getLayoutParams();
                imgParams.width = m_imageSidesSize;
                imgParams.height = m_imageSidesSize;
                m_songimg.setLayoutParams(imgParams);
                m_songimg.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ViewGroup.LayoutParams listVolparams = m_listVolume.getLayoutParams();
                listVolparams.width = m_imageSidesSize;
                listVolparams.height = m_imageSidesSize;
                m_listVolume.setLayoutParams(listVolparams);
            }
        });
    }

    @Override
    protected void processLogic() {
        // Clears the current UDN, so handleResume does nothing until onStartComplete makes the
        // local device current. The UPnP service is then started and bound, with UpnpDeviceManager
        // listening for devices.
        m_myApp = (NadApplication) getApplication();
        m_myApp.setCurrentDmrDeviceUdn("");
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        m_upnpProcessor = new UpnpProcessorImpl(this);
        m_upnpProcessor.addListener(UpnpDeviceManager.getInstance());
        m_upnpProcessor.startUpnpService();
        m_upnpProcessor.bindUpnpService();

        // Many methods cast getAdapter() to MainAdapter, so they rely on this adapter being
        // installed here.
        m_listVolume.setAdapter(new MainAdapter(this));
        m_operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loadani);
        LinearInterpolator lin = new LinearInterpolator();
        m_operatingAnim.setInterpolator(lin);
    }

    /**
     * Looks through the available locales for "de_DE". If it is found, it becomes the default and
     * is applied to the resources; otherwise the current default is reapplied.
     */
    private void viewLocale() {
        Locale lo = Locale.getDefault();
        Locale[] locales = Locale.getAvailableLocales();//得到系统支持的语言
        for (int i = 0; i < locales.length; i++) {
            Log.i(TAG, locales[i].toString());
            if (locales[i].toString().equals("de_DE")) {//找到德语
                lo = locales[i];
                break;
            }
        }
        Locale.setDefault(lo);
        Configuration conf = new Configuration();
        conf.locale = lo;
        getBaseContext().getResources().updateConfiguration(conf, null);
    }

    /**
     * Shows the startup info on the first run of each version code. Example: after a fresh install
     * the saved code is 0 and the current code is 7, so the info shows and false/7 are stored. The
     * next launch finds the flag false and skips it, and an update to 8 shows it again. If the
     * package lookup fails, the current code stays 0.
     */
    private void performFirstOpen() {
        prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        int savedVersionCode = prefs.getInt(APP_VERSION_CODE, 0);

        int currVersionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currVersionCode = info.versionCode;
            NadApplication.VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (savedVersionCode != currVersionCode) {
            m_isInfoShow = true;
        } else {
            // Check if the info still has to be shown on startup.
            m_isInfoShow = prefs.getBoolean(IS_SHOW_ON_STARTUP, true);
        }

        // Update the shared preference.
        if (m_isInfoShow) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(IS_SHOW_ON_STARTUP, false);
            editor.putInt(APP_VERSION_CODE, currVersionCode);
            editor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in a static field, so the application's context is kept rather than this activity.
        PlaybackHelper.MAIN_CONTEXT = getApplicationContext();
    }

    /**
     * Runs only when handleResume has bound a helper. If a new song is pending, it shows the
     * loading dialog, plays it and clears the flag; the flag stays set if playSong throws.
     * Otherwise it redraws the track info and the play button from the helper's transport state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handleResume()) {
            if (m_playbackHelper != null) {
                if (m_myApp.isPlayNewSong()) {
                    try {
                        showProgressDialog();
                        m_playbackHelper.playSong();
                        m_myApp.setPlayNewSong(false);
                    } catch (Throwable e) {
                    }
                } else {
                    setupPlaybackScreen();
                    setPlaybackStatus();
                }
            }
        }
    }

    /**
     * Binds the screen to the helper for the current UDN and rebuilds the UI. It returns false,
     * leaving the previous helper fields untouched, when the UDN is empty or null, the remote
     * device is unknown, or it lacks either service.
     */
    private boolean handleResume() {
        boolean result = false;
        String udn = m_myApp.getCurrentDmrDeviceUdn();
        if (udn != null && !udn.equals("")) {
            m_playbackHelper = m_myApp.getCurrentPlaybackHelper();

            // Reuses the application's helper if there is one; otherwise it builds one, from the
            // AudioManager for the local device, or from the device's AVTransport and
            // RenderingControl services for a remote one.
            if (m_playbackHelper == null) {
                if (udn.equals(NadApplication.LOCAL_UDN)) {
                    DMRControlHelper dmr = new DMRControlHelper(m_audioManager);
                    m_playbackHelper = new PlaybackHelper(dmr);
                } else {
                    RemoteDevice deviceMeta = (RemoteDevice) UpnpDeviceManager.getInstance().getRemoteDmrMap().get(udn);
                    if (deviceMeta == null) return result;
                    RemoteService avtransport = deviceMeta.findService(new ServiceType(
                            "schemas-upnp-org", "AVTransport"));
                    RemoteService renderingCtrl = deviceMeta.findService(new ServiceType(
                            "schemas-upnp-org", "RenderingControl"));
                    if (avtransport == null || renderingCtrl == null) return result;
                    DMRControlHelper dmrControl = new DMRControlHelper(udn, m_upnpProcessor.getControlPoint(), deviceMeta, avtransport, renderingCtrl);
                    m_playbackHelper = new PlaybackHelper(dmrControl);
                }
                // Caching the new helper lets later lookups, the radio status receiver and
                // onDestroy's disposal find it.
                NadApplication.PLAYBACK_HELPER_MAP.put(udn, m_playbackHelper);
            }
            m_dmrControlHelper = m_playbackHelper.getDmrHelper();
            m_dmrProcessor = m_dmrControlHelper.getDmrProcessor();
            // Added here and removed in onPause, so callbacks reach this screen only while it is
            // in front.
            m_dmrProcessor.addListener(this);

            // playPauseListener refuses to play while this is null.
            m_myApp.setBrowseHelperSaved(m_playbackHelper.getBrowseHelper());
            handleUI();
            result = true;
        }
        return result;
    }

    @SuppressLint("InflateParams")
    private void showProgressDialog() {
        // Shows the dialog only when the helper needs to load. Any dialog already showing is
        // dismissed first, and the timestamp and timeout runnable are renewed on each show.
        if (m_playbackHelper.needLoad()) {
            if (m_progressDlg != null && m_progressDlg.isShowing()) {
                m_progressDlg.dismiss();
            }
            m_progressDlg = new Dialog(this, R.style.dialog);
            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.loadingdialog, null);
            ImageView loadImg = (ImageView) view.findViewById(R.id.rotateImg);
            loadImg.startAnimation(m_operatingAnim);
            m_progressDlg.setContentView(view);
            m_progressDlg.setCanceledOnTouchOutside(false);
            m_progressDlg.setOwnerActivity(this);
            m_progressDlg.setOnCancelListener(m_CancelListener);
            try {
                m_progressDlg.show();
            } catch (Exception e) {
            }
            m_showProgressMillis = System.currentTimeMillis();
            m_waitHandler.postDelayed(m_waitRunnable, WAIT_MILLIS);
        }
    }

    /**
     * The track info is redrawn only when a dialog was actually open.
     */
    private void closeProgressDialog() {
        if (m_progressDlg != null && m_progressDlg.isShowing()) {
            m_progressDlg.dismiss();
            setupPlaybackScreen();
        }
    }

    /**
     * Rebuilds the whole screen for the current helper: it clears the track info, loads the
     * shuffle state, sets up the volume slider and device list, asks for receiver registration,
     * and enables or disables the controls.
     */
    private void handleUI() {

        resetPlayBackScreen();
        m_shuffleState = m_playbackHelper.getPlayShuffleState();
        setPlayShuffleStateScreen();

        // A fresh list on each call keeps devices from the previous renderer out of the adapter.
        m_adapterDevs = new ArrayList<DevEntity>();
        if (m_dmrControlHelper.isLocalDevice()) {
            m_sb_volume.setMax(m_dmrProcessor.getMaxVolume());
            m_sb_volume.setProgress(m_dmrProcessor.getVolume());
            m_sb_volume.setEnabled(true);
            m_speakername.setText(m_dmrControlHelper.getDmrDisplayName());
            m_adapterDevs.addAll(DevUtil.getDevList());
            m_mainDev = null;
        } else {
            // Switching to a remote renderer stops the local device's processor, if one was
            // created.
            if (NadApplication.PLAYBACK_HELPER_MAP.containsKey(NadApplication.LOCAL_UDN)) {
                NadApplication.PLAYBACK_HELPER_MAP.get(NadApplication.LOCAL_UDN).getDmrHelper().getDmrProcessor().stop();
            }
            m_sb_volume.setMax(DMRProcessorImpl.getMaxVolumeStatic());
            m_sb_volume.setProgress(m_dmrProcessor.getVolume());
            // find main device
            m_mainDev = m_dmrControlHelper.getDeviceSocket();
            // Without a matching socket device, it returns here: no list refresh, no receiver
            // registration and no control setup.
            if (m_mainDev == null) {
                return;
            }
            // An isTypeMT1 main device keeps the main slider disabled.
            m_sb_volume.setEnabled(!m_mainDev.isTypeMT1());

            // When not grouped, the main device is already the slider, so the list holds every
            // other device, matched by name.
            if (m_mainDev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT)) {
                m_speakername.setText(m_dmrControlHelper.getDmrDisplayName());
                for (int i = 0; i < DevUtil.getDevList().size(); i++) {
                    DevEntity d = DevUtil.getDevList().get(i);
                    if (m_mainDev.getDevName().equals(d.getDevName())) {
                        continue;
                    }
                    m_adapterDevs.add(d);
                }
            } else {
                // When grouped, the slider stands for the whole group and the list holds every
                // device, which setData orders master-first.
                m_speakername.setText(R.string.multiroomVolume);
                m_adapterDevs.addAll(DevUtil.getDevList());
            }
        }

        MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
        adapter.setData(m_adapterDevs);
        adapter.notifyDataSetChanged();
        // Sent as a message so registration or the volume re-query runs after this rebuild has
        // finished.
        handler.sendEmptyMessage(MSG_REG_BROADCAST);
        setRenderControlUI();
    }

    private void setRenderControlUI() {
        // While isSpotifyPlaying is set, every transport control is greyed and disabled. Otherwise
        // play/pause is enabled, and the rest follow isRenderControlEnabled.
        if (m_playbackHelper.isSpotifyPlaying()) {
            m_nowTime.setTextColor(getResources().getColor(R.color.grey));
            m_totalTime.setTextColor(getResources().getColor(R.color.grey));
            m_sb_playingProgress.setEnabled(false);
            m_btn_PlayPause.setEnabled(false);
            m_btn_PlayPause.setBackgroundResource(R.drawable.play_gray);
            m_previous.setEnabled(false);
            m_previous.setBackgroundResource(R.drawable.previous_gray);
            m_next.setEnabled(false);
            m_next.setBackgroundResource(R.drawable.next_gray);
            m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
            m_btn_shuffle.setEnabled(false);
            m_btn_repeat.setBackgroundResource(R.drawable.repeat_grey);
            m_btn_repeat.setEnabled(false);
        } else {
            m_btn_PlayPause.setEnabled(true);
            m_btn_PlayPause.setBackgroundResource(R.drawable.play);
            if (m_playbackHelper.isRenderControlEnabled()) {
                m_sb_playingProgress.setEnabled(true);
                m_previous.setEnabled(true);
                m_previous.setBackgroundResource(R.drawable.previousimg);
                m_next.setEnabled(true);
                m_next.setBackgroundResource(R.drawable.nextimg);
                m_btn_shuffle.setEnabled(true);
                m_btn_repeat.setEnabled(true);
            } else {
                m_sb_playingProgress.setEnabled(false);
                m_previous.setEnabled(false);
                m_previous.setBackgroundResource(R.drawable.previous_gray);
                m_next.setEnabled(false);
                m_next.setBackgroundResource(R.drawable.next_gray);
                m_btn_shuffle.setBackgroundResource(R.drawable.shuffle_grey);
                m_btn_shuffle.setEnabled(false);
                m_btn_repeat.setBackgroundResource(R.drawable.repeat_grey);
                m_btn_repeat.setEnabled(false);
            }
        }
    }

    private void resetPlayBackScreen() {
        m_singer.setText("");
        m_song.setText("");
        m_sb_playingProgress.setProgress(0);
        // A maximum of 0 makes the next position report set the duration.
        m_sb_playingProgress.setMax(0);

        m_nowTime.setText(R.string.zeroTime);
        m_totalTime.setText(R.string.zeroTime);
        if (m_playbackHelper.isSpotifyPlaying()) {
            m_songimg.setImageResource(R.drawable.spotifycover);
        } else {
            m_songimg.setImageResource(R.drawable.defaultcover);
        }
        m_songimg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setPlayStopStatus();
    }

    /**
     * Volume keys are consumed only when a renderer helper exists. With no helper, and for other
     * keys, the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isVolumeChange = false;
        boolean isVolumeDown = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                isVolumeChange = true;
                isVolumeDown = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                isVolumeChange = true;
                isVolumeDown = true;
                break;

            default:
                break;
        }

        boolean onKeyDown;
        if (m_dmrControlHelper == null) {
            onKeyDown = super.onKeyDown(keyCode, event);
        } else if (!isVolumeChange) {
            onKeyDown = super.onKeyDown(keyCode, event);
        } else {
            setVolumeByStep(isVolumeDown);
            onKeyDown = true;
        }

        return onKeyDown;
    }

    /**
     * For the local device it adjusts the system music stream with its UI and mirrors it ×10 on
     * the slider; for example, stream volume 7 gives 70. For a remote renderer, unless the main
     * device is isTypeMT1, it steps the slider by 10, clamped to 0 and getMaxVolumeStatic(). It
     * sends the result only if it changed, so pressing down at 0 sends nothing. A grouped master
     * also shows the per-speaker list.
     */
    private void setVolumeByStep(boolean isVolumeDown) {
        if (m_dmrControlHelper.isLocalDevice()) {
            if (isVolumeDown) {
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else {
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
            m_sb_volume.setProgress(m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
        } else if (m_mainDev == null || !m_mainDev.isTypeMT1()) {
            if (m_mainDev != null && m_mainDev.getStatus() == DevEntity.WHA_STATUS.MASTER) {
                m_listVolume.setVisibility(View.VISIBLE);
            }
            int progress = m_sb_volume.getProgress();
            int oldProgress = progress;
            if (isVolumeDown) {
                progress -= 10;
            } else {
                progress += 10;
            }
            if (progress < 0) {
                progress = 0;
            } else if (progress > DMRProcessorImpl.getMaxVolumeStatic()) {
                progress = DMRProcessorImpl.getMaxVolumeStatic();
            }
            if (oldProgress != progress) {
                m_sb_volume.setProgress(progress);
                m_dmrProcessor.setVolume(progress);
                MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
                adapter.setData(m_adapterDevs);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Releasing a volume key hides the per-speaker list that setVolumeByStep may have shown for a
     * remote renderer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isVolumeChange = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                isVolumeChange = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                isVolumeChange = true;
                break;

            default:
                break;
        }

        boolean onKeyUp;
        if (m_dmrControlHelper == null) {
            onKeyUp = super.onKeyUp(keyCode, event);
        } else if (!isVolumeChange) {
            onKeyUp = super.onKeyUp(keyCode, event);
        } else {
            if (!m_dmrControlHelper.isLocalDevice()) {
                m_listVolume.setVisibility(View.INVISIBLE);
            }
            onKeyUp = true;
        }

        return onKeyUp;
    }

    /**
     * Example: a press at t shows the toast; a press at t+1500 ms exits, while one at t+2500 ms
     * shows the toast again and restarts the window.
     */
    @Override
    public void onBackPressed() {
        // 连续点击两次关闭程序
        long currentBackTime = System.currentTimeMillis();
        if (currentBackTime - m_lastBackTime > m_waitTime) {
            Toast.makeText(getApplicationContext(),
                    getResources().getText(R.string.exitInfo),
                    Toast.LENGTH_SHORT).show();
            m_lastBackTime = currentBackTime;
        } else {

            super.onBackPressed();
        }

    }

    /**
     * Pairs with the addListener in handleResume, so a hidden screen gets no renderer callbacks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (m_dmrProcessor != null) {
            m_dmrProcessor.removeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Every cached helper's processor is disposed before the map is emptied, local device
        // included.
        Iterator<String> i = NadApplication.PLAYBACK_HELPER_MAP.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            NadApplication.PLAYBACK_HELPER_MAP.get(key).getDmrHelper().getDmrProcessor().dispose();
        }
        NadApplication.PLAYBACK_HELPER_MAP.clear();

        // Tear-down runs in the reverse order of processLogic's start-up: listener removed, then
        // unbind, then stop.
        if (m_upnpProcessor != null) {
            m_upnpProcessor.stopMusicServer();
            m_upnpProcessor.removeListener(UpnpDeviceManager.getInstance());
            m_upnpProcessor.unbindUpnpService();
            m_upnpProcessor.stopUpnpService();
        }
        m_socketfactory.closeAllSocket();// 关闭所有socket连接
        DevUtil.clear();
        UpnpDeviceManager.getInstance().clear();
        stopService(new Intent(this, SocketService.class)); // 停掉Socket服务
        // Receivers exist only while the flag is false.
        if (!broadcastflag) {
            unregisterBroadcast();// 释放接收广播
            broadcastflag = true;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting:
                // Receivers are dropped before leaving. On return, onResume's handleUI sees the
                // flag set and registers them again, so the list matches any grouping changes.
                if (!broadcastflag) {
                    unregisterBroadcast();
                    broadcastflag = true;
                }
                startActivity(new Intent(this, SettingActivity.class));
                this.overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                break;
            case R.id.minus:// 音量减
                setVolumeByStep(true);
                break;
            case R.id.plus:// 音量加
                setVolumeByStep(false);
                break;
            case R.id.speaker:// 打开speaker界面
                if (!broadcastflag) {
                    unregisterBroadcast();
                    broadcastflag = true;
                }
                startActivity(new Intent(this, MasterActivtiy.class));
                this.overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                break;
            case R.id.previous:
                playNextSong(false);
                break;
            case R.id.next:
                playNextSong(true);
                break;
            // Unlike setting and speaker, opening the music list keeps the receivers registered.
            case R.id.music:// 打开music界面
                startActivity(new Intent(this, DMSListActivity.class));
                this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
                break;
        }
    }

    private void setupPlaybackScreen() {
        // Returns without drawing when there is no helper, no browse helper, or while
        // isSpotifyPlaying is set.
        if (m_playbackHelper == null) return;
        else if (m_playbackHelper.getBrowseHelper() == null || m_playbackHelper.isSpotifyPlaying()) return;
        m_singer.setText(m_playbackHelper.getSinger());
        m_song.setText(m_playbackHelper.getSongName());
        Bitmap bm = m_playbackHelper.getSongImage();
        if (bm != null) {
            m_songimg.setImageBitmap(bm);
        } else {
            m_songimg.setImageResource(R.drawable.defaultcover);
        }
        int durationSeconds = m_playbackHelper.getDurationSeconds();
        int relTime = m_playbackHelper.getRelTime();
        m_sb_playingProgress.setMax(durationSeconds);
        m_sb_playingProgress.setProgress(relTime);
        m_totalTime.setText(Utility.toTimeString(durationSeconds));
        m_nowTime.setText(Utility.toTimeString(relTime));
    }

    /**
     * Registers a receiver for the main device and for each listed device that has a socket, all
     * on the same action, and sends each a volume query. Each query is sent after its receiver is
     * registered.
     */
    public void registerBroadcast() {
        // 启动socket服务获取MT设备音量
        startService(new Intent(this, SocketService.class));
        IntentFilter filter = new IntentFilter();
        filter.addAction(NadApplication.ACTION_SOCKET);
        m_receivers = new ArrayList<>();
        if (m_mainDev != null) {
            MainReceiver myReceiver = new MainReceiver(m_mainDev);
            m_receivers.add(myReceiver);
            registerReceiver(myReceiver, filter);
            m_socketfactory.sendCommond(m_mainDev.getSocket(), command.getVolume());
        }

        MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
        for (int i = 0; i < adapter.getData().size(); i++) {
            DevEntity iDev = adapter.getData().get(i);
            if (iDev.getSocket() != null) {
                MainReceiver myReceiver = new MainReceiver(iDev);
                m_receivers.add(myReceiver);
                registerReceiver(myReceiver, filter);
                m_socketfactory.sendCommond(iDev.getSocket(), command.getVolume());
            }
        }
    }

    /**
     * Callers must check broadcastflag first, because m_receivers is null whenever nothing is
     * registered.
     */
    public void unregisterBroadcast() {
        for (MainReceiver receiver : m_receivers) {
            // 注销广播接受者
            unregisterReceiver(receiver);
        }
        m_receivers.clear();
        m_receivers = null;
    }

    /**
     * Receives the volume and radio playback status broadcasts of one device.
     *
     */
    class MainReceiver extends BroadcastReceiver {
        /**
         * The device this receiver serves; its IP is the key of the intent extra it reads.
         */
        private DevEntity dev;

        public MainReceiver(DevEntity dev) {
            this.dev = dev;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver reads only the extra keyed by its own device's IP, so a broadcast for
            // other devices is ignored here.
            byte[] bs = intent.getByteArrayExtra(dev.getIp());
            if (bs != null) {
                // Walks the frames in the byte array: a frame's second byte gives its length, and
                // the next frame starts that length plus two bytes further on. Example: if
                // bs[index+1] is 6, the next frame starts at index+8. Bytes 3 and 4 of a frame
                // name the command.
                for (int index = 0; index + 5 < bs.length; index += (bs[index + 1] & 0xFF) + 2) {
                    if ((bs[index + 3] == CommandValue.GET_VOLUME[0]) && (bs[index + 4] == CommandValue.GET_VOLUME[1])) {
                        recvGetVolume(bs, index);
                    } else if ((bs[index + 3] == CommandValue.GET_RADIO_PLAYBACK[0])
                            && (bs[index + 4] == CommandValue.GET_RADIO_PLAYBACK[1])) {
                        DevEntity.RADIO_PLAYBACK_STATUS status = command.getRadioPlaybackStatus(bs, index);
                        recvGetRadioPlaybackStatus(status, dev);
                    }
                    // A zero length byte ends the walk.
                    if (bs[index + 1] == 0) {
                        break;
                    }
                }
            }
        }

        /**
         * Applies a radio status only to the helper cached under this device's UUID, and only
         * while that helper browses through a CloudBrowseHelper. The screen is updated only if
         * that helper is the one shown.
         */
        private void recvGetRadioPlaybackStatus(DevEntity.RADIO_PLAYBACK_STATUS status, DevEntity dev) {
            PlaybackHelper playback = NadApplication.PLAYBACK_HELPER_MAP.get(dev.getUuid());
            if (playback != null) {
                BaseBrowseHelper browseHelper = playback.getBrowseHelper();
                if (browseHelper != null && browseHelper instanceof CloudBrowseHelper) {
                    switch (status) {
                        case STOPPED:
                            playback.setTransportState(TransportState.STOPPED);
                            if (m_playbackHelper != null) {
                                if (playback.equals(m_playbackHelper)) {
                                    handler.sendEmptyMessage(MSG_RADIO_STOPPED);
                                }
                            }
                            break;
                        case PLAYING:
                            playback.setTransportState(TransportState.PLAYING);
                            if (m_playbackHelper != null) {
                                if (playback.equals(m_playbackHelper)) {
                                    // Routes through onPlaying so radio playing takes the same
                                    // path as renderer events, posting MSG_RADIO_PLAYING.
                                    onPlaying(DMRProcessor.PlaySourceType.RADIO);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void recvGetVolume(byte[] bs, int index) {
            int volumeValue = command.getVolume(bs, index);
            getVolumeCallback(dev, volumeValue);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Devices report volume on a scale ten times coarser than the sliders. Example: a report of 4
     * gives 40. A stored 47 is kept because 47/10 is already 4, while a stored 30 becomes 40. The
     * list is refreshed on the UI thread either way.
     */
    public void getVolumeCallback(DevEntity dev, int volumeValue) {
        int volume = volumeValue * 10;
        if (dev.getVolume() / 10 != volumeValue) {
            dev.setVolume(volume);
        }
        Log.d(TAG, "dev:" + dev.getDevName() + " Callback volume:" + volumeValue + "," + volume);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainAdapter adapter = (MainAdapter) m_listVolume.getAdapter();
                adapter.setData(m_adapterDevs);
                adapter.notifyDataSetChanged();
            }
        });

        // For a remote renderer the main slider follows the group maximum when grouped, or, when
        // not grouped, this device's volume if it is the main device.
        if (!m_dmrControlHelper.isLocalDevice() && m_mainDev != null) {
            if (!m_mainDev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT)) {
                DevUtil.refreshMultiVolumeModulus();
                m_sb_volume.setProgress(DevUtil.getMaxMultiVolume());
            } else {
                if (m_mainDev.getDevName().equals(dev.getDevName())) {
                    m_sb_volume.setProgress(dev.getVolume());
                }
            }
        }
    }

    /**
     * Backs the per-speaker volume list. Its rows let the user set each device's volume with a bar
     * or plus/minus buttons, sending the new value over the device's socket.
     */
    class MainAdapter extends BaseAdapter {

        List<DevEntity> devList = new ArrayList<>();
        LayoutInflater inflater;

        public MainAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rebuilds the list so that FOLLOW devices sit right after the MASTER device. Example: [A
         * default, B follow, C master, D follow] first becomes [A, C] with master index 1;
         * inserting D and then B at index 2 gives [A, C, B, D]. With several masters the followers
         * go after the last one, and without a master FOLLOW devices are left out.
         */
        public void setData(List<DevEntity> data) {
            List<DevEntity> slaveDevs = new ArrayList<>();
            int masterIndex = Integer.MAX_VALUE;
            devList.clear();
            for (int i = 0; i < data.size(); i++) {
                DevEntity iDev = data.get(i);
                switch (iDev.getStatus()) {
                    case DEFAULT: {
                        devList.add(iDev);
                        break;
                    }
                    case MASTER: {
                        devList.add(iDev);
                        masterIndex = devList.size() - 1;
                        break;
                    }
                    case FOLLOW: {
                        slaveDevs.add(iDev);
                        break;
                    }
                    default: {
                        devList.add(iDev);
                        break;
                    }
                }
            }

            // place the following devices right after their master
            if (masterIndex != Integer.MAX_VALUE) {
                // Inserting backwards at one fixed index keeps the followers in their input order.
                int slaveIndex = masterIndex + 1;
                for (int j = slaveDevs.size() - 1; j >= 0; j--) {
                    devList.add(slaveIndex, slaveDevs.get(j));
                }
            }
        }

        public List<DevEntity> getData() {
            return devList;
        }

        @Override
        public int getCount() {
            return devList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call without reusing convertView. The row height is a fifth
         * of the cover side, so rows stay flat until the first layout has set that side.
         */
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DevEntity dev = devList.get(position);
            DevEntity devNext = null;
            if (position + 1 < devList.size()) {
                devNext = devList.get(position + 1);
            }
            final View view = inflater.inflate(R.layout.item_volume, null);
            AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_imageSidesSize / 5);
            view.setLayoutParams(itemParams);
            if (dev != null) {
                TextView itemdevname = (TextView) view.findViewById(R.id.itemdevname);
                itemdevname.setText(dev.getDevName());
                RelativeLayout layoutItem = (RelativeLayout) view.findViewById(R.id.layoutmainitem);
                ImageView groupLine = (ImageView) view.findViewById(R.id.maingroupline);
                switch (dev.getStatus()) {
                    case DEFAULT: {
                        layoutItem.setBackgroundResource(R.color.nongroupwhitebg);
                        groupLine.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MASTER:
                    case FOLLOW: {
                        layoutItem.setBackgroundResource(R.color.groupwhitebg);
                        // The divider under a grouped row is hidden when the next row is a
                        // follower, so a group reads as one block.
                        if (devNext != null && devNext.getStatus().equals(DevEntity.WHA_STATUS.FOLLOW)) {
                            groupLine.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                final SeekBar sBar = (SeekBar) view.findViewById(R.id.sBar);
                sBar.setMax(DMRProcessorImpl.getMaxVolumeStatic());
                sBar.setProgress(dev.getVolume());
                sBar.setEnabled(!dev.isTypeMT1());
                // Only user drags send volume; setProgress above does not trigger a command.
                sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            setVolumeBarProgress(dev, progress);
                        }
                    }

                });
                ImageView btn_plus = (ImageView) view.findViewById(R.id.plus);
                // The plus and minus buttons do nothing for isTypeMT1 devices, matching their
                // disabled bar.
                btn_plus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!dev.isTypeMT1()) {
                            setItemVolumeByStep(dev, sBar, false);
                        }
                    }
                });
                ImageView btn_minus = (ImageView) view.findViewById(R.id.minus);
                btn_minus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!dev.isTypeMT1()) {
                            setItemVolumeByStep(dev, sBar, true);
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Sends the device scale value progress/10, and only when it differs from the stored one.
         * Example: progress 47 with stored 40 gives 4 both times, so nothing is sent, but 47 is
         * stored. Changing a grouped device while the main device is grouped recomputes the main
         * slider.
         */
        private void setVolumeBarProgress(DevEntity dev, int progress) {
            int progressValue = progress / 10;
            if (progressValue != dev.getVolume() / 10) {
                m_socketfactory.sendCommond(dev.getSocket(),
                        command.setVolume(progressValue));
            }
            dev.setVolume(progress);
            if (m_mainDev != null &&
                    !m_mainDev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT) &&
                    !dev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT)) {
                DevUtil.refreshMultiVolumeModulus();
                m_sb_volume.setProgress(DevUtil.getMaxMultiVolume());
            }
        }

        /**
         * Steps a row's bar by 10, clamped to 0 and getMaxVolumeStatic(), and sends only when the
         * value changed.
         */
        private void setItemVolumeByStep(DevEntity dev, SeekBar sBar, boolean isVolumeDown) {
            int progress = sBar.getProgress();
            int oldProgress = progress;
            if (isVolumeDown) {
                progress -= 10;
            } else {
                progress += 10;
            }
            if (progress < 0) {
                progress = 0;
            } else if (progress > DMRProcessorImpl.getMaxVolumeStatic()) {
                progress = DMRProcessorImpl.getMaxVolumeStatic();
            }
            if (oldProgress != progress) {
                sBar.setProgress(progress);
                setVolumeBarProgress(dev, progress);
            }
        }
    }

    /**
     * Maps the helper's transport state onto the button. Any state other than PLAYING or
     * PAUSED_PLAYBACK shows as stopped, and nothing changes while isSpotifyPlaying is set.
     */
    private void setPlaybackStatus() {
        if (m_playbackHelper == null) return;
        else if (m_playbackHelper.isSpotifyPlaying()) return;
        switch (m_playbackHelper.getTransportState()) {
            case STOPPED:
                setPlayStopStatus();
                break;
            case PLAYING:
                setPlayStartStatus();
                break;
            case PAUSED_PLAYBACK:
                setPlayPauseStatus();
                break;
            default:
                setPlayStopStatus();
        }
    }

    private void setPlayStartStatus() {
        m_currentPlayState = TransportState.PLAYING;
        m_btn_PlayPause.setBackgroundResource(R.drawable.pause);
    }

    private void setPlayPauseStatus() {
        m_currentPlayState = TransportState.PAUSED_PLAYBACK;
        m_btn_PlayPause.setBackgroundResource(R.drawable.play);
    }

    private void setPlayStopStatus() {
        // Stopping also returns the thumb and the elapsed label to zero, but keeps the duration.
        m_sb_playingProgress.setProgress(0);
        m_nowTime.setText(R.string.zeroTime);
        m_currentPlayState = TransportState.STOPPED;
        m_btn_PlayPause.setBackgroundResource(R.drawable.play);
    }

    // DMRProcessorListener
    private static final int MSG_DMR_PLAYING = 162;
    /**
     * Renderer and content message codes; the values are arbitrary but must stay distinct from
     * each other and from MSG_REG_BROADCAST.
     */
    private static final int MSG_DMR_UPDATEPOSITION = 160;
    private static final int MSG_DMR_PAUSED = 163;
    private static final int MSG_DMR_STOPPED = 164;
    private static final int MSG_DMR_SETURI = 165;
    private static final int MSG_DMR_STARTCOMPLETE = 167;
    private static final int MSG_DMR_UPDATEVOLUME = 166;
    private static final int MSG_DMS_UPDATECONTENT = 177;
    private static final int MSG_RADIO_PLAYING = 168;
    private static final int MSG_RADIO_STOPPED = 169;
    private static final int MSG_DMR_PLAYSUCCESSED = 170;

    /**
     * Drops positions beyond the helper's known duration and posts the rest, cast to int, to the
     * handler so the views change on the main thread.
     */
    @Override
    public void onUpdatePosition(long position, long duration) {
        if (m_playbackHelper == null) return;
        else if (position > m_playbackHelper.getDurationSeconds()) {
            return;
        }
        Message msg = Message.obtain(handler, MSG_DMR_UPDATEPOSITION,
                (int) position, (int) duration);
        msg.sendToTarget();
    }

    @Override
    public void onUpdateVolume(int currentVolume) {
        Message msg = Message.obtain(handler, MSG_DMR_UPDATEVOLUME, currentVolume, 0);
        msg.sendToTarget();
    }

    /**
     * These callbacks skip posting while isSpotifyPlaying is set, so the greyed controls are left
     * alone.
     */
    @Override
    public void onPaused() {
        if (m_playbackHelper.isSpotifyPlaying()) return;
        handler.sendEmptyMessage(MSG_DMR_PAUSED);
    }

    @Override
    public void onStoped() {
        if (m_playbackHelper.isSpotifyPlaying()) return;
        handler.sendEmptyMessage(MSG_DMR_STOPPED);
    }

    @Override
    public void onPlaying(DMRProcessor.PlaySourceType type) {
        if (m_playbackHelper.isSpotifyPlaying()) return;
        switch (type) {
            case DLNA:
                handler.sendEmptyMessage(MSG_DMR_PLAYING);
                break;
            case RADIO:
                handler.sendEmptyMessage(MSG_RADIO_PLAYING);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionFail(Action actionCallback, UpnpResponse operation, String defaultMsg) {
        Log.w(TAG, "onActionFail:" + defaultMsg);
    }

    /**
     * Called once the UPnP service is up. It starts the searches for renderers and media servers,
     * registers a helper for the local device under LOCAL_UDN (replacing any earlier one), makes
     * it current, and posts MSG_DMR_STARTCOMPLETE so handleResume binds it on the main thread.
     */
    @Override
    public void onStartComplete() {
        //start search
        m_upnpProcessor.searchDMR();
        m_upnpProcessor.searchDMS();
        // set local render control for localhost
        DMRControlHelper dmr = new DMRControlHelper(m_audioManager);
        PlaybackHelper playback = new PlaybackHelper(dmr);
        NadApplication.PLAYBACK_HELPER_MAP.put(NadApplication.LOCAL_UDN, playback);
        m_myApp.setCurrentDmrDeviceUdn(NadApplication.LOCAL_UDN);
        handler.sendEmptyMessage(MSG_DMR_STARTCOMPLETE);
    }

    @Override
    public void onPlayCompleted() {
        handler.sendEmptyMessage(MSG_DMR_PLAYCOMPLETED);
    }

    /**
     * Clears the isSpotifyPlaying flag and shows the loading dialog; the dialog is closed at once
     * when the helper reports that nothing was started.
     */
    private void playNextSong(boolean isNext) {
        if (m_playbackHelper != null) {
            m_playbackHelper.setSpotifyPlaying(false);
            showProgressDialog();
            if (!m_playbackHelper.playNextSong(true, isNext)) {
                closeProgressDialog();
            }
        }
    }

    /**
     * A new URI on the renderer posts a redraw of the track info.
     */
    @Override
    public void onSetURI() {
        handler.sendEmptyMessage(MSG_DMR_SETURI);
    }

    @Override
    public void onContentUpdated() {
        handler.sendEmptyMessage(MSG_DMS_UPDATECONTENT);
    }

    /**
     * The handler stops the dialog two seconds after this and switches the button to pause.
     */
    @Override
    public void onPlaySuccessed() {
        handler.sendEmptyMessage(MSG_DMR_PLAYSUCCESSED);
    }
}
