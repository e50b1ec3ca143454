/*
 * A floating audio playback bar: it inflates a control layout, sizes itself to at most 450 dp wide
 * and 40 dp tall, and forwards play, pause, seek and close actions to the callbacks it is given.
 * The host feeds it a track length through setMaxProgress or reset and then calls updateProgress
 * with the position in milliseconds, which updates the time label and the seek bar. A play/pause
 * flag decides which callback a tap on the play icon sends. Closing runs a fade-out, and only when
 * that ends are the views reset and the close callback fired.
 */
package com.galdaro.visor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;

public class PlaybakControlsView extends RelativeLayout implements View.OnClickListener{


	private ImageView mPlayImg;
	private ImageView mCloseImg;
	private TextView mTimeLbl;
	private SeekBar mProgressBar;
	private Animation aFadeOut;
	
	private int mMaxProgress;
	private IPVDualPagerActivity.IPlaybakControlsCallbacks mPlaybakCallbacks;
	private boolean mIsPlaying;
	
	private class ProgressBarChangeListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags are forwarded, so the setProgress calls in updateProgress and
			// resetViews do not loop back into a seek.
			if (fromUser){
				mPlaybakCallbacks.seekTo(seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

	}

	public PlaybakControlsView(Context context,IPVDualPagerActivity.IPlaybakControlsCallbacks callbacks) {
		super(context);
		mPlaybakCallbacks = callbacks;
		mIsPlaying = false;
		// initView inflates the children and binds them, so it must run before anything touches
		// mProgressBar or mTimeLbl.
		initView();
		aFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		
		aFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				resetViews();
				mIsPlaying = false;
				mPlaybakCallbacks.close();
				aFadeOut.reset();//importante para que cada vez que se haga visible aparezca la mima animacion
			}
		});
	}
	
	/**
	 * Enlaza los objetos del layout a los de este objeto
	 */
	private void bindToUI() {
		mPlayImg = (ImageView) this.findViewById(R.id.audio_play_img);
		mPlayImg.setOnClickListener(this);
		mPlayImg.setImageDrawable(ResourceResolver.getDrawableByLevel(this.getContext(), "play_icon.png", ResourceResolver.Level.ISSUE));
		mProgressBar = (SeekBar)this.findViewById(R.id.audio_progress_seekbar);
		mProgressBar.setOnSeekBarChangeListener(new ProgressBarChangeListener());
		mProgressBar.setEnabled(false);
		mCloseImg = (ImageView) this.findViewById(R.id.audio_close_img);
		mCloseImg.setOnClickListener(this);
		mTimeLbl =(TextView) this.findViewById(R.id.audio_time_label);
	}
	
	/**
	 *  establece la duracion maxima para reutilizar el view con otra pista de audio
	 */
	public void reset(int maxProgress){
		// Stores the duration only and leaves the seek bar's enabled and indeterminate state
		// unchanged, unlike setMaxProgress.
		mMaxProgress = maxProgress;
	}
	
	public void setMaxProgress(int maxProgress){
		// Undoes setIndeterminateProgressBar, so a track that finished loading becomes seekable.
		mProgressBar.setIndeterminate(false);
		mProgressBar.setEnabled(true);
		mMaxProgress = maxProgress;
	}
	
	public void updateProgress(int progress){
		mTimeLbl.setText(""+milliSecondsToTimer(progress));
		mProgressBar.setProgress(computeProgressPercentage(progress, mMaxProgress));
	}
	
	public void closeControls(){
		mProgressBar.setIndeterminate(false);
		if (this.getVisibility() != View.GONE){
			// When the view is already GONE no animation starts, so onAnimationEnd and the close
			// callback do not run.
			this.startAnimation(aFadeOut);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the callbacks reference once the view leaves the window, so later clicks or
		// fade-out ends find it null.
		mPlaybakCallbacks = null;
	}
	
	/**
	 * computes progress percentage;
	 */
	public int computeProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		// Works in whole seconds: 90500 ms of 180000 ms becomes 90 of 180, which gives 50.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
		return percentage.intValue();
		

	}
	
	private void initView(){
		int height = 40;
		int bestWidth = 450;
		float density = getResources().getDisplayMetrics().density;
		// Converts the dp sizes to pixels, so 40 dp on a density of 2.0 is 80 px.
		height = (int)(height * density);
		bestWidth = (int)(bestWidth * density);
		// Attaches the inflated layout to this view; bindToUI runs after it because findViewById
		// needs those children.
		LayoutInflater.from(getContext()).inflate(R.layout.audio_controls, this,true);
		int width;
		// The bar is capped at the preferred width and shrinks to the screen width on narrower
		// screens.
		if (DeviceUtils.getScreenWidth() > bestWidth){
			width = bestWidth;
		}else{
			width = DeviceUtils.getScreenWidth();
		}
		LayoutParams lParams = new LayoutParams(width,height);
		lParams.setMargins(0, 10,0, 0);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.setLayoutParams(lParams);
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_bg));
		bindToUI();
	}
	
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	private String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		// The hour part is stripped first, so 65000 ms gives 1 minute and 5 seconds, shown as
		// "1:05".
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){ 
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.GONE) {
			// Hiding the bar clears the label and the progress, so it shows zero the next time it
			// appears.
			resetViews();
		}
		super.setVisibility(visibility);
	}
	
	private void resetViews() {
		mTimeLbl.setText("0:00");
		mProgressBar.setProgress(0);
	}

	public void setPlaying() {
		// Lets the host mark playback as started outside a tap, so the next tap on the play icon
		// sends pause.
		mIsPlaying = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audio_close_img:
			closeControls();
			break;
		case R.id.audio_play_img:
			if (mIsPlaying) {
				mPlaybakCallbacks.pause();
			} else {
				mPlaybakCallbacks.play();
			}
			// The flag flips after the callback, so it tracks the state the user just asked for.
			mIsPlaying = !mIsPlaying;
			break;
		}
	}

	public void setIndeterminateProgressBar() {
		// Disabled while indeterminate, so the user cannot seek before a duration is known.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setEnabled(false);
		
	}

}
