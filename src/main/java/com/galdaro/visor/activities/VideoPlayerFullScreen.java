/*
 * A full-screen activity that plays a video Uri in a VideoView on a black background. The start
 * position comes from saved state or the intent. Once the player is prepared, looping is set and
 * playback seeks there and starts. mPosition is the shared state: onPause and finish refresh it
 * from the player through savePosition. Completion resets it to zero. It is both saved across
 * recreation and returned as the activity result.
 */
package com.galdaro.visor.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the intent's data Uri full screen, from POSITION (ms), with the reader's
 * SHOW_CONTROLS and LOOP flags. It finishes when the video ends and returns the position reached
 * under POSITION.
 */
public class VideoPlayerFullScreen extends MetricFragmentActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	public static final String SHOW_CONTROLS = "SHOW_CONTROLS";
	public static final String LOOP = "LOOP";
	public static final String POSITION = "POSITION";

	private VideoView mVideoView;
	/**
	 * Position in milliseconds, used for the seek on prepare and returned as the result.
	 */
	private int mPosition;
	/**
	 * Set on completion so savePosition no longer overwrites the reset position.
	 */
	private boolean mCompleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Saved state wins over the intent, so a recreated activity resumes where it was rather
		// than at the original start.
		mPosition = savedInstanceState != null ? savedInstanceState.getInt(POSITION)
				: getIntent().getIntExtra(POSITION, 0);

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		mVideoView = new VideoView(this);
		layout.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		// Controls are shown unless the caller sets SHOW_CONTROLS to false.
		if (getIntent().getBooleanExtra(SHOW_CONTROLS, true)) {
			mVideoView.setMediaController(new MediaController(this));
		}
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setVideoURI(getIntent().getData());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(getIntent().getBooleanExtra(LOOP, false));
		// The seek happens here because it needs a prepared player; mPosition holds whichever
		// start was chosen in onCreate.
		mVideoView.seekTo(mPosition);
		mVideoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An ended video reports position 0 to the caller, and finish then returns that.
		mPosition = 0;
		mCompleted = true;
		finish();
	}

	@Override
	protected void onPause() {
		// The position is read before pausing, so returning to the activity resumes at the same
		// spot.
		savePosition();
		mVideoView.pause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	public void finish() {
		savePosition();
		// Every finish, including back navigation, returns RESULT_OK with the latest position.
		setResult(RESULT_OK, new Intent().putExtra(POSITION, mPosition));
		super.finish();
	}

	private void savePosition() {
		// The player is only asked for its position once it is playing or has a duration. If the
		// user leaves before the video is prepared, the start position from onCreate is kept.
		if (!mCompleted && (mVideoView.isPlaying() || mVideoView.getDuration() > 0)) {
			mPosition = mVideoView.getCurrentPosition();
		}
	}
}
