/*
 * Target view that slides or dissolves in and out using ObjectAnimator on translation and alpha.
 * drawBackground starts an image load; when it completes, the show animation is built and started,
 * and the high-resolution path it stored enables tile drawing. hide builds the hide animation,
 * whose end listener resets the view to its hidden state. mIsAnimating stops tile drawing while
 * hide or onAutoplay animations run.
 */
package com.galdaro.visor.views.pageitems.hotspot;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.TargetButton;
import com.galdaro.visor.xml.objects.Button;

@TargetApi(11)
public class TargetButtonView11 extends TargetButtonView {

   /**
    * Start and end values of the most recent show slide.
    */
   private float mFrom;
   private float mTo;
   /**
    * A non-null value lets dispatchDraw paint tiles; only hide's no-effect path clears it.
    */
   private String mPdfPath = null;
   /**
    * Set by hide and onAutoplay, and cleared by the end callbacks of both listeners.
    */
   public boolean mIsAnimating = false;

   private ObjectAnimator mShowAnimation;
   private ObjectAnimator mHideAnimation;

   private Animator.AnimatorListener mShowAnimationListener = new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
         LogUtils.debugLog("", "");
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
         LogUtils.debugLog("", "");
      }

      // Detaches from the finished animator and schedules a redraw; by the time it draws,
      // mIsAnimating is false, so tiles can be painted.
      @Override
      public void onAnimationEnd(Animator animation) {
         // Borrar el listener
         mShowAnimation.removeAllListeners();
         invalidate();
         mIsAnimating = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         LogUtils.debugLog("", "");
         mShowAnimation.removeAllListeners();
      }
   };

   private Animator.AnimatorListener mHideAnimationListener = new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
         // After the hide animation the view is returned to its hidden, untranslated state.
         initialState();
         mHideAnimation.removeAllListeners();
         mIsAnimating = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         mHideAnimation.removeAllListeners();
      }
   };

   public TargetButtonView11(Context context, TargetButton pageItem, ViewPagerPage.ParentInfo parentInfo,
         IndexPath indexPath) {
      super(context, pageItem, parentInfo, indexPath);

      // Any show effect starts the view fully transparent, so it stays unseen until the animation
      // reveals it.
      if (mPageItem.getShowfx() != Button.ShowFxType.NONE) {
         // We set 0 because the view must be invisible until we initialice the animation
         setAlpha(0);
      }
   }

   @Override
   public boolean drawBackground(final String src, String targetSrcHr) {

      if (TextUtils.isEmpty(src)) {
         return false;
      } else {
         String imgPath = "file://" + VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder()
               + src;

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

               // When the show effect matches no case, mShowAnimation keeps its earlier value,
               // null if never set, and alpha jumps straight to 1.
               ViewCompat.setBackground(TargetButtonView11.this, new BitmapDrawable(getResources(), loadedImage));
               startAutoplayChilds();
               prepareShowAnimation();
               setVisibility(View.VISIBLE);
               if (mShowAnimation != null) {
                  mShowAnimation.start();
               } else {
                  TargetButtonView11.this.setAlpha(1);
               }
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
         });

         // The path is stored at once, before the image finishes loading.
         if (targetSrcHr != null) {
            mPdfPath = "file://" + VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder()
                  + targetSrcHr;
         }

         return true;
      }
   }

   @Override
   public void hide() {

      // With a hide effect, mPdfPath is left as it is and the listener finishes the reset.
      if (mPageItem.getHidefx() != Button.HideFxType.NONE) {
         prepareHideAnimation();
         mHideAnimation.start();
         mIsAnimating = true;
      } else {
         // If the target has no animation then set the state
         initialState();
         mPdfPath = null;
      }
   }

   @Override
   protected void onRestart() {
      // Only children restart; alpha and translation stay as they are.
      restartChilds();
   }

   @Override
   protected void onAutoplay() {
      prepareShowAnimation();
      if (mShowAnimation != null) {
         mShowAnimation.start();
         mIsAnimating = true;
      }
   }

   @Override
   public void startAutoplay() {

      // Without a show effect the view just becomes opaque.
      if (mPageItem.getShowfx() == Button.ShowFxType.NONE) {
         setAlpha(1);
      } else {
         onAutoplay();
      }

   }

   /**
    * Resets translation and hides the view.
    */
   private void initialState() {
      // Translation is cleared before hiding, so the next show starts from the laid-out position.
      setTranslationX(0);
      setTranslationY(0);
      setAlpha(0);
      setVisibility(View.INVISIBLE);
   }

   /**
    * Prepares the show animation
    */
   private void prepareShowAnimation() {

      // FROM_TOP with height 200 and y 300 starts at -500, fully above the parent's top edge. The
      // animation ends at the current translation, so the view comes back to its resting place.
      switch (mPageItem.getShowfx()) {
         case FROM_TOP:
            mFrom = -(getHeight() + getY());
            mTo = getTranslationY();
            mShowAnimation = prepareTransitionYAnimation(mFrom, mTo, "translationY", mPageItem.getShowfxtime());
            break;

         case FROM_BOTTOM:
            mFrom = mParentInfo.getParentHeight();
            mTo = getTranslationY();
            mShowAnimation = prepareTransitionYAnimation(mFrom, mTo, "translationY", mPageItem.getShowfxtime());
            break;

         case FROM_LEFT:
            mFrom = -(getWidth() + getX());
            mTo = getTranslationX();
            mShowAnimation = prepareTransitionXAnimation(mFrom, mTo, "translationX", mPageItem.getShowfxtime());
            break;

         case FROM_RIGHT:
            mFrom = mParentInfo.getParentWidth();
            mTo = getTranslationX();
            mShowAnimation = prepareTransitionXAnimation(mFrom, mTo, "translationX", mPageItem.getShowfxtime());
            break;

         case DISSOLVE:
            mShowAnimation = prepareDissolveAnimation(1, mPageItem.getShowfxtime());
            break;
      }

      if (mShowAnimation != null) {
         mShowAnimation.addListener(mShowAnimationListener);
      }
   }

   /**
    * Prepares the hide animation
    */
   private void prepareHideAnimation() {

      switch (mPageItem.getHidefx()) {
         case TO_BOTTOM:
            // Starts from the current translationY, so no start value is set first. The other
            // slides set their start to the current translation, which also avoids a jump.
            mHideAnimation = prepareTransitionAnimation(mParentInfo.getParentHeight(), "translationY",
                  mPageItem.getHidefxtime());
            break;

         case TO_LEFT:
            mHideAnimation = prepareTransitionXAnimation(getTranslationX(), -(getWidth() + getX()), "translationX",
                  mPageItem.getHidefxtime());
            break;

         case TO_RIGHT:
            mHideAnimation = prepareTransitionXAnimation(getTranslationX(), mParentInfo.getParentWidth(),
                  "translationX", mPageItem.getHidefxtime());
            break;

         case TO_TOP:
            mHideAnimation = prepareTransitionYAnimation(getTranslationY(), -(getHeight() + getY()), "translationY",
                  mPageItem.getHidefxtime());
            break;

         case DISSOLVE:
            mHideAnimation = prepareDissolveAnimation(0, mPageItem.getHidefxtime());
            break;
      }

      if (mHideAnimation != null) {
         mHideAnimation.addListener(mHideAnimationListener);
      } else {
         // With no animator the view is hidden at once.
         initialState();
      }
   }

   /**
    * Prepares a dissolve animation to the given alpha
    * 
    * @param referece
    *           : Target alpha value
    * @param duration
    *           : Animation time in millis
    * @return the prepared animation
    */
   private ObjectAnimator prepareDissolveAnimation(float referece, int duration) {

      // With a single value, the alpha animates from its current value to the given one.
      ObjectAnimator objAnim = ObjectAnimator.ofFloat(this, "alpha", referece);
      objAnim.setInterpolator(new AccelerateInterpolator());

      objAnim.setStartDelay(0);
      objAnim.setDuration(duration);
      return objAnim;
   }

   /**
    * Prepares the transition animation on the X axis
    */
   private ObjectAnimator prepareTransitionXAnimation(float from, float to, String propierty, int duration) {
      // The start position is set before the animator is built, because a one-value ObjectAnimator
      // starts from the property's current value.
      setTranslationX(from);
      return prepareTransitionAnimation(to, propierty, duration);
   }

   /**
    * Prepares the transition animation on the Y axis
    */
   private ObjectAnimator prepareTransitionYAnimation(float from, float to, String propierty, int duration) {
      setTranslationY(from);
      return prepareTransitionAnimation(to, propierty, duration);
   }

   /**
    * Prepares the transition animation
    */
   private ObjectAnimator prepareTransitionAnimation(float to, String property, int duration) {

      // An animation of translation requires the view to be visible
      setAlpha(1);

      // Duration is in milliseconds.
      ObjectAnimator anim = ObjectAnimator.ofFloat(this, property, to);
      anim.setStartDelay(0);
      anim.setDuration(duration);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      return anim;
   }

   // ===================== Draw the target pdf ===================== //

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Resets the painted tile count so tiles are painted again for the new size.
      paintedTiles = 0;
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      // Nothing is painted from the PDF during an animation or when no path is stored. The two
      // inner conditions are opposites: without a drawable target PDF the background is cleared
      // once finishedDrawingTiles is set; otherwise tiles are painted at the view's size using the
      // page item id.
      if (!mIsAnimating) {
         if (mPdfPath != null) {
            if (!drawTargetPdf || !mPageItem.getButton().hasTargetPdf()) {
               if (finishedDrawingTiles) {
                  setBackgroundColor(Color.TRANSPARENT);
               }
            }

            if (drawTargetPdf && mPageItem.getButton().hasTargetPdf()) {
               paintTiles(canvas, getWidth(), getHeight(), mPageItem.getId());
            }
         }
      }

      super.dispatchDraw(canvas);
   }

}
