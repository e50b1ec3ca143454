/*
 * Shows a page button whose image switches to a highlighted version while pressed, and whose taps
 * show or hide a separate target view. Images load asynchronously from the current context's
 * output folder. The first action creates the target lazily and adds it to the page's root parent,
 * not to this view, and mTargetVisible records whether it is shown. Each action also sends hotspot
 * events: MAS events go to VisorMASHelper, and one reused MetricEvent goes to MetricManager.
 * Button group membership decides whether a tap may hide the target again and which MAS events are
 * sent.
 */
package com.galdaro.visor.views.pageitems.hotspot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataID;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.TargetButton;
import com.galdaro.visor.xml.objects.Button;

@SuppressLint("ViewConstructor")
public class ButtonView extends PageItemView<Button> {

   /**
    * Built once by initTargetView and placed in the root parent, so it is positioned outside this
    * view's bounds; onRestart and onDetachedFromWindow set it back to null.
    */
   private TargetButtonView mTargetView;
   /**
    * Flipped by visibleTarget even when mTargetView is null.
    */
   private boolean mTargetVisible = false;
   /**
    * Starts false and is set true only in onPageLeave for ungrouped buttons;
    * createAndSendHotSpotEvent clears it after one MAS send.
    */
   private boolean mFirstTouch;
   private MetricEvent mEvent = null;

   public ButtonView(Context context, Button pageItem, ViewPagerPage.ParentInfo parentInfo, boolean showTarget,
         IndexPath indexPath) {
      super(context, pageItem, parentInfo, indexPath);
      drawBackground(this, mPageItem.getButtonsrc());
      // With showTarget the whole tap path runs during construction, so the target is created,
      // shown and reported at once.
      if (showTarget) {
         onTapConfirmed();
      }
   }

   /**
    * Loads the given image asynchronously as background of the source view.
    */
   private boolean drawBackground(final View sourceView, final String src) {

      if (TextUtils.isEmpty(src)) {
         return false;
      } else {
         String imgPath = "file://" + VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder()
               + src;

         // Failure and cancellation do nothing, so the previous background stays.
         ImageLoaderWrapper.loadImage(imgPath, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
               ViewCompat.setBackground(sourceView, new BitmapDrawable(getResources(), loadedImage));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
         });

         return true;
      }
   }

   private void initTargetView() {

      // Runs only when no target exists, so repeated taps reuse one target until onRestart or
      // detach clears it.
      if (mTargetView == null) {

         TargetButton mTarget = mPageItem.getTargetButton();

         // The target button listens for taps only if the button is not part of a buttongroup
         // or its buttongroup allows self deactivation.

         if ((mPageItem.getButtonGrp() == null)
               || (mPageItem.getButtonGrp().getAllowselfdeactivate().compareTo("1") == 0)) {
            // When no listener is attached, taps on the target are dropped by
            // TargetButtonView.onTapConfirmed. The group check compares the attribute with the
            // exact string "1".
            mTarget.setTargetButtonListener(new TargetButton.TargetButtonListener() {
               @Override
               public void onTapConfirmed() {

                  perfomAction();
               }
            });

         }

         mTarget.setRegion(mPageItem.getTargetx(), mPageItem.getTargety(), mPageItem.getTargetw(),
               mPageItem.getTargeth());

         // The activity instance is used as context, not this view's context.
         mTargetView = new TargetButtonView11(IPVDualPagerActivity.getInstance(), mTarget, mParentInfo, mIndexPath);

         mParentInfo.getRootParent().addViewWithScale(mTargetView);
         // Runs after the target is added, so an always-on-top button is raised above its own
         // target.
         if (mPageItem.getAlwaysontop()) {
            this.bringToFront();
         }
      }
   }

   @Override
   public void onTapConfirmed() {

      initTargetView();

      // The action is performed if the button is not part of a buttongroup, if its target
      // is not visible yet, or if it is the only button of its buttongroup (the only case
      // where a selected button of a buttongroup can be deselected).
      if (mPageItem.getButtonGrp() == null || !mTargetVisible
            || mPageItem.getButtonGrp().getPageItemChild().size() <= 1) {
         // Example: a button in a group of 3 whose target is already visible does nothing on tap,
         // while in a group of 1 the same tap hides the target.
         perfomAction();
      }
   }

   /**
    * Events are sent before the toggle. The page item callbacks run only when the toggle has just
    * shown the target.
    */
   private void perfomAction() {

      // Creamos los eventos correspondientes
      createAndSendHotSpotEvent();

      // Display or hide the target
      visibleTarget(!mTargetVisible);

      if (mTargetVisible == true) {
         // Will target show callback
         mPageItem.onWillTargetVisible();
         mPageItem.onBringTarget();
      }
   }

   @Override
   protected boolean onTouchDown() {

      String src = mPageItem.getHighlightedsrc();
      // Returns true even when there is no highlighted image, unlike onTouchUp, which passes on
      // drawBackground's result.
      drawBackground(this, src);
      return true;
   }

   @Override
   protected boolean onTouchUp() {

      String src = mPageItem.getButtonsrc();
      return drawBackground(this, src);
   }

   @Override
   protected void onPageLeave() {
      // Only ungrouped buttons re-arm the one-shot MAS send; grouped buttons send group events on
      // every action.
      if (mPageItem.getButtonGrp() == null) {
         mFirstTouch = true;
      }
   }

   @Override
   protected void onAutoplay() {
   }

   public void visibleTarget(boolean visible) {
      // Does nothing when the state is unchanged.
      if (visible != mTargetVisible) {
         if (mTargetView != null) {
            if (visible == true) {
               // Loading is asynchronous; the target becomes visible and animates only when its
               // image finishes loading.
               mTargetView.drawBackground(mPageItem.getTargetsrc(), mPageItem.getTargetsrcHr());
            } else {
               mTargetView.hide();
            }
         }
         mTargetVisible = visible;
      }
   }

   @Override
   protected void onRestart() {
      // The target is hidden before it is restarted and removed, and the reference is cleared so
      // the next tap builds a new one. The cast assumes the target still has a parent.
      if (mTargetView != null) {
         visibleTarget(false);
         mTargetView.restart();
         ViewGroup vg = (ViewGroup) mTargetView.getParent();
         vg.removeView(mTargetView);
         mTargetView = null;
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      // Only the reference is dropped here; the target view stays in the root parent.
      mTargetView = null;
      super.onDetachedFromWindow();
   }

   @Override
   protected void onNetworkReEstablished() {
   }

   @Override
   protected void onNetworkDisconnected() {
   }

   @Override
   public boolean isAbleToScrollVertically(float x, float y, float distanceY, int numPointers) {
      // A button never claims scroll gestures.
      return false;
   }

   @Override
   public boolean isAbleToScrollHorizontally(float x, float y, float distanceX, int numPointers) {
      return false;
   }

   protected void createAndSendHotSpotEvent() {

      // Ungrouped buttons send a MAS hotspot only when mFirstTouch is set. Grouped buttons open
      // the group event and add this button on every call.
      if (mPageItem.getButtonGrp() == null) {
         if (mFirstTouch) {
            mFirstTouch = false;
            // MAS
            PubCtx ctx = VisorApp.getContext().getPubCtx();
            VisorMASHelper.sendHotspot(ctx, (mPageItem));

         }
      } else {
         // Begin the Button Group Hotspot event
         PubCtx ctx = VisorApp.getContext().getPubCtx();
         IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();
         VisorMASHelper.startHotspotGroup(ctx, issueCtx, mPageItem.getButtonGrp());
         VisorMASHelper.addArtIdToHotspotGroup(mPageItem);
      }

      // The contexts are read once, when the event is first built, and every later send reuses
      // them.
      if (mEvent == null) {
         mEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.HOTSPOT);
         mEvent.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());
         mEvent.setIssueCtx(VisorApp.getInstance().manager.getCurrentContext().getIssueCtx());

         EventDataID eventData = new EventDataID(Integer.toString(mPageItem.getId()));
         mEvent.setEventData(eventData);
      }

      mEvent.send();
   }
}
