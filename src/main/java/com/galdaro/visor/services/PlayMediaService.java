package com.galdaro.visor.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Audio;
import com.galdaro.visor.xml.objects.PageItem;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Servicio enlazado que reproduce con un único MediaPlayer el audio (o el vídeo, si hay una
 * superficie asignada con setHolder) de los pageItems del lector.
 */
public class PlayMediaService extends Service {

    private static final String LOG_TAG = "PlayMediaService";

    public class LocalBinder extends Binder {
        public PlayMediaService getService() {
            return PlayMediaService.this;
        }
    }

    public interface PlayStopped {
        void onStop();
    }

    private final IBinder mBinder = new LocalBinder();
    private final Set<PlayStopped> mPlayStoppedListeners = new LinkedHashSet<>();
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mIsVideo;
    private boolean mLoop;
    private SurfaceHolder mHolder;
    private PageItem mPageItem;
    private MetricEvent mPlayEvent;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Loads the media at path (a local file or a URL) and prepares it in the background; the
     * prepared listener usually calls play(). The play metric is kept until sendAudioPlayEvent.
     */
    public void initPlayAudio(String path, OnPreparedListener onPrepared, OnCompletionListener onCompletion,
                              OnBufferingUpdateListener onBuffering, final OnErrorListener onError,
                              EventDataPlay eventData, PageItem pageItem) {
        release();
        mPageItem = pageItem;
        mPlayEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.PLAY)
                .setPubCtx(VisorApp.getContext().getPubCtx())
                .setEventData(eventData);
        try {
            // Copia: el contexto del lector cambia al pasar de página antes de enviar el evento
            mPlayEvent.setIssueCtx((IssueCtx) VisorApp.getContext().getIssueCtx().clone());
        } catch (CloneNotSupportedException e) {
            LogUtils.wtf(LOG_TAG, e);
        }

        final OnPreparedListener preparedListener = onPrepared;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setLooping(mLoop);
        mPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mPlayer.setOnCompletionListener(onCompletion);
        mPlayer.setOnBufferingUpdateListener(onBuffering);
        mPlayer.setOnErrorListener(onError);
        if (onPrepared instanceof MediaPlayer.OnVideoSizeChangedListener) {
            mPlayer.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener) onPrepared);
        }
        mIsVideo = mHolder != null;
        if (mIsVideo) {
            mPlayer.setDisplay(mHolder);
        }
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.errorLog(LOG_TAG, "No se puede reproducir " + path, e);
            onError.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void addPlayStoppedListener(PlayStopped listener) {
        mPlayStoppedListeners.add(listener);
    }

    public void removePlayStoppedListener(PlayStopped listener) {
        mPlayStoppedListeners.remove(listener);
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mPlayer != null) {
            mPlayer.setLooping(loop);
        }
    }

    public void play() {
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Stops and releases the current media, and tells the PlayStopped listeners.
     */
    public void stop() {
        if (mPlayer != null) {
            release();
            for (PlayStopped listener : mPlayStoppedListeners) {
                listener.onStop();
            }
        }
    }

    /**
     * Releases the current media without telling the listeners.
     */
    public void reset() {
        release();
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public boolean isPlayingVideo() {
        return mIsVideo && mPlayer != null;
    }

    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (mPrepared) {
            mPlayer.seekTo(position);
        }
    }

    /**
     * Sends the play metric of the current media, and its MAS audio event if it is an audio item.
     * Later calls for the same media send nothing.
     */
    public void sendAudioPlayEvent() {
        if (mPlayEvent != null) {
            mPlayEvent.getTimeCtx().setEnd(new Date());
            mPlayEvent.send();
            mPlayEvent = null;
        }
        if (mPageItem instanceof Audio) {
            VisorMASHelper.sendAudioEvent((Audio) mPageItem);
        }
    }

    /**
     * The surface where video is shown; media loaded while one is set plays as video.
     */
    public void setHolder(SurfaceHolder holder) {
        mHolder = holder;
    }

    public SurfaceHolder getHolder() {
        return mHolder;
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mIsVideo = false;
    }
}
