/*
 * Flattens the supplement lists of the current issue into one list of editions and builds one
 * pager page per edition. Each page is a centred AddonsRowView whose key joins the system, TPU and
 * publication ids of the current FlowContext with the edition's id; the same key fetches its
 * download state from the database. Pages are built fresh every time and none is kept, so a
 * rebuild always reads the current state.
 */
package com.galdaro.visor.views.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.views.AddonsRowView;
import com.galdaro.visor.xml.objects.DummyType;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of the supplements of the current issue: one page per supplement edition, each
 * showing its AddonsRowView centred. A tap on the row downloads or opens it.
 */
public class AddonsViewAdapter extends PagerAdapter {

    private final Activity mActivity;
    /**
     * Every edition of every wrapper, in wrapper order; its size is the page count.
     */
    private final List<DummyType> mDummies = new ArrayList<DummyType>();

    public AddonsViewAdapter(List<DummyTypeListWrapper> addons, Activity activity) {
        mActivity = activity;
        setAddons(addons);
    }

    /**
     * A null list (no publication selected) leaves the adapter empty.
     */
    public void setAddons(List<DummyTypeListWrapper> addons) {
        // Replaces the contents in place and does not notify the pager, so a change in count shows
        // only after notifyDataSetChanged is called.
        mDummies.clear();
        if (addons != null) {
            for (DummyTypeListWrapper addon : addons) {
                mDummies.addAll(addon.getDummyTypes());
            }
        }
    }

    @Override
    public int getCount() {
        return mDummies.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DummyType dummy = mDummies.get(position);
        FlowContext context = VisorApp.getContext();
        String key = IDUtils.generatedInternalId(context.getIdSys(), context.getIdTpu(), context.getIdPub(), dummy.getId());
        // The download state is read once here; a later change shows only when the page is built
        // again.
        final AddonsRowView row = new AddonsRowView(container.getContext(), key, mActivity, dummy, DBWrapper.getStateForDownload(key));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.click();
            }
        });
        FrameLayout page = new FrameLayout(container.getContext());
        page.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The page itself is the key object, which isViewFromObject compares by identity.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is dropped and rebuilt on notifyDataSetChanged, so new editions and states
        // appear.
        return POSITION_NONE;
    }
}
