/*
 * Builds the list rows of the editions panel: a vertical layout holding a fixed-size cover above
 * the edition name. Rows are recycled, so the layout is built only when there is no convertView
 * and then just refilled. The cover address is the context's base URL followed by the edition's
 * thumbnail path.
 */
package com.galdaro.visor.views.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.xml.objects.DummyType;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the editions panel: cover and name of each edition of the current publication. Each row
 * carries the edition name as its tag, which the click handler selects.
 */
public class EditionsListAdapter extends BaseAdapter {

    /**
     * The caller's list itself is kept, not a copy, so later changes to it show on the next
     * redraw.
     */
    private List<DummyType> mEditions = new ArrayList<DummyType>();

    public void setEditions(List<DummyType> editions) {
        // Null becomes an empty list, so getCount is then 0 rather than failing.
        mEditions = editions != null ? editions : new ArrayList<DummyType>();
    }

    @Override
    public int getCount() {
        return mEditions.size();
    }

    @Override
    public DummyType getItem(int position) {
        return mEditions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view must be a row built below, because its children are read by index.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            // Eight density-independent pixels: at density 2.0 this is 16 px on each side.
            int pad = (int) (parent.getResources().getDisplayMetrics().density * 8);
            row.setPadding(pad, pad, pad, pad);
            ImageView cover = new ImageView(parent.getContext());
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(cover, new LinearLayout.LayoutParams(
                    (int) parent.getResources().getDimension(R.dimen.weekly_addon_cover_width),
                    (int) parent.getResources().getDimension(R.dimen.weekly_addon_cover_height)));
            TextView name = new TextView(parent.getContext());
            name.setGravity(Gravity.CENTER);
            row.addView(name);
        }
        DummyType edition = mEditions.get(position);
        // Child 0 is the cover and child 1 the name, in the order they were added above.
        ImageLoaderWrapper.displayImage(VisorApp.getContext().getUrlBase() + edition.getCoverthmb(), (ImageView) row.getChildAt(0));
        ((TextView) row.getChildAt(1)).setText(edition.getName());
        // The tag is the edition name, not its position.
        row.setTag(edition.getName());
        return row;
    }
}
