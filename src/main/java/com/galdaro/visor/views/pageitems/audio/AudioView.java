package com.galdaro.visor.views.pageitems.audio;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.PlayableItemView;
import com.galdaro.visor.xml.objects.Audio;

/**
 * Audio page item: a tap or autoplay plays its sound through the reader's player, with or
 * without the playback controls; leaving the page stops it. A remote sound needs the network.
 */
@SuppressLint("ViewConstructor")
public class AudioView extends PlayableItemView<Audio> {

    private boolean mPlaying;

    public AudioView(Context context, Audio audio, ViewPagerPage.ParentInfo parentInfo) {
        super(context, audio, parentInfo);
    }

    @Override
    protected void play() {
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

    @Override
    protected void stop() {
        if (mPlaying) {
            mPlaying = false;
            stopPlaybak();
            VisorMASHelper.sendAudioEvent(mPageItem);
        }
    }

    @Override
    protected boolean isLocal() {
        return mPageItem.getLocal();
    }
}
