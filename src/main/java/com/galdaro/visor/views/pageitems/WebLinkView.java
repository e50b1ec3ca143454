/*
 * A page item for a web link: it never reports that it can scroll, hands a confirmed tap to the
 * link's onSingleTap with the root parent, and tints itself when the root parent asks for
 * overlays. startFitScreen builds the link's address, prefixing local hrefs with the local and
 * payload paths, and opens it in WebActivity under the "uri_web" extra. newEmailIntent is a
 * standalone static helper that builds an email send intent.
 */
package com.galdaro.visor.views.pageitems;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;

import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.WebLink;

@SuppressLint("ViewConstructor")
public class WebLinkView extends PageItemView<WebLink> {

    public WebLinkView(Context context, WebLink pageItem, ViewPagerPage.ParentInfo parentInfo) {
        super(context, pageItem, parentInfo);
    }

    @Override
    public boolean isAbleToScrollVertically(float moveStartedX, float moveStartedY, float distanceY, int pointerCount) {
        // Always false, so no vertical gesture is ever claimed by this item.
        return false;
    }

    @Override
    public boolean isAbleToScrollHorizontally(float moveStartedX, float moveStartedY, float distanceX, int pointerCount) {
        // Always false for horizontal gestures as well.
        return false;
    }

    @Override
    public void onRestart() {
    }

    @Override
    protected void onNetworkReEstablished() {
        // A regained connection just runs onRestart, which does nothing here.
        onRestart();
    }

    @Override
    protected void onNetworkDisconnected() {
    }

    private void startFitScreen() {
        String uriWeb;
        Activity mParentActivity = mParentInfo.getActivity();

        if (mPageItem.getLocal()) {
            // The three parts are joined with no separator added, so each part must already carry
            // its own slashes.
            uriWeb = ResourcesManager.getInstance().getQuioscosLocalPath() + VisorApp.getInstance().manager.getCurrentContext().getTpupayloadPath() + mPageItem.getHref();
        } else {
            uriWeb = mPageItem.getHref();
        }

        // Abrir la URL embebida
        mParentActivity.startActivity(new Intent(mParentActivity, WebActivity.class).putExtra("uri_web", uriWeb));
    }

    @Override
    protected void onPageLeave() {
    }

    @Override
    protected void onAutoplay() {
    }

    @Override
    public void onTapConfirmed() {
        // The model object decides what a tap does; the view only passes it the root parent.
        mPageItem.onSingleTap(mParentInfo.getRootParent());
    }

    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc puts a null extra rather than an array holding one null address.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        // The "message/rfc822" type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs the class name when the garbage collector finalizes this view.
        LogUtils.debugLog("finalize", getClass().getSimpleName());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay setting is read on every draw pass, so toggling it takes effect on the next
        // redraw.
        boolean paintOverlays = mParentInfo.getRootParent().getPaintOverlays();
        if (paintOverlays) {
            if (mPageItem.getLocal()) {
                // Local links get a yellow tint, and remote links get a blue one; both use alpha
                // 0x55 (85 of 255), about one third opaque.
                setBackgroundColor(Color.parseColor("#55FFFF00"));
            } else {
                setBackgroundColor(Color.parseColor("#550000FF"));
            }
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // The background is set before the children are drawn over it.
        super.dispatchDraw(canvas);
    }

}
