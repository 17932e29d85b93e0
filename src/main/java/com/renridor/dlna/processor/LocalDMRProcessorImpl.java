/*
 * Plays a URI on this phone's MediaPlayer and reports each state change to the registered
 * listeners. load resets the player and prepares it asynchronously; the prepared callback sets
 * m_isPrepared and calls play, so playback starts by itself. play, pause, stop and seek act only
 * while m_isPrepared holds. They, load and the position thread all lock the instance, so the
 * thread never reads the player while it is being reset or stopped. Volume goes straight to the
 * music stream through AudioManager.
 */
package com.renridor.dlna.processor;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.renridor.socket.util.DevEntity;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.ModelUtil;

/**
 * The renderer that is this phone itself: it plays through Android's media player, and its volume
 * is the music stream's, on the slider's scale of VOLUME_MULTI_RATE times the stream volume.
 */
public class LocalDMRProcessorImpl implements DMRProcessor {
	private static final String TAG = "LocalDMRProcessorImpl";
	private static final int UPDATE_INTERVAL = 1000;

	private AudioManager m_audioManager;
	private MediaPlayer m_mediaPlayer = new MediaPlayer();
	private List<DMRProcessorListener> m_listeners = new ArrayList<DMRProcessorListener>();
	private PlaySourceType m_sourceType = PlaySourceType.DLNA;
	/**
	 * False from a load until the player reports it is prepared, and again after stop or dispose.
	 */
	private boolean m_isPrepared = false;
	/**
	 * Read by the position thread on each turn; volatile so that reset or dispose on another
	 * thread ends its loop.
	 */
	private volatile boolean m_isRunning = true;

	public LocalDMRProcessorImpl(AudioManager audioManager) {
		m_audioManager = audioManager;
		m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				m_isPrepared = true;
				play();
			}
		});
		m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				for (DMRProcessorListener listener : listenersCopy()) {
					listener.onStoped();
					listener.onPlayCompleted();
				}
			}
		});
		// The thread field is initialised before the constructor body runs, so it already exists
		// here.
		m_updateThread.start();
	}

	// Reports the position once a second while the player plays
	private Thread m_updateThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (m_isRunning) {
				synchronized (LocalDMRProcessorImpl.this) {
					if (m_isPrepared && m_mediaPlayer.isPlaying()) {
						// Milliseconds become whole seconds: 65432 ms is reported as 65.
						long position = m_mediaPlayer.getCurrentPosition() / 1000;
						long duration = m_mediaPlayer.getDuration() / 1000;
						for (DMRProcessorListener listener : listenersCopy()) {
							listener.onUpdatePosition(position, duration);
						}
					}
				}
				try {
					// An interrupt ends the thread at once instead of waiting for m_isRunning.
					Thread.sleep(UPDATE_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	});

	private List<DMRProcessorListener> listenersCopy() {
		synchronized (m_listeners) {
			return new ArrayList<DMRProcessorListener>(m_listeners);
		}
	}

	@Override
	public void setDevEntity(DevEntity devEntity) {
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

	@Override
	public void reset() {
		m_isRunning = false;
	}

	@Override
	public int getVolume() {
		return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * DMRProcessorImpl.VOLUME_MULTI_RATE;
	}

	@Override
	public int getMaxVolume() {
		return m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * DMRProcessorImpl.VOLUME_MULTI_RATE;
	}

	@Override
	public void setVolume(int next) {
		// Integer division maps the slider's scale back to stream steps, so any remainder is
		// dropped and getVolume returns the value rounded down to a multiple of the rate.
		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next / DMRProcessorImpl.VOLUME_MULTI_RATE, 0);
	}

	@Override
	public void setURI(String uri, byte type) {
		load(uri, PlaySourceType.RADIO);
	}

	@Override
	public void setURI(String uri, String uriMeta) {
		load(uri, PlaySourceType.DLNA);
	}

	private synchronized void load(String uri, PlaySourceType type) {
		Log.i(TAG, uri);
		// An empty URI is ignored without telling the listeners anything.
		if ("".equals(uri)) {
			return;
		}
		for (DMRProcessorListener listener : listenersCopy()) {
			listener.onSetURI();
		}
		m_sourceType = type;
		// Cleared before the reset so play, pause and seek leave the player alone until the new
		// source is prepared.
		m_isPrepared = false;
		try {
			m_mediaPlayer.reset();
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_mediaPlayer.setDataSource(uri);
			m_mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "can not play " + uri, e);
			for (DMRProcessorListener listener : listenersCopy()) {
				// There is no action invocation or response for a local player, so only the
				// message is passed.
				listener.onActionFail(null, null, "setDataSource:" + e.getMessage());
			}
		}
	}

	@Override
	public synchronized void play() {
		if (m_isPrepared) {
			m_mediaPlayer.start();
			for (DMRProcessorListener listener : listenersCopy()) {
				listener.onPlaySuccessed();
				listener.onPlaying(m_sourceType);
			}
		}
	}

	@Override
	public synchronized boolean pause() {
		// Returns false when nothing is loaded or the player is already paused or stopped, and
		// then no listener is told.
		if (!m_isPrepared || !m_mediaPlayer.isPlaying()) {
			return false;
		}
		m_mediaPlayer.pause();
		for (DMRProcessorListener listener : listenersCopy()) {
			listener.onPaused();
		}
		return true;
	}

	@Override
	public synchronized void stop() {
		if (m_isPrepared) {
			m_mediaPlayer.stop();
			m_isPrepared = false;
		}
		for (DMRProcessorListener listener : listenersCopy()) {
			listener.onStoped();
		}
	}

	@Override
	public synchronized boolean seek(long pos) {
		if (!m_isPrepared) {
			return false;
		}
		// Seconds to milliseconds: 90 becomes 90000.
		m_mediaPlayer.seekTo((int) (pos * 1000));
		return true;
	}

	@Override
	public boolean seek(String target) {
		return seek(ModelUtil.fromTimeString(target));
	}

	@Override
	public void stopRadio() {
		stop();
	}

	@Override
	public synchronized void dispose() {
		m_isRunning = false;
		m_listeners.clear();
		m_mediaPlayer.release();
		m_isPrepared = false;
	}
}
