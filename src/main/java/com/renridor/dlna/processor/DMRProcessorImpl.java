/*
 * Drives a UPnP renderer's AVTransport service through a Cling ControlPoint and reports what
 * happens to registered listeners, while volume and radio commands go over a device socket
 * instead. The constructor starts a polling thread. Once a URI has been set, that thread walks a
 * ten-step cycle every 200 ms, asking for transport state on steps 0 and 5 and for position on
 * steps 2 and 7. setURI uses m_isSettingURI to keep one SetAVTransportURI in flight: later
 * requests are parked and resent from its callback, and a successful set calls play(). The Cling
 * callbacks update the shared transport state and capability flags, which the poll loop, pause and
 * seek read. Every listener notification runs while holding the lock on the listener list.
 */
package com.renridor.dlna.processor;

import android.util.Log;

import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.support.avtransport.callback.GetCurrentTransportActions;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

public class DMRProcessorImpl implements DMRProcessor {
	private static final String TAG = "DMRProcessorImpl";
	/**
	 * Seconds left below which a track counts as nearly done: with a total of 240 and 236 elapsed,
	 * 240 - 236 = 4 < 5.
	 */
	private static final int ALMOST_COMPLETE_ELAPSED = 5;
	private boolean m_isSettingVolume;
	private boolean m_hasPendingVolume;
	private int m_latestVolume;
	/**
	 * Sleep between poll steps in ms, so a full ten-step cycle takes about 2 s and position is
	 * asked for about once a second while playing.
	 */
	private static final int UPDATE_INTERVAL = 200;
	// 播放中连续收到位置为 0 的次数，达到 MAX_ZEROPOSITION_ONPLAYING 时视为播放结束
	private int m_zeroPositionOnPlayingCount = 0;
	/**
	 * Position is read about once a second while playing, so 30 zero readings in a row span
	 * roughly 30 s.
	 */
	private static final int MAX_ZEROPOSITION_ONPLAYING = 30;
	/**
	 * Set once a position reading shows under ALMOST_COMPLETE_ELAPSED seconds left; the next stop
	 * event then also fires a play-completed event and clears it.
	 */
	private boolean m_isAlmostCompleted = false;
	private static final int MAX_VOLUME_BY_DLNA = 100;
	private static final int MAX_VOLUME_BY_SOCKET = 32;
	private boolean m_isJustStartNewSong = false;// 刚刚开始播放歌曲
	private static final int MAX_VOLUME_BY_DLNA_MULTI = 1000;
	private static final int MAX_VOLUME_BY_SOCKET_MULTI = 320;
	/**
	 * Listener-facing volumes are ten times the socket step: 320 / 10 = 32, matching
	 * MAX_VOLUME_BY_SOCKET.
	 */
	public static final int VOLUME_MULTI_RATE = 10;
	public static final boolean SET_BY_SOCKET = true;

	private static final long VOLUME_WAIT_TIME = 2000;
	private RemoteService m_avtransportService = null;

	private RemoteService m_renderingControl = null;
	private DevEntity m_devSocket = null;
	private List<DMRProcessorListener> m_listeners = new ArrayList<DMRProcessorListener>();
	/**
	 * Volatile because dispose and reset write it on the caller's thread while the poll thread
	 * reads it.
	 */
	private volatile boolean m_isRunning = true;
	/**
	 * Cleared while a seek is outstanding so that positions from before the jump are not passed
	 * on.
	 */
	private boolean m_canUpdatePosition = true;
	private boolean m_canUpdateVolume = true;

	private boolean m_isSettingURI = false;
	private boolean m_hasPendingURI = false;
	private String m_latestURI = null;
	private String m_latestURIMeta = null;
	/**
	 * Gates both polling and play(); only setURI(String, String) sets it.
	 */
	private boolean m_hasSetURI = false;

	private Command m_command = new Command();

	/**
	 * m_canSeek and m_canPause start true and are rewritten from the renderer's action list in
	 * getCurrentTransportActions.
	 */
	private boolean m_canSeek = true;

	private boolean m_canPause = true;

	private ControlPoint m_controlPoint;

	/**
	 * Starts as STOPPED, so polling sends no transport or position requests until play() succeeds
	 * and sets PLAYING.
	 */
	private TransportState m_transportState = TransportState.STOPPED;

	@SuppressWarnings("unused")
	private long m_latestSetVolumeTime = 0;

	public DMRProcessorImpl(RemoteService avtransport,
			RemoteService renderControl, ControlPoint controlPoint,
			DevEntity deviceSocket) {
		m_controlPoint = controlPoint;
		m_avtransportService = avtransport;
		m_renderingControl = renderControl;
		m_devSocket = deviceSocket;
		// Field initializers run before this body, so m_updateThread already exists here.
		m_updateThread.start();
	}

	// Polls the renderer every UPDATE_INTERVAL ms, cycling through ten steps
	private Thread m_updateThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// timer only advances while the conditions below hold, so the cycle pauses, rather
			// than restarts, during a URI change.
			int timer = 0;
			while (m_isRunning) {
				// Devices in FOLLOW status are not polled at all.
				if (m_hasSetURI && !m_isSettingURI && m_devSocket != null
						&& m_devSocket.getStatus() != DevEntity.WHA_STATUS.FOLLOW) {
					getServiceStatus(timer);

					if (timer == 9) {
						timer = 0;
					} else {
						timer++;
					}
				}
				try {
					// Sleeps even when the step was skipped, so the loop never spins.
					Thread.sleep(UPDATE_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	});

	/**
	 * Steps 1, 3, 6, 8 and 9 send nothing, which spreads the requests across the 2 s cycle.
	 */
	private void getServiceStatus(int timer) {
		if (null == m_avtransportService || null == m_renderingControl)
			return;
		switch (timer) {
		case 0:
		case 5:
			// Once the local state is STOPPED, transport polling halts until a successful play()
			// sets PLAYING.
			if (!m_transportState.equals(TransportState.STOPPED)) {
				getTransportInfo();
			}
			break;
		case 2:
		case 7:
			if (m_transportState.equals(TransportState.PLAYING)) {
				getPositionInfo();
			}
			break;
		case 4:
			if (m_transportState.equals(TransportState.PLAYING)) {
				getVolumeSync();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both flags are cleared first and re-enabled only for actions the renderer lists, so an empty
	 * array disables pause and seek.
	 */
	private void getCurrentTransportActions() {
		m_controlPoint.execute(new GetCurrentTransportActions(
				m_avtransportService) {

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnFailEvent(
						invocation.getAction(),
						operation,
						GetCurrentTransportActions.class.getSimpleName() + ":"
								+ defaultMsg);
			}

			@Override
			public void received(ActionInvocation invocation,
					TransportAction[] actions) {
				Log.i(TAG, actions.toString());
				m_canPause = false;
				m_canSeek = false;
				for (TransportAction action : actions) {
					switch (action) {
					case Pause:
						m_canPause = true;
						break;
					case Play:
						break;
					case Seek:
						m_canSeek = true;
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void getPositionInfo() {

		m_controlPoint.execute(new GetPositionInfo(m_avtransportService) {

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnFailEvent(
						invocation.getAction(),
						operation,
						GetPositionInfo.class.getSimpleName() + ":"
								+ defaultMsg);
			}

			@Override
			public void received(ActionInvocation invocation,
					PositionInfo positionInfo) {
				// Consecutive zero readings are counted; any nonzero reading resets the count and
				// marks the new song as started.
				if (0 == positionInfo.getTrackElapsedSeconds()) {
					m_zeroPositionOnPlayingCount++;
				} else {
					m_isJustStartNewSong = false;
					m_zeroPositionOnPlayingCount = 0;
				}
				if (MAX_ZEROPOSITION_ONPLAYING == m_zeroPositionOnPlayingCount) {
					m_zeroPositionOnPlayingCount = 0;
					m_transportState = TransportState.STOPPED;
					// If no nonzero position was seen since the last URI succeeded, the track is
					// reported completed; otherwise the renderer is told to stop and a stop event
					// fires.
					if (m_isJustStartNewSong) {
						fireOnPlayCompletedEvent();
					} else {
						stop();
						fireOnStopedEvent();
					}
					// Returning here skips both the almost-complete check and the position report
					// for this reading.
					return;
				}
				int elapsed = (int) positionInfo.getTrackElapsedSeconds();
				int total = (int) positionInfo.getTrackDurationSeconds();

				Log.d(TAG, "song elapsed: " + elapsed + " - " + total);

				if ((total - elapsed) < ALMOST_COMPLETE_ELAPSED) {
					m_isAlmostCompleted = true;
				}
				// The reply can arrive after stop() has already set STOPPED, in which case nothing
				// is reported.
				if (m_transportState == TransportState.PLAYING) {
					fireUpdatePositionEvent(positionInfo);
				}
			}
		});

	}

	/**
	 * Every reply fires its event even when the state has not changed, so listeners hear onPlaying
	 * on every second poll step while playing; other states such as TRANSITIONING are ignored.
	 */
	private void getTransportInfo() {
		m_controlPoint.execute(new GetTransportInfo(m_avtransportService) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnFailEvent(
						invocation.getAction(),
						operation,
						GetTransportInfo.class.getSimpleName() + ":"
								+ defaultMsg);
			}

			@Override
			public void received(ActionInvocation actionInvocation,
					TransportInfo transportInfo) {
				switch (transportInfo.getCurrentTransportState()) {
				case STOPPED:
					m_transportState = TransportState.STOPPED;
					fireOnStopedEvent();
					break;
				case PLAYING:
					m_transportState = TransportState.PLAYING;
					fireOnPlayingEvent();
					break;
				case PAUSED_PLAYBACK:
					m_transportState = TransportState.PAUSED_PLAYBACK;
					fireOnPausedEvent();
					break;
				default:
					break;
				}
			}

		});
	}

	@Override
	public void setURI(String uri, byte mime) {
		Log.i(TAG, uri);
		// An empty URI is dropped without any event.
		if (!"".equals(uri)) {
			fireOnSetURIEvent();
			SocketFactory.getInstance().sendCommond(m_devSocket.getSocket(),
					m_command.setRadioURI(uri, mime));
		}
	}

	@Override
	public void setURI(String uri, String uriMeta) {
		Log.i(TAG, uri);
		if (!"".equals(uri)) {
			fireOnSetURIEvent();
			// A new track starts its zero-position count afresh.
			m_zeroPositionOnPlayingCount = 0;
			m_hasSetURI = true;
			// Only the newest URI and metadata are kept, so a parked request always resends the
			// latest one.
			m_latestURI = uri;
			m_latestURIMeta = uriMeta;
			if (m_isSettingURI) {
				Log.i(TAG, "set AV uri pending:" + uri);
				m_hasPendingURI = true;
			} else {
				Log.i(TAG, "set AV uri now:" + uri);
				m_isSettingURI = true;
				m_hasPendingURI = false;

				// Sent before the new URI; this sets the local state to STOPPED at once, which
				// pauses polling until the play() issued on success goes through.
				stop();
				m_controlPoint.execute(new SetAVTransportURI(
						m_avtransportService, uri, uriMeta) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						m_isSettingURI = false;
						// A newer URI takes priority over playing the one that just succeeded. On
						// failure a pending URI is sent all the same.
						if (m_hasPendingURI) {
							setURI(m_latestURI, m_latestURIMeta);
						} else {
							// Marks that no nonzero position has been seen yet, which
							// getPositionInfo uses to tell completion from a stall.
							m_isJustStartNewSong = true;
							play();
						}
					}

					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
						// Cleared before any resend so the retry goes out immediately instead of
						// being parked again.
						m_isSettingURI = false;
						fireOnFailEvent(
								invocation.getAction(),
								operation,
								SetAVTransportURI.class.getSimpleName() + ":"
										+ defaultMsg);
						if (m_hasPendingURI) {
							setURI(m_latestURI, m_latestURIMeta);
						}
					}
				});
			}

		}
	}

	@Override
	public void play() {
		if (m_hasSetURI) {
			Play play = new Play(m_avtransportService) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					m_transportState = TransportState.PLAYING;
					fireOnPlaySuccessedEvent();
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					fireOnFailEvent(invocation.getAction(), operation,
							Play.class.getSimpleName() + ":" + defaultMsg);
				}
			};
			m_controlPoint.execute(play);
		}
	}

	@Override
	public boolean pause() {
		if (!m_canPause) {
			return false;
		}
		Pause pause = new Pause(m_avtransportService) {
			@Override
			public void success(ActionInvocation invocation) {

				super.success(invocation);
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnFailEvent(invocation.getAction(), operation,
						Pause.class.getSimpleName() + ":" + defaultMsg);
			}
		};
		m_controlPoint.execute(pause);
		return true;
	}

	@Override
	public void stop() {
		Stop stop = new Stop(m_avtransportService) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnFailEvent(invocation.getAction(), operation,
						Stop.class.getSimpleName() + ":" + defaultMsg);
			}
		};
		m_controlPoint.execute(stop);
		m_transportState = TransportState.STOPPED;
	}

	@Override
	public void addListener(DMRProcessorListener listener) {
		synchronized (m_listeners) {
			m_listeners.add(listener);
		}
	}

	@Override
	public void removeListener(DMRProcessorListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Package-private so GetVolumeCallback can report through it.
	 */
	final void fireOnFailEvent(Action action, UpnpResponse operation,
			String defaultMsg) {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onActionFail(action, operation, defaultMsg);
			}
		}
	}

	private void fireUpdatePositionEvent(PositionInfo positionInfo) {

		if (m_canUpdatePosition) {
			synchronized (m_listeners) {

				for (DMRProcessorListener dmrProcessorListener : m_listeners) {
					dmrProcessorListener.onUpdatePosition(
							positionInfo.getTrackElapsedSeconds(),
							positionInfo.getTrackDurationSeconds());
				}
			}
		}

	}

	final void fireUpdateVolumeEvent(int volume) {
		if (m_canUpdateVolume) {
			synchronized (m_listeners) {
				for (DMRProcessorListener dmrProcessorListener : m_listeners) {
					dmrProcessorListener.onUpdateVolume(volume);
				}
			}
		}

	}

	/**
	 * With 3 s left when the stop arrives, listeners get onStoped and then onPlayCompleted.
	 */
	private void fireOnStopedEvent() {
		synchronized (m_listeners) {

			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onStoped();
			}

		}
		if (m_isAlmostCompleted) {
			m_isAlmostCompleted = false;
			fireOnPlayCompletedEvent();
		}
	}

	private void fireOnPausedEvent() {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onPaused();
			}
		}
	}

	private void fireOnPlayingEvent() {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onPlaying(PlaySourceType.DLNA);
			}
		}
	}

	private void fireOnPlayCompletedEvent() {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onPlayCompleted();
			}
		}
	}

	private void fireOnPlaySuccessedEvent() {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onPlaySuccessed();
			}
		}
	}

	private void fireOnSetURIEvent() {
		synchronized (m_listeners) {
			for (DMRProcessorListener dmrProcessorListener : m_listeners) {
				dmrProcessorListener.onSetURI();
			}
		}
	}

	@Override
	public void dispose() {
		m_isRunning = false;
		synchronized (m_listeners) {
			m_listeners.clear();
		}
		stop();
		stopRadio();
	}

	@Override
	public boolean seek(String position) {
		Log.d(TAG, "Call seek:" + position);
		if (!m_canSeek) {
			return false;
		}
		m_canUpdatePosition = false;
		Seek seek = new Seek(m_avtransportService, SeekMode.REL_TIME, position) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				Log.d(TAG, "Seek success");
				m_canUpdatePosition = true;
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse reponse, String defaultMsg) {
				Log.w(TAG, "Seek fail: " + defaultMsg);
				m_canUpdatePosition = true;
				fireOnFailEvent(invocation.getAction(), reponse,
						Seek.class.getSimpleName() + ":" + defaultMsg);
			}
		};
		m_controlPoint.execute(seek);
		return true;
	}

	@Override
	public boolean seek(long position) {
		// Converts the seconds count into the time string sent with SeekMode.REL_TIME.
		return seek(ModelUtil.toTimeString(position));
	}

	@Override
	public void setVolume(int volume) {
		int newVolume = volume / VOLUME_MULTI_RATE;
		Log.d(TAG, "Call setVolume:" + volume + ", " + newVolume);
		// A DEFAULT-status device is set alone, and a command goes out only when its step changes.
		if (m_devSocket.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT)) {
			if (m_devSocket.getVolume() / VOLUME_MULTI_RATE != newVolume) {
				SocketFactory.getInstance().sendCommond(
						m_devSocket.getSocket(), m_command.setVolume(newVolume));
			}
			m_devSocket.setVolume(volume);
		} else {
			// Otherwise every listed device except DEFAULT-status and MT1-type ones gets the
			// volume scaled by its getModulus() factor: volume 200 with a factor of 0.5 gives 100,
			// so step 10.
			for (int i = 0; i < DevUtil.getDevList().size(); i++) {
				DevEntity iDev = DevUtil.getDevList().get(i);
				if (iDev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT)
						|| iDev.isTypeMT1()) {
					continue;
				}
				int threadVolume = (int) (volume * iDev.getModulus());
				int threadNewVolume = threadVolume / VOLUME_MULTI_RATE;
				if (iDev.getVolume() / VOLUME_MULTI_RATE != threadNewVolume) {
					SocketFactory.getInstance().sendCommond(iDev.getSocket(),
							m_command.setVolume(threadNewVolume));
				}

				iDev.setVolume(threadVolume);
			}
		}
	}

	@Override
	public void reset() {
		m_isRunning = false;
		m_isAlmostCompleted = false;
	}

	@Override
	public int getMaxVolume() {
		return getMaxVolumeStatic();
	}

	@Override
	public int getVolume() {
		// Reports 0 when no device is attached.
		return m_devSocket == null ? 0 : m_devSocket.getVolume();
	}

	private void getVolumeSync() {
	}

	public static int getMaxVolumeStatic() {
		// SET_BY_SOCKET is true, so this returns 320.
		return SET_BY_SOCKET ? MAX_VOLUME_BY_SOCKET_MULTI
				: MAX_VOLUME_BY_DLNA_MULTI;
	}

	@Override
	public void setDevEntity(DevEntity dev) {
		m_devSocket = dev;
	}

	@Override
	public void stopRadio() {
		SocketFactory.getInstance().sendCommond(m_devSocket.getSocket(),
				m_command.setRadioPlaybackStatus(CommandValue.RADIO_STOP));
	}
}
