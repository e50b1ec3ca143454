/*
 * Binds bookstore cursor rows to list rows and manages the selection and removal animations for
 * those rows. The ViewBinder fills the edition/date text, the sash image, the lock icon and the
 * cover. Covers come from a SparseArray cache or from a LoadImage task that fills that cache.
 * Selected adapter positions are kept in coverPositions: rowSelected flips a row between its cover
 * face and its back, and getView redraws either side from that collection when rows are recycled.
 * performAction sets onAnimation and slides each visible selected row out, then collapses it,
 * reporting to the AnimationCallback when its counter reaches zero; finishActionMode clears the
 * flag and the selection.
 */
package com.galdaro.visor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.galdaro.R;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.settings.AutoDeletePreference;
import com.galdaro.visor.views.utils.FlipAnimation;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class BookstoreFragmentAdapter extends SimpleCursorAdapter implements AbsListView.RecyclerListener {

    private enum Indelible {YES, NO}

    /**
     * Adapter positions of the selected rows; getView, performAction and
     * startReverseAnimationSelectedRows all read this same live collection.
     */
    private Collection<Integer> coverPositions;

    /**
     * Stored as the tag of the lock icon: the binder sets the status on each bind, and getView
     * then adds the row's position so LockedListener can report it.
     */
    private static class IndelibleInfo {
        private Indelible indelibleStatus;
        private int position;

        public IndelibleInfo(Indelible indelibleStatus) {
            this.indelibleStatus = indelibleStatus;
        }

        public static IndelibleInfo from(Object tag) {
            return (IndelibleInfo) tag;
        }
    }

    /**
     * Cached child views of a row, kept in the row's tag; originalHeight holds the height to
     * restore after a collapse animation, and 0 means there is nothing to restore.
     */
    private static class ViewHolder {

        private final View rootLayout;
        private final View faceView;
        private final View backView;
        private int originalHeight;

        public ViewHolder(View view) {
            rootLayout = view.findViewById(R.id.layout);
            faceView = view.findViewById(R.id.coverLayout);
            backView = view.findViewById(R.id.hind_cover);
        }

        public static ViewHolder from(Object tag) {
            return (ViewHolder) tag;
        }

        public static void resetView(Object tag) {
            ViewHolder holder = from(tag);
            holder.rootLayout.clearAnimation();
        }

    }

    /**
     * These colours are static but are assigned in every constructor call, so all instances share
     * whatever the most recently built adapter read from AppConfig.
     */
    private static int COVER_SELECTED_BG;
    private static int BACKGROUND_COLOR;
    private static int BACKGROUND_COLOR_SELECTED;

    private Drawable SashBmp, SashBmpUpdate;
    private OnLockedChangedListener mOnLockedChanged;
    private boolean mShowLockIcon;
    private boolean onAnimation = false;
    private int numAnimations;
    private AnimationCallback mCallback;

    /**
     * Handles only four view ids and returns true for them; any other id returns false and is left
     * to SimpleCursorAdapter's default binding.
     */
    SimpleCursorAdapter.ViewBinder BookstoreViewBinder = new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View v, Cursor c, int columnIndex) {

            boolean return_value = false;
            if (v.getId() == R.id.edicionTV) {
                v.setVisibility(View.VISIBLE);
                String edicion = c.getString(columnIndex);
                String fecha = formatDate(c.getString(c.getColumnIndex("publicationdate")));
                TextView tv = (TextView) v;
                // With no edition the formatted date is shown alone, and that may be null if
                // parsing failed; with both present the text reads "edition - date".
                if (edicion == null || edicion.length() == 0) {
                    tv.setText(fecha);
                } else if (fecha == null) {
                    tv.setText(edicion);
                } else {
                    tv.setText(edicion + " - " + fecha);
                }
                return_value = true;
            } else if (v.getId() == R.id.bandaIV) {
                // An update flag takes precedence; otherwise the bound column equal to 0 shows the
                // "new" sash and any other value shows no sash.
                boolean hasupdate = c.getInt(c.getColumnIndex("hasupdate")) != 0;
                if (hasupdate) {
                    ((ImageView) v).setImageDrawable(SashBmpUpdate);
                } else {
                    boolean visible = c.getInt(columnIndex) == 0;
                    if (visible) {
                        ((ImageView) v).setImageDrawable(SashBmp);
                    } else {
                        ((ImageView) v).setImageDrawable(null);
                    }
                }

                return_value = true;
            } else if (v.getId() == R.id.coverIV) {
                ImageView iv = (ImageView) v;

                String path = ResourcesManager.getInstance().getQuioscosLocalPath() + c.getString(columnIndex);
                // The full path is kept as the tag so a LoadImage started for this row can tell
                // whether the row has since been rebound to another cover.
                iv.setTag(path);

                int pathHash = path.hashCode();

                Bitmap cover = mCache.get(pathHash);

                // On a cache hit the cover shows at once, with the progress bar hidden; on a miss
                // the image stays invisible until the task posts its result.
                if (cover != null) {
                    iv.setImageBitmap(cover);
                    iv.setVisibility(View.VISIBLE);
                    ViewGroup coverParent = (ViewGroup) iv.getParent();
                    coverParent.findViewById(R.id.loadingPB).setVisibility(View.GONE);
                    coverParent.findViewById(R.id.bandaIV).setVisibility(View.VISIBLE);
                } else {
                    new LoadImage((ViewGroup) iv.getParent()).execute();
                    iv.setVisibility(View.INVISIBLE);
                }
                return_value = true;

            } else if (v.getId() == R.id.indelible) {
                IndelibleInfo info;
                // Only a column value of exactly 1 counts as indelible; every other value is
                // treated as not indelible.
                if (c.getInt(columnIndex) == 1) {
                    ((ImageView) v).setImageResource(R.drawable.menu_bookstore_indelible_yes);
                    info = new IndelibleInfo(Indelible.YES);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.menu_bookstore_indelible_no);
                    info = new IndelibleInfo(Indelible.NO);
                }
                v.setTag(info);

                // mShowLockIcon is read once in the constructor, so later changes to the
                // preference only take effect in a new adapter.
                if (mShowLockIcon) {
                    v.setOnClickListener(new LockedListener());
                    v.setVisibility(View.VISIBLE);
                } else
                    v.setVisibility(View.GONE);
                return_value = true;
            }
            return return_value;
        }
    };

    public BookstoreFragmentAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        setViewBinder(BookstoreViewBinder);
        // Display format is day plus full month name in the default locale; the database format
        // treats the trailing Z as a literal, so timestamps are parsed in the device's default
        // time zone.
        DateFormatter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        DBDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

        coverPositions = new LinkedList<Integer>();

        SashBmp = ResourceResolver.getDrawableByLevel(context, "menu_bookstore_sash_new.png",
                ResourceResolver.Level.PUBLICATION_TYPE);
        SashBmpUpdate = ResourceResolver.getDrawableByLevel(context, "menu_bookstore_sash_update.png",
                ResourceResolver.Level.PUBLICATION_TYPE);

        mCache = new SparseArray<Bitmap>();

        String bg = AppConfig.getInstance().getBackgroundValueById("rowSelectedBg",
                ResourceResolver.Level.GLOBAL_PAYLOAD);
        // A configured colour string overrides the built-in default; Color.parseColor throws
        // IllegalArgumentException if that string is malformed.
        if (bg != null)
            BACKGROUND_COLOR_SELECTED = Color.parseColor(bg);
        else
            BACKGROUND_COLOR_SELECTED = Color.parseColor("#ff4444");

        BACKGROUND_COLOR = Color.TRANSPARENT;

        bg = AppConfig.getInstance().getBackgroundValueById("coverSelectedBg",
                ResourceResolver.Level.GLOBAL_PAYLOAD);
        if (bg != null)
            COVER_SELECTED_BG = Color.parseColor(bg);
        else
            COVER_SELECTED_BG = Color.parseColor("#767676");

        mShowLockIcon = AutoDeletePreference.getPersistentValue(mContext);
    }

    private SimpleDateFormat DateFormatter;
    private SimpleDateFormat DBDateFormatter;

    SparseArray<Bitmap> mCache;

    /**
     * Returns null when the text does not match the database format, and callers treat null as "no
     * date to show".
     */
    private String formatDate(String date) {
        String result = null;

        try {
            Date aDate = DBDateFormatter.parse(date);
            result = DateFormatter.format(aDate);
        } catch (ParseException pe) {
        }
        return result;
    }

    public void finishActionMode() {
        onAnimation = false;
        coverPositions.clear();
    }

    /**
     * Toggles membership of the position: selecting a row twice deselects it.
     */
    public void addOrRemovePosition(int position) {
        Integer positionToAdd = position;
        if (coverPositions.contains(positionToAdd))
            coverPositions.remove(positionToAdd);
        else
            coverPositions.add(positionToAdd);
    }

    /**
     * addAll does not check for positions already present, so a position can end up in the
     * collection more than once.
     */
    public void addPositions(ArrayList<Integer> positions) {
        coverPositions.addAll(positions);
    }

    /**
     * Returns the live collection rather than a copy, so changes made by the caller also change
     * the selection.
     */
    public Collection<Integer> getDeletedList() {
        return coverPositions;
    }

    /**
     * Only flips the visuals; the caller must also update coverPositions via addOrRemovePosition,
     * or getView will restore the old side on recycling.
     */
    public void rowSelected(View row) {
        int bgColor = BACKGROUND_COLOR_SELECTED;
        ViewHolder holder = ViewHolder.from(row.getTag());
        FlipAnimation fanim = new FlipAnimation(holder.faceView, holder.backView);
        // A hidden face means the row is already showing its back, so the flip is reversed and the
        // background cleared, which deselects it visually.
        if (holder.faceView.getVisibility() == View.INVISIBLE) {
            fanim.reverse();
            bgColor = BACKGROUND_COLOR;
        }
        holder.rootLayout.startAnimation(fanim);
        ((View) holder.rootLayout.getParent()).setBackgroundColor(bgColor);
    }

    public void performAction(AnimationCallback callback) {
        Collection<Integer> list = getDeletedList();
        // An empty selection returns before onAnimation or mCallback are set, so no callback is
        // ever fired.
        if (list.size() == 0) {
            return;
        }
        onAnimation = true;
        Iterator<Integer> iterator = list.iterator();
        // The delay grows by 80 ms per selected position, including off-screen ones that get no
        // animator; for three positions with the middle one off-screen, the two animations start
        // at 0 and 160 ms.
        int currentDelay = 0;
        mCallback = callback;
        AnimatorSet set = new AnimatorSet();
        Collection<Animator> animations = new LinkedList<Animator>();
        while (iterator.hasNext()) {
            View view = callback.getViewAtPosition(iterator.next());
            if (view != null) {
                animations.add(getAnimatorForView(view, currentDelay, 600, 600));
                // Counts only animators that were actually created; onAnimationEnd fires the
                // callback when every one of them has finished.
                numAnimations++;
            }
            currentDelay += 80;
        }
        set.playTogether(animations);
        set.start();
    }

    private void onAnimationEnd() {
        numAnimations--;
        // Row animators built with xTime 0 never call this method, so only the animators started
        // by performAction decrement the counter.
        if (numAnimations == 0 && mCallback != null) {
            mCallback.onAnimationEnd();
        }
    }

    public interface AnimationCallback {
        public void onAnimationEnd();

        public View getViewAtPosition(int position);
    }

    /**
     * Flips every visible selected row back to its face and clears its background, but leaves
     * coverPositions unchanged.
     */
    public void startReverseAnimationSelectedRows(BookstoreFragment callback) {
        Iterator<Integer> iterator = getDeletedList().iterator();
        while (iterator.hasNext()) {
            View view = callback.getViewAtPosition(iterator.next());
            if (view != null) {
                ViewHolder holder = ViewHolder.from(view.getTag());
                FlipAnimation fanim = new FlipAnimation(holder.faceView, holder.backView);
                fanim.reverse();
                holder.rootLayout.startAnimation(fanim);
                ((View) holder.rootLayout.getParent()).setBackgroundColor(BACKGROUND_COLOR);
            }

        }
    }

    /**
     * Builds a slide-right animator that then collapses the row, or, when xTime is 0, only the
     * delayed collapse; which animator is returned depends on which one must be started.
     */
    private Animator getAnimatorForView(final View view, long delay, final int xTime, int yTime) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        int originalHeight = view.getHeight();
        ViewHolder holder = ViewHolder.from(view.getTag());
        // A height of 1 or less means the row is already collapsed, so the previously stored
        // height is kept; if none is stored, WRAP_CONTENT is recorded so getView can still restore
        // the row.
        if (originalHeight > 1)
            holder.originalHeight = originalHeight;
        else if (holder.originalHeight == 0)
            holder.originalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The frame delay is static and applies to every ValueAnimator, not just these.
        ValueAnimator.setFrameDelay(25);
        final ValueAnimator heightAnimator = ValueAnimator.ofInt(originalHeight, 1).setDuration(yTime);
        // The value runs from the view's width down to 1, so the translation (width minus value)
        // grows from 0 to width minus 1: a 480 px row ends up shifted 479 px to the right.
        ValueAnimator widthAnimator = ValueAnimator.ofFloat(view.getWidth() - 0, 1f).setDuration(xTime);
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The row ends at 1 px and GONE; getView later restores it using
                // holder.originalHeight.
                lp.height = 1;
                view.setLayoutParams(lp);
                view.setVisibility(View.GONE);
                if (xTime > 0) {
                    BookstoreFragmentAdapter.this.onAnimationEnd();
                }
            }
        });
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        widthAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Chaining makes the row slide out fully before its height begins to shrink.
                heightAnimator.start();
            }
        });
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = view.getWidth() - (Float) valueAnimator.getAnimatedValue();
                ViewHelper.setTranslationX(view, offset);
            }
        });
        if (xTime > 0)
            widthAnimator.setStartDelay(delay);
        else {
            heightAnimator.setStartDelay(delay);
            return heightAnimator;
        }
        return widthAnimator;
    }

    /**
     * Posted to the parent's queue so the hit rect is read after layout; each side grows by 40 px,
     * so a 100 by 100 icon becomes 180 by 180 px of touch area.
     */
    private void increaseViewDelegateSize(final View v) {
        final View parent = (View) v.getParent();
        parent.post(new Runnable() {
            public void run() {
                Rect delegateArea = new Rect();
                v.getHitRect(delegateArea);
                delegateArea.top -= 40;
                delegateArea.bottom += 40;
                delegateArea.left -= 40;
                delegateArea.right += 40;
                TouchDelegate expandedArea = new TouchDelegate(delegateArea, v);
                // The delegate is set on the parent, and a view holds a single TouchDelegate, so
                // only this icon gets the enlarged area within that parent.
                if (View.class.isInstance(v.getParent())) {
                    ((View) v.getParent()).setTouchDelegate(expandedArea);
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView runs the ViewBinder first, so the lock icon already has a fresh
        // IndelibleInfo tag when it is read below.
        View v = super.getView(position, convertView, parent);
        View lockIcon = v.findViewById(R.id.indelible);

        ViewHolder holder ;

        // Fonts, the holder, the back colour and the enlarged touch area are set up only once,
        // when a row view is first inflated.
        if (convertView == null) {
            TextView pubname = (TextView) v.findViewById(R.id.pubnameTV);
            ResourceResolver.setStyleToTextViewByLevel(pubname, "menu_bookstore_nombre_publicacion_font",
                    ResourceResolver.Level.GLOBAL_PAYLOAD);
            TextView edicion = (TextView) v.findViewById(R.id.edicionTV);
            ResourceResolver.setStyleToTextViewByLevel(edicion, "menu_bookstore_edicion_date_font",
                    ResourceResolver.Level.GLOBAL_PAYLOAD);
            holder = new ViewHolder(v);
            holder.backView.setBackgroundColor(COVER_SELECTED_BG);
            v.setTag(holder);
            increaseViewDelegateSize(lockIcon);
        } else {
            holder = ViewHolder.from(v.getTag());
            ((View) holder.rootLayout.getParent()).clearAnimation();
        }
        // Link the lock icon to its adapter position.
        IndelibleInfo info = IndelibleInfo.from(lockIcon.getTag());
        info.position = position;
        lockIcon.setTag(info);
        // Recycled rows must take their face or back side from coverPositions, since another
        // position may have flipped this view.
        if (coverPositions.contains(position)) {
            ((View) holder.rootLayout.getParent()).setBackgroundColor(BACKGROUND_COLOR_SELECTED);
            holder.faceView.setVisibility(View.INVISIBLE);
            holder.backView.setVisibility(View.VISIBLE);
        } else {
          ((View) holder.rootLayout.getParent()).setBackgroundColor(BACKGROUND_COLOR);
            holder.faceView.setVisibility(View.VISIBLE);
            holder.backView.setVisibility(View.INVISIBLE);
        }

        // While removal is animating, a selected row that scrolls into view is hidden and
        // collapsed in 1 ms, so removed items do not reappear.
        if (onAnimation && coverPositions.contains(position)) {

            v.setVisibility(View.INVISIBLE);
            Animator anim = getAnimatorForView(v, 0, 0, 1);
            anim.start();

        } else {
            // Stored heights are only restored once no animation is running; rows are reset to no
            // translation and their saved height, and the marker goes back to 0.
            if (!onAnimation) {
                int originalHeight = holder.originalHeight;
                if (originalHeight != 0) {
                    ViewHelper.setTranslationX(v, 0);
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = originalHeight;
                    v.setLayoutParams(params);
                    holder.originalHeight = 0;
                }
            }
            v.setVisibility(View.VISIBLE);
        }
        return v;
    }

    public void setOnLockedChangedListener(OnLockedChangedListener listener) {
        mOnLockedChanged = listener;

    }

    /**
     * Decodes a cover file off the main thread, crops it to the row's cover proportions, caches it
     * and shows it if the row still points at the same path.
     */
    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private ImageView imv, imSash;
        private ProgressBar pb;
        private String path;
        private int width, height;

        public LoadImage(ViewGroup layout) {
            imv = (ImageView) layout.findViewById(R.id.coverIV);
            imSash = (ImageView) layout.findViewById(R.id.bandaIV);
            pb = (ProgressBar) layout.findViewById(R.id.loadingPB);
            // The path is read from the tag that the ViewBinder set just before this task was
            // created.
            path = imv.getTag().toString();
            width = (int) layout.getContext().getResources().getDimension(R.dimen.bookstore_row_cover_width);
            height = (int) layout.getContext().getResources().getDimension(R.dimen.bookstore_row_cover_height);
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
            imv.setVisibility(View.INVISIBLE);
            imSash.setVisibility(View.GONE);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            File imageFile = new File(path);
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    // aux is the bitmap's height when scaled to the target width, and
                    // expectedHeight is the source height that fits the target box: with a 100 by
                    // 150 box and a 400 by 800 bitmap, aux is 200 and expectedHeight is 600, so
                    // the bitmap is cropped to 400 by 600.
                    int aux = width * bitmap.getHeight() / bitmap.getWidth();
                    int expectedHeight = height * bitmap.getHeight() / aux;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(),
                            expectedHeight));
                }
            }
            // A missing or undecodable file yields a transparent ALPHA_8 bitmap of the box size,
            // so this task always returns a bitmap.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The cache is keyed by the path's hashCode, so two paths with equal hashes share one
            // cache entry.
            if (result != null)
                mCache.put(path.hashCode(), result);
            // If the row has been rebound to a different cover meanwhile, the result is only
            // cached and not shown.
            if (imv.getTag().toString().equals(path)) {
                if (result != null && imv != null) {
                    pb.setVisibility(View.GONE);
                    imv.setVisibility(View.VISIBLE);
                    imSash.setVisibility(View.VISIBLE);
                    imv.setImageBitmap(result);

                } else {
                    imv.setVisibility(View.GONE);
                    pb.setVisibility(View.GONE);
                }
            }
        }

    }

    public static interface OnLockedChangedListener {
        public void onLockedChange(int position, boolean indelible);
    }

    /**
     * Toggles the icon and its stored status, then reports the row position and new state;
     * setOnLockedChangedListener must have been called before any click reaches here.
     */
    class LockedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            IndelibleInfo info = IndelibleInfo.from(v.getTag());
            if (info.indelibleStatus == Indelible.YES) {
                ((ImageView) v).setImageResource(R.drawable.menu_bookstore_indelible_no);
                info.indelibleStatus = Indelible.NO;

            } else {
                ((ImageView) v).setImageResource(R.drawable.menu_bookstore_indelible_yes);
                info.indelibleStatus = Indelible.YES;

            }
            mOnLockedChanged.onLockedChange(info.position, info.indelibleStatus == Indelible.YES);
            v.setTag(info);
        }

    }

    /**
     * Clears any flip animation left on a row's root layout when the list recycles that row.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        ViewHolder.resetView(view.getTag());
    }
}
