/*
 * Abstract base for the target view that a ButtonView shows. Taps are passed to the listener held
 * by the TargetButton. Scroll checks go to child views, and loading and hiding are left to
 * subclasses. Autoplay of children starts at construction and again on each onAutoplay.
 */
package com.galdaro.visor.views.pageitems.hotspot;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.PMTouchHandler;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.TargetButton;

@SuppressLint("ViewConstructor")
public abstract class TargetButtonView extends PageItemView<TargetButton> {

   public TargetButtonView(Context context, TargetButton pageItem, ViewPagerPage.ParentInfo parentInfo,
         IndexPath indexPath) {
      super(context, pageItem, parentInfo, indexPath);
      startAutoplayChilds();

      // Do not draw if there is no pdf
      if (mPageItem.getButton().hasTargetPdf()) {
      } else {
         // Tile drawing is turned off when the button has no target PDF; otherwise the inherited
         // value is kept.
         drawTargetPdf = false;
      }

   }

   @Override
   public void onTapConfirmed() {
      // The listener is null when ButtonView did not attach one, in a group that disallows self
      // deactivation, so the tap is ignored.
      TargetButton.TargetButtonListener listener = mPageItem.getTargetButtonListener();
      if (listener != null) {
         listener.onTapConfirmed();
      }
   }

   /**
    * Subclasses load src as the background; the second path is a high-resolution target file.
    */
   protected abstract boolean drawBackground(String src, String targetsrcHr);

   protected abstract void hide();

   @Override
   protected void onPageLeave() {
   }

   @Override
   protected void onAutoplay() {
      startAutoplayChilds();
   }

   @Override
   protected void onRestart() {
   }

   @Override
   protected void onNetworkReEstablished() {
   }

   @Override
   protected void onNetworkDisconnected() {
   }

   @Override
   public boolean isAbleToScrollVertically(float x, float y, float distanceY, int numPointers) {
      boolean isChildScrolling = false;
      // Bounds are checked in parent coordinates, and the point is then made local: x 150 with
      // left 100 reaches children as 50. The loop stops at the first child that can scroll, and
      // the cast assumes every child is a PMTouchHandler.
      if (!(y < getTop() || y >= getBottom() || x < getLeft() || x >= getRight())) {
         final int count = getChildCount();
         for (int i = 0; i < count && !isChildScrolling; i++) {
            PMTouchHandler child = (PMTouchHandler) getChildAt(i);
            isChildScrolling = child.isAbleToScrollVertically(x - getLeft(), y - getTop(), distanceY, numPointers);
         }
      }
      return isChildScrolling;
   }

   @Override
   public boolean isAbleToScrollHorizontally(float x, float y, float distanceX, int numPointers) {
      // Same hit test and translation as the vertical check, applied to horizontal scrolling.
      boolean isChildScrolling = false;
      if (!(y < getTop() || y >= getBottom() || x < getLeft() || x >= getRight())) {
         final int count = getChildCount();
         for (int i = 0; i < count && !isChildScrolling; i++) {
            PMTouchHandler child = (PMTouchHandler) getChildAt(i);
            isChildScrolling = child.isAbleToScrollHorizontally(x - getLeft(), y - getTop(), distanceX, numPointers);
         }
      }
      return isChildScrolling;
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      // Logs the concrete class name when the object is finalized.
      LogUtils.debugLog("finalize", getClass().getSimpleName());
   }
}
