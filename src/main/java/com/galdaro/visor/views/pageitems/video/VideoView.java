/*
 * A video page item that shows an optional poster and plays its MP4 either in place, in an
 * android.widget.VideoView added over the poster, or in VideoPlayerFullScreen started through the
 * reader activity. A play metric is opened when playback starts and sent when it ends, whether by
 * completion, stop or return from full screen. The full-screen player gets the saved position and
 * hands back the one reached, which is stored for the next start. Stopping discards the in-place
 * player and shows the poster and play icon again.
 */
package com.galdaro.visor.views.pageitems.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.MediaController;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.VideoPlayerFullScreen;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.PlayableItemView;
import com.galdaro.visor.xml.objects.Video;

import java.util.Date;

/**
 * Video page item: shows its poster, and on a tap or autoplay plays the video in place (with the
 * media controls if asked) or, for a full-screen video, in VideoPlayerFullScreen, which hands the
 * position reached back so the next play goes on from there.
 */
@SuppressLint("ViewConstructor")
public class VideoView extends PlayableItemView<Video> {

    /**
     * Request code passed to the reader activity with the full-screen intent.
     */
    private static final int REQUEST_FULLSCREEN = 0x7650;

    private ImageView mPoster;
    private android.widget.VideoView mVideo;
    /**
     * The play metric being timed; non-null means a play has started and not yet been sent.
     */
    private MetricEvent mPlayEvent;
    /**
     * Position handed to seekTo and to the full-screen player; stop resets it to 0.
     */
    private int mPosition;

    public VideoView(Context context, Video video, ViewPagerPage.ParentInfo parentInfo) {
        super(context, video, parentInfo);
        if (mPageItem.getPoster() != null) {
            mPoster = new ImageView(context);
            mPoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mPoster.setLayoutParams(new PageItemView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoaderWrapper.displayImage(toUri(mPageItem.getPoster()), mPoster);
            // Index 0 puts the poster beneath the other children, so the video and play icon draw
            // over it.
            addView(mPoster, 0);
        }
    }

    /**
     * A full address is used as it is; anything else is a file of the issue.
     */
    private String toUri(String address) {
        return URLUtil.isValidUrl(address) ? address : "file://" + VisorApp.getContext().getFullPathOutputFolder() + address;
    }

    @Override
    protected void play() {
        // A remote video needs the network; a local one plays offline.
        if (!isLocal() && !NetworkUtils.isConnected()) {
            return;
        }
        Uri uri = Uri.parse(toUri(mPageItem.getUrlMP4().toString()));
        // Opened before the branch so both full-screen and in-place plays are measured; a second
        // call while one is open does nothing.
        startPlayEvent();
        if (mPageItem.getStartFullScreen()) {
            Activity activity = mParentInfo.getActivity();
            Intent intent = new Intent(activity, VideoPlayerFullScreen.class)
                    .setData(uri)
                    .putExtra(VideoPlayerFullScreen.SHOW_CONTROLS, mPageItem.getShowControls().booleanValue())
                    .putExtra(VideoPlayerFullScreen.LOOP, mPageItem.getLoop().booleanValue())
                    .putExtra(VideoPlayerFullScreen.POSITION, mPosition);
            IPVDualPagerActivity.getInstance().startActivityForResult(intent, REQUEST_FULLSCREEN, new IPVDualPagerActivity.ActivityResult() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // Without result data the position from before is kept.
                    if (data != null) {
                        mPosition = data.getIntExtra(VideoPlayerFullScreen.POSITION, 0);
                    }
                    sendPlayEvent();
                }
            });
            return;
        }
        // The in-place player is built once and reused until stop discards it.
        if (mVideo == null) {
            mVideo = new android.widget.VideoView(getContext());
            mVideo.setLayoutParams(new PageItemView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mPageItem.getShowControls()) {
                MediaController controller = new MediaController(getContext());
                controller.setAnchorView(mVideo);
                mVideo.setMediaController(controller);
            }
            mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping can only be set on the MediaPlayer, which exists once the video is
                    // prepared.
                    mp.setLooping(mPageItem.getLoop());
                }
            });
            mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A finished video starts from the beginning next time.
                    mPosition = 0;
                    sendPlayEvent();
                }
            });
            addView(mVideo);
            mVideo.setVideoURI(uri);
        }
        if (mPoster != null) {
            mPoster.setVisibility(View.GONE);
        }
        if (mPlayIconImg != null) {
            mPlayIconImg.setVisibility(View.GONE);
        }
        // Seeks before start so playback goes on from the stored position.
        mVideo.seekTo(mPosition);
        mVideo.start();
    }

    @Override
    protected void stop() {
        if (mVideo != null) {
            mVideo.stopPlayback();
            removeView(mVideo);
            mVideo = null;
        }
        mPosition = 0;
        if (mPoster != null) {
            mPoster.setVisibility(View.VISIBLE);
        }
        if (mPlayIconImg != null) {
            mPlayIconImg.setVisibility(View.VISIBLE);
        }
        // Sends nothing if no play metric is open.
        sendPlayEvent();
    }

    private void startPlayEvent() {
        if (mPlayEvent != null) {
            return;
        }
        VisorMASHelper.startVideoEvent(VisorApp.getContext().getPubCtx(), mPageItem);
        mPlayEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.PLAY);
        mPlayEvent.setPubCtx(VisorApp.getContext().getPubCtx());
        try {
            // The issue context is cloned so later changes to the shared context do not alter this
            // event; if cloning fails the event keeps no issue context but is still built.
            mPlayEvent.setIssueCtx((IssueCtx) VisorApp.getContext().getIssueCtx().clone());
        } catch (CloneNotSupportedException e) {
            LogUtils.wtf("VideoView", e);
        }
        mPlayEvent.setEventData(new EventDataPlay(String.valueOf(mPageItem.getId())));
    }

    private void sendPlayEvent() {
        if (mPlayEvent != null) {
            mPlayEvent.getTimeCtx().setEnd(new Date());
            mPlayEvent.send();
            // Clearing it lets the next play open a new metric.
            mPlayEvent = null;
            VisorMASHelper.sendVideoEvent(mPageItem);
        }
    }

    @Override
    protected boolean isLocal() {
        return mPageItem.getLocal();
    }
}
