package com.galdaro.visor.views.pageitems.audio;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Audio;

/**
 * Audio page item: a tap or autoplay plays its sound through the reader's player, with or
 * without the playback controls; leaving the page stops it. A remote sound needs the network.
 */
@SuppressLint("ViewConstructor")
public class AudioView extends PageItemView<Audio> {

    private boolean mPlaying;

    public AudioView(Context context, Audio audio, ViewPagerPage.ParentInfo parentInfo) {
        super(context, audio, parentInfo);
    }

    private void play() {
        boolean local = mPageItem.getLocal();
        if (!local && !NetworkUtils.isConnected()) {
            return;
        }
        String path = local ? VisorApp.getContext().getFullPathOutputFolder() + mPageItem.getSource() : mPageItem.getSource();
        VisorMASHelper.startAudioEvent(VisorApp.getContext().getPubCtx(), mPageItem);
        if (!local) {
            // A network change stops a remote sound.
            IPVDualPagerActivity.getInstance().lookNetworkState();
        }
        startPlaySound(path, mPageItem.getShowControls(), mPageItem.getLoop(), new EventDataPlay(String.valueOf(mPageItem.getId())));
        mPlaying = true;
    }

    private void stop() {
        if (mPlaying) {
            mPlaying = false;
            stopPlaybak();
            VisorMASHelper.sendAudioEvent(mPageItem);
        }
    }

    @Override
    protected void onTapConfirmed() {
        play();
    }

    @Override
    protected void onAutoplay() {
        play();
    }

    @Override
    protected void onRestart() {
        stop();
    }

    @Override
    protected void onPageLeave() {
        stop();
    }

    @Override
    protected void onNetworkReEstablished() {
    }

    @Override
    protected void onNetworkDisconnected() {
        if (!mPageItem.getLocal()) {
            stop();
        }
    }

    @Override
    public boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers) {
        return false;
    }

    @Override
    public boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers) {
        return false;
    }
}
