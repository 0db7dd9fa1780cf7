/*
 * Full-screen activity, with no title bar, that plays the video named by the intent's url extra
 * and closes itself when playback ends. A loading overlay stays up until the player is prepared.
 * At that point the overlay is hidden, media controls are attached and playback starts. Playback
 * is paused in onPause and onStop and stopped in onDestroy. The position and playing flag are
 * saved and restored across instance-state saves.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The VideoView Android Activity.
 */
public class PLVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

	private VideoView videoView;
	private LinearLayout loadingOverlay;

	@Override
	public void onCompletion(MediaPlayer mp) {
		PLLog.debug(this, "Video complete. Finishing activity.");
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features have to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_videoplayer);

		videoView = (VideoView) findViewById(R.id.video);
		loadingOverlay = (LinearLayout) findViewById(R.id.loading_overlay);

		Intent intent = getIntent();
		String videoPath = intent.getStringExtra("url");
		PLLog.debug(this, "Video Path: " + videoPath);
		videoView.setVideoPath(videoPath);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PLLog.debug(this, "onDestroy");
		videoView.stopPlayback();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PLLog.debug(this, "onPause");
		if (videoView.isPlaying()) {
			PLLog.debug(this, "pausing video");
			videoView.pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// INVISIBLE rather than GONE keeps the overlay's space in the layout.
		loadingOverlay.setVisibility(LinearLayout.INVISIBLE);

		View root = findViewById(android.R.id.content);

		// The controller is made only once the video is prepared, anchored to the activity's
		// content root and padded by row_padding at the sides and bottom.
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		mediaController.setAnchorView(root);

		int paddingSize = PLApplication.getContext().getResources().getDimensionPixelSize(R.dimen.row_padding);
		mediaController.setPadding(paddingSize, 0, paddingSize, paddingSize);

		PLLog.debug(this, "Starting video");
		videoView.start();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to position 0 and not playing when the bundle lacks these keys; videoView is
		// already set because onCreate runs first.
		int position = savedInstanceState.getInt("videoPosition", 0);
		boolean playing = savedInstanceState.getBoolean("videoPlaying", false);
		if (videoView != null) {
			videoView.seekTo(position);
			if (playing) {
				videoView.resume();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putInt("videoPosition", videoView.getCurrentPosition());
		outState.putBoolean("videoPlaying", videoView.isPlaying());
	}

	@Override
	protected void onStop() {
		super.onStop();
		PLLog.debug(this, "onStop");
		if (videoView.isPlaying()) {
			PLLog.debug(this, "pausing video");
			videoView.pause();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

}
