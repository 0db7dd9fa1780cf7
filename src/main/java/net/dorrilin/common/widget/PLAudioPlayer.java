/*
 * A ViewFlipper that plays one audio file, from local storage or streamed from a URI, and shows
 * one child view per playback state: request-load, loading, playback controls, error or no file.
 * The setTarget overloads check the file extension, or fetch the content type in the background
 * when the URI has none, and then either wait for a load request or call setupPlayer. setupPlayer
 * prepares a MediaPlayer asynchronously, and its prepared, completion and error callbacks move the
 * state on. play, pause, stop, the seek bar and the control button act according to currentState,
 * which setCurrentState alone writes. Detaching releases the player, and reattaching prepares it
 * again.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class PLAudioPlayer extends ViewFlipper implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String MIME_CHECK = "MimeCheck";
	/**
	 * Child indices passed to setDisplayedChild, so they follow the order of the children in the
	 * plaudioplayer layout.
	 */
	private static final int REQUEST_LOAD = 0;
	private static final int LOADING = 1;
	private static final int PLAYBACK = 2;
	private static final int ERROR = 3;
	private static final int NO_FILE = 4;
	/**
	 * checkSupported accepts an extension found in any of these three lists; values are compared
	 * in lower case.
	 */
	private static final List<String> SUPPORTED_FORMATS_ALL = Collections.unmodifiableList(PLUtil.<String> newArrayList(new String[] { "3gp", "mp4", "m4a", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy",
			"ogg", "wav" }));
	private static final List<String> SUPPORTED_FORMATS_4PLUS = Collections.unmodifiableList(PLUtil.<String> newArrayList(new String[] { "mkv", "mka" }));
	private static final List<String> SUPPORTED_FORMATS_41PLUS = Collections.unmodifiableList(PLUtil.<String> newArrayList(new String[] { "aac" }));
	/**
	 * Written only through setCurrentState, which also switches the visible child; play, pause,
	 * stop and onClick branch on it.
	 */
	private State currentState;
	/**
	 * File played in LOCAL mode; setTarget(Uri) sets it to null.
	 */
	private File target;
	private MediaPlayer player;
	private TextView current;
	private TextView length;
	private SeekBar progressBar;
	private ImageButton internalControl;
	private PLAudioListener listener;
	private Mode mode = Mode.LOCAL;
	/**
	 * Runs progressUpdate on the thread that created the view.
	 */
	private Handler handler = new Handler();
	/**
	 * URI streamed in STREAM mode, and the URI passed to onLoadRequested when the user asks to
	 * load.
	 */
	private Uri _remoteTarget;

	/**
	 * Set only when a player was actually released on detach, so the first attach does not prepare
	 * anything.
	 */
	private boolean everDetached = false;

	public PLAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		PLLog.debug("PLAudioPlayer", "Constructor");
		LayoutInflater.from(context).inflate(R.layout.plaudioplayer, this, true);
		Button requestLoad = (Button) findViewById(R.id.request_load);
		current = (TextView) findViewById(R.id.audio_position);
		length = (TextView) findViewById(R.id.audio_length);
		progressBar = (SeekBar) findViewById(R.id.audio_seekbar);
		internalControl = (ImageButton) findViewById(R.id.audio_control);
		internalControl.setOnClickListener(this);
		// Widens the control's touch area by row_padding on the left and right.
		Rect bounds = new Rect();
		internalControl.getHitRect(bounds);
		int rowPadding = (int) getResources().getDimension(R.dimen.row_padding);
		bounds.left -= rowPadding;
		bounds.right += rowPadding;
		setTouchDelegate(new TouchDelegate(bounds, internalControl));
		progressBar.setOnSeekBarChangeListener(this);
		requestLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PLLog.debug("PLAudioPlayer", "Load Requested");
				if (listener != null) {
					listener.onLoadRequested(_remoteTarget);
					// LOADING is shown only when a listener exists to do the loading.
					setCurrentState(State.LOADING);
				}
			}
		});
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PLAudioPlayer);
		if (a.hasValue(R.styleable.PLAudioPlayer_file)) {
			setTarget(a.getString(R.styleable.PLAudioPlayer_file));
		} else if (a.hasValue(R.styleable.PLAudioPlayer_remoteFile)) {
			setTarget(Uri.parse(a.getString(R.styleable.PLAudioPlayer_remoteFile)));
		} else {
			setCurrentState(State.NO_FILE);
		}
		// Mode is read after the target, so a target from the layout is handled under the default
		// LOCAL mode. A value of 0 gives STREAM and any other value gives LOCAL.
		if (a.hasValue(R.styleable.PLAudioPlayer_mode)) {
			mode = a.getInt(R.styleable.PLAudioPlayer_mode, 1) == 0 ? Mode.STREAM : Mode.LOCAL;
		}
		useExternalControl(a.getBoolean(R.styleable.PLAudioPlayer_useExternalControl, false));
		a.recycle();
	}

	public PLAudioPlayer(Context context) {
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow() {
		PLLog.debug("PLAudioPlayer", "Attached to window");
		// A player released on detach is rebuilt on reattach, which prepares it again from the
		// start, unless reset() has cleared the target in between.
		if (everDetached && (mode == Mode.LOCAL ? target != null : _remoteTarget != null)) {
			setCurrentState(State.LOADING);
			setupPlayer();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		PLLog.debug("PLAudioPlayer", "Detached from window");
		// The update loop is stopped before the player goes, so it cannot read a released player.
		handler.removeCallbacks(progressUpdate);
		if (player != null) {
			PLLog.debug("PLAudioPlayer", "Releasing Player");
			player.release();
			player = null;
			everDetached = true;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The internal control button toggles: PLAYING pauses, and any other state goes through
	 * play(), which ignores states that cannot start.
	 */
	@Override
	public void onClick(View v) {
		if (currentState == State.PLAYING) {
			pause();
		} else {
			play();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Shows the player's position in whole seconds rather than the bar value; for example
		// 65400 ms becomes 65 and is formatted as "01:05". With no player it shows 0.
		current.setText(DateUtils.formatElapsedTime(player == null ? 0 : player.getCurrentPosition() / 1000));
	}

	/**
	 * Pauses the player but leaves currentState at PLAYING, so onStopTrackingTouch knows to
	 * resume.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (player.isPlaying()) {
			player.pause();
		}
		handler.removeCallbacks(progressUpdate);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Bar progress is in milliseconds because onPrepared sets its max to the duration, so it
		// passes straight to seekTo.
		player.seekTo(seekBar.getProgress());
		if (isPlaying()) {
			player.start();
			handler.post(progressUpdate);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		PLLog.debug("PLAudioPlayer", "Prepared");
		// Sets the bar's range in milliseconds: progress starts at the position and max is the
		// duration.
		player.seekTo(0);
		progressBar.setProgress(player.getCurrentPosition());
		progressBar.setMax(player.getDuration());
		length.setText(DateUtils.formatElapsedTime(player.getDuration() / 1000));
		current.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
		setCurrentState(State.READY);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		PLLog.debug("PLAudioPlayer", "Playback complete");
		if (listener != null) {
			listener.onPlaybackComplete(this);
		}
		handler.removeCallbacks(progressUpdate);
		// Rewinds for the next play; READY also calls the listener's onLoadFinished again.
		player.seekTo(0);
		progressBar.setProgress(0);
		setCurrentState(State.READY);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		PLLog.debug("PLAudioPlayer", "Error");
		setCurrentState(State.ERROR);
		if (listener != null) {
			listener.onError();
		}
		return true; // error handled, so onCompletion is not called
	}

	/**
	 * Routes a local file. A null file gives NO_FILE, an extension outside the lists gives ERROR,
	 * an existing file starts preparing, and a missing file gives READY_TO_LOAD until the user
	 * requests it.
	 */
	public void setTarget(File target) {
		this.target = target;
		PLLog.debug("PLAudioPlayer", "Set Target: " + this.target);
		if (this.target == null) {
			setCurrentState(State.NO_FILE);
		} else {
			if (!checkSupported(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString()).toLowerCase())) {
				setErrorMessage("Unsupported file type");
				setCurrentState(State.ERROR);
				return;
			}
			if (this.target.exists()) {
				setCurrentState(State.LOADING);
				setupPlayer();
			} else {
				setCurrentState(State.READY_TO_LOAD);
			}
		}
	}

	/**
	 * A null path is passed on as a null File, which gives NO_FILE.
	 */
	public void setTarget(String path) {
		File target = null;
		if (path != null) {
			target = new File(path);
		}
		setTarget(target);
	}

	/**
	 * A null URI clears both targets and returns without changing the state or the view.
	 */
	public void setTarget(Uri uri) {
		PLLog.debug("PLAudioPlayer", "Set Uri Target: " + uri);
		_remoteTarget = uri;
		this.target = null;
		if (uri == null) {
			return;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		// With no extension in the URI, the content type is fetched in the background and
		// MimeTypeCheckReceiver decides support. The answer is sent under an action naming the URI,
		// and is taken only while that URI is still this player's target. The state below is
		// still set at once and may be replaced when the answer arrives.
		if (PLUtil.validateString(extension)) {
			if (!checkSupported(extension)) {
				setErrorMessage("Unsupported file type");
				setCurrentState(State.ERROR);
				return;
			}
		} else {
			PLLog.debug("PLAudioPlayer", "Detecting mimetype");
			PLUtil.registerReceiver(new MimeTypeCheckReceiver(), MIME_CHECK + uri);
			PLUtil.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// The request carries the AUTH_TOKEN header; an IOException is only logged
						// and no answer is broadcast, so the state set below stays.
						HttpsURLConnection con = (HttpsURLConnection) new URL(uri.toString()).openConnection();
						con.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
						con.connect();
						String mimetype = con.getContentType();
						con.disconnect();
						Intent result = new Intent(MIME_CHECK + uri);
						result.putExtra("mimeType", mimetype);
						PLUtil.sendBroadcast(result);
					} catch (IOException e) {
						PLLog.printStackTrace(e);
					}
				}
			});
		}

		// LOCAL waits for the user to request the file; STREAM prepares straight from the URI.
		if (mode == Mode.LOCAL) {
			setCurrentState(State.READY_TO_LOAD);
			setErrorMessage("Error loading audio");
		} else {
			setErrorMessage("Unable to stream audio");
			setCurrentState(State.LOADING);
			setupPlayer();
		}
	}

	/**
	 * Creates a fresh player with this view as its prepared, completion and error listener, on the
	 * music stream.
	 */
	private void initPlayer() {
		PLLog.debug("PLAudioPlayer", "Initializing MediaPlayer");
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Reuses an existing player by stopping and resetting it; if the reset throws
	 * IllegalStateException, the old player is released and a new one is built.
	 */
	private void setupPlayer() {
		PLLog.debug("PLAudioPlayer", "Setup Player");
		if (player != null) {
			PLLog.debug("PLAudioPlayer", "Player already exists. Resetting...");
			try {
				if (player.isPlaying()) {
					player.stop();
				}
				player.reset();
			} catch (IllegalStateException e) {
				player.release();
				PLLog.error("PLAudioPlayer", "Error resetting audio player. Creating new object.", e);
				initPlayer();
			}
		} else {
			initPlayer();
		}

		PLLog.debug("PLAudioPlayer", "Preparing");
		try {
			if (mode == Mode.LOCAL) {
				FileInputStream fis = new FileInputStream(target);
				FileDescriptor descriptor = fis.getFD();
				// If setDataSource is refused in the player's current state, one reset and retry
				// is made.
				try {
					player.setDataSource(descriptor);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(descriptor);
				}
			} else {
				try {
					player.setDataSource(getContext(), _remoteTarget);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(getContext(), _remoteTarget);
				}
			}
			// Returns at once; onPrepared or onError is called later and moves the state on.
			player.prepareAsync();
		} catch (IOException e) {
			PLLog.printStackTrace(e);
			// An IOException, including a missing local file, is reported through onError, which
			// shows ERROR and tells the listener.
			onError(player, 0, 0);
		}
	}

	/**
	 * Moves the bar to the playback position every 25 ms by posting itself again; pause,
	 * completion, detach and seek tracking remove it.
	 */
	private final Runnable progressUpdate = new Runnable() {

		@Override
		public void run() {
			if (player != null && progressBar != null) {
				progressBar.setProgress(player.getCurrentPosition());
				handler.postDelayed(this, 25);
			}
		}
	};

	public void setListener(PLAudioListener listener) {
		this.listener = listener;
	}

	/**
	 * Only hides the internal button; passing false does not show it again.
	 */
	public void useExternalControl(boolean usingExternalControl) {
		if (usingExternalControl) {
			internalControl.setVisibility(View.GONE);
		}
	}

	/**
	 * In STREAM mode with no URI the state first becomes ERROR, so the switch below does nothing;
	 * only READY and PAUSED start playback.
	 */
	public void play() {
		if (mode == Mode.STREAM && _remoteTarget == null) {
			setCurrentState(State.ERROR);
		}
		switch (currentState) {
			case READY:
			case PAUSED:
				player.start();
				handler.post(progressUpdate);
				setCurrentState(State.PLAYING);
				break;
			case LOADING:
			case PLAYING:
			case READY_TO_LOAD:
			case ERROR:
			default:
				break;

		}
	}

	public void pause() {
		if (currentState == State.PLAYING) {
			player.pause();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.PAUSED);
		}
	}

	public void stop() {
		if (currentState == State.PLAYING) {
			player.stop();
			// After stop the player must be prepared again before it can restart; it is LOADING
			// until onPrepared returns the state to READY.
			player.prepareAsync();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.LOADING);
		}
	}

	/**
	 * Clears both targets. After an error the player is released; otherwise it is reset and kept
	 * for the next setupPlayer.
	 */
	public void reset() {
		target = null;
		_remoteTarget = null;
		if (player != null) {
			if (currentState != State.ERROR) {
				player.reset();
			} else {
				player.release();
				player = null;
			}
		}
		setCurrentState(State.NO_FILE);
	}

	public boolean isPlaying() {
		return currentState == State.PLAYING;
	}

	/**
	 * Shows the loading view without touching the player, so the caller is expected to set a
	 * target afterwards.
	 */
	public void startLoading() {
		setCurrentState(State.LOADING);
	}

	public State getCurrentState() {
		return currentState;
	}

	private void setCurrentState(State state) {
		PLLog.debug("PLAudioPlayer", "State = " + state.name());
		currentState = state;
		switch (currentState) {
			case READY:
				// READY always starts from position 0 on the bar and tells the listener that
				// loading has finished.
				progressBar.setProgress(0);
				internalControl.setImageResource(R.drawable.ic_play);
				setDisplayedChild(PLAYBACK);
				if (listener != null) {
					listener.onLoadFinished();
				}
				break;
			case PAUSED:
				// show play button, keep current position
				internalControl.setImageResource(R.drawable.ic_play);
				setDisplayedChild(PLAYBACK);
				break;
			case READY_TO_LOAD:
				setDisplayedChild(REQUEST_LOAD);
				break;
			case LOADING:
				setDisplayedChild(LOADING);
				break;
			case PLAYING:
				internalControl.setImageResource(R.drawable.ic_pause);
				setDisplayedChild(PLAYBACK);
				break;
			case ERROR:
				setDisplayedChild(ERROR);
				break;
			case NO_FILE:
				setDisplayedChild(NO_FILE);
				break;
			default:
				break;
		}
	}

	/**
	 * Changes only the mode and the error text; the current target is not reloaded until the next
	 * setTarget or setupPlayer.
	 */
	public void setMode(Mode mode) {
		PLLog.debug("PLAudioPlayer", "Mode = " + mode.name());
		this.mode = mode;
		if (mode == Mode.LOCAL) {
			setErrorMessage("Error loading audio");
		} else {
			setErrorMessage("Unable to stream audio");
		}
	}

	private void setErrorMessage(String message) {
		((TextView) findViewById(R.id.error_message)).setText(message);
	}

	private boolean checkSupported(String extension) {
		boolean result = SUPPORTED_FORMATS_ALL.contains(extension);
		if (!result)
			result = SUPPORTED_FORMATS_4PLUS.contains(extension);
		if (!result)
			result = SUPPORTED_FORMATS_41PLUS.contains(extension);
		return result;
	}

	/**
	 * Automatic flipping is switched off so that only setCurrentState decides the visible child.
	 */
	@Override
	public void setAutoStart(boolean autoStart) {
		// suppress functionality
	}

	@Override
	public boolean isAutoStart() {
		// suppress functionality
		return false;
	}

	@Override
	public boolean isFlipping() {
		// suppress functionality
		return false;
	}

	@Override
	public void setFlipInterval(int milliseconds) {
		// suppress functionality
	}

	@Override
	public void startFlipping() {
		// suppress functionality
	}

	@Override
	public void stopFlipping() {
		// suppress functionality
	}

	public interface PLAudioListener {

		public void onPlaybackComplete(PLAudioPlayer player);

		public void onError();

		public void onLoadRequested(Uri remoteUri);

		public void onLoadFinished();
	}

	public enum State {
		READY_TO_LOAD, LOADING, READY, PLAYING, PAUSED, ERROR, NO_FILE
	}

	public enum Mode {
		STREAM, LOCAL
	}

	/**
	 * Registered under an action naming the URI; the action is compared with the current target,
	 * so an answer for a URI that has since been replaced is ignored.
	 */
	private class MimeTypeCheckReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals(MIME_CHECK + _remoteTarget)) {
				String mimetype = intent.getStringExtra("mimeType");
				MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
				// An unknown type gives no extension, matches none of the lists and is treated as
				// unsupported.
				String extension = mimeMap.getExtensionFromMimeType(mimetype);
				PLLog.debug("PLAudioPlayer", "Extension: " + extension);
				if (checkSupported(extension)) {
					// LOCAL has no file to prepare yet and keeps waiting for the user to request it.
					if (mode == Mode.STREAM) {
						setErrorMessage("Unable to stream audio");
						setCurrentState(State.LOADING);
						setupPlayer();
					}
					PLUtil.unregisterReceiver(this);
				} else {
					setErrorMessage("Unsupported file type");
					setCurrentState(State.ERROR);
				}
			}
		}
	}
}
