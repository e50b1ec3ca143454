package com.galdaro.visor.views.adapters;

import android.app.Activity;

import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;

import java.util.List;

/**
 * The supplements pages for the vertical side panel (a VerticalViewPager); the pages are the same
 * as in the horizontal pager.
 */
public class VerticalAddonsViewAdapter extends AddonsViewAdapter {

    public VerticalAddonsViewAdapter(List<DummyTypeListWrapper> addons, Activity activity) {
        super(addons, activity);
    }
}
