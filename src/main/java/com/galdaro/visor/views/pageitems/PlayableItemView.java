package com.galdaro.visor.views.pageitems;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.PageItem;

/**
 * Page item that plays media (audio, video): a tap or autoplay plays it, leaving or restarting the
 * page stops it, and a lost network stops it when it is not a file of the issue.
 */
@SuppressLint("ViewConstructor")
public abstract class PlayableItemView<T extends PageItem> extends PageItemView<T> {

    protected PlayableItemView(Context context, T item, ViewPagerPage.ParentInfo parentInfo) {
        super(context, item, parentInfo);
    }

    protected abstract void play();

    protected abstract void stop();

    protected abstract boolean isLocal();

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
        if (!isLocal()) {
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
