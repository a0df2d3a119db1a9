package com.wellalor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Process-wide singleton owning the one MediaPlayer shared by the music player and the live audio
 * screen. Playback events go to the single delegate (the last screen that called setDelegate) on
 * the main thread, where the player is created.
 */
public class MediaPlayerService {
	private static MediaPlayerService ourInstance = new MediaPlayerService();

	/**
	 * Binding state for screens that bind to the service; they clear it and unbind mConnection.
	 */
	public static boolean mBound = false;
	public static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBound = true;
		}
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	public interface MediaPlayerServiceDelegate {
		void trackStartedLoading();
		void trackStartedPlaying();
		void trackPaused();
		void trackStopped();
		void trackEndedPlaying();
		/** Buffered part of the track, 0-100 */
		void trackUpdated(int percent);
		/** Duration in milliseconds */
		void updateDuration(int iDuration);
		void trackError(int errorID, int errorVal);
	}

	private MediaPlayer mediaPlayer;
	private MediaPlayerServiceDelegate delegate;
	private String currentURL;
	/**
	 * Index of the loaded track in its list; -1 for a live stream or after an error, so the
	 * player does not advance at the end.
	 */
	private int trackIndex = -1;
	/* The FeedAccount selection that was loaded, null when nothing is */
	private String loadedSelection;
	private boolean prepared = false;
	private boolean paused = false;

	public static MediaPlayerService getInstance() {
		return ourInstance;
	}

	private MediaPlayerService() {
	}

	public void setDelegate(MediaPlayerServiceDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Created on first use (from a screen, so on the main thread); never null, never released.
	 */
	public MediaPlayer getMediaPlayer() {
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					mp.start();
					if(delegate != null) {
						delegate.updateDuration(mp.getDuration());
						delegate.trackStartedPlaying();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					paused = false;
					if(delegate != null)
						delegate.trackEndedPlaying();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.v(this.getClass().getSimpleName(), "Player error " + what + "/" + extra);
					mp.reset();
					prepared = false;
					paused = false;
					loadedSelection = null;
					if(delegate != null)
						delegate.trackError(what, extra);
					return true;
				}
			});
			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if(delegate != null)
						delegate.trackUpdated(percent);
				}
			});
		}
		return mediaPlayer;
	}

	/**
	 * The current FeedAccount selection as one key: type, source and index; a live stream is
	 * known by its title and the chosen radio station.
	 */
	private String currentSelection() {
		FeedAccount fa = FeedAccount.getInstance();
		if(fa.getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE)
			return fa.getAcctType() + "|" + fa.getFeedTitle() + "|" + FeedAccountRadio.getInstance().getSelectionIndex();
		String source = fa.getAcctType() == FeedAccount.AccountType.AT_SOUNDCLOUD ? fa.getScTrackListURL() : fa.getFeedURL();
		return fa.getAcctType() + "|" + source + "|" + fa.getSelectionIndex();
	}

	/**
	 * Starts loading url for the current FeedAccount selection; it plays once prepared.
	 */
	public void loadTrackURL(String url) throws IOException {
		Log.v(this.getClass().getSimpleName(), "loadTrackURL: " + url);
		if(delegate != null)
			delegate.trackStartedLoading();
		MediaPlayer mp = getMediaPlayer();
		mp.reset();
		prepared = false;
		paused = false;
		currentURL = url;
		loadedSelection = currentSelection();
		trackIndex = FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE ? -1 : FeedAccount.getInstance().getSelectionIndex();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setDataSource(url);
		mp.prepareAsync();
	}

	public void togglePlayPause() {
		if(getMediaPlayer().isPlaying()) {
			mediaPlayer.pause();
			paused = true;
			if(delegate != null)
				delegate.trackPaused();
		} else {
			play();
		}
	}

	public void play() {
		if(prepared) {
			getMediaPlayer().start();
			paused = false;
			if(delegate != null)
				delegate.trackStartedPlaying();
		}
	}

	public void reset() {
		getMediaPlayer().reset();
		prepared = false;
		paused = false;
		loadedSelection = null;
		if(delegate != null)
			delegate.trackStopped();
	}

	public boolean isCurrentSelectionPlaying() {
		return loadedSelection != null && loadedSelection.equals(currentSelection()) && getMediaPlayer().isPlaying();
	}

	public boolean isCurrentSelectionPaused() {
		return loadedSelection != null && loadedSelection.equals(currentSelection()) && paused;
	}

	public String getCurrentURL() {
		return currentURL;
	}
	public int getTrackIndex() {
		return trackIndex;
	}
	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}
}
