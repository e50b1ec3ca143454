package com.galdaro.visor.views.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.views.SingleViewPage;
import com.galdaro.visor.xml.objects.Publication;

import java.util.List;

/**
 * Pager adapter of the issue carousel: one SingleViewPage per publication, showing the edition
 * selected in the current context.
 */
public class SingleViewAdapter extends PagerAdapter {

    private List<Publication> mPublications;
    private final Activity mActivity;

    public SingleViewAdapter(List<Publication> publications, Activity activity) {
        mPublications = publications;
        mActivity = activity;
    }

    public void setPublications(List<Publication> publications) {
        mPublications = publications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPublications.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FlowContext context = VisorApp.getContext();
        Publication pub = mPublications.get(position);
        String key = IDUtils.generatedInternalId(context.getIdSys(), context.getIdTpu(), pub.getId(),
                pub.getDummyByDefault(context.getCurrentEdc()).getId());
        SingleViewPage page = new SingleViewPage(key, mActivity, context.getCurrentTPU(), pub,
                VisorApp.getManager().getUrlTPU(), DBWrapper.getStateForDownload(key));
        container.addView(page);
        // Parses this supplements; the fragment shows them when they are complete for its current page.
        VisorApp.getManager().downloadAddonsForCurrentTPU(pub, pub.getDummyByDefault(context.getCurrentEdc()), context.getCurrentEdc(), position);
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
        // Pages are rebuilt on every change, so a new edition or download state shows at once.
        return POSITION_NONE;
    }
}
