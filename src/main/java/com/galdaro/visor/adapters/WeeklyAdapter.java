/*
 * Backs a ViewPager that shows one page per publication, each with its formatted date and a cover
 * image loaded from the TPU URL plus the cover path. Several pages are visible at once, with the
 * count set by orientation. Tapping a cover passes that page's position to the listener.
 * setPublications swaps the list. Because getItemPosition always answers POSITION_NONE, every page
 * is then rebuilt, so the dates, covers and captured positions match the new list.
 */
package com.galdaro.visor.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.xml.objects.Publication;

import java.util.List;

/**
 * Pager adapter for the weekly view pager
 */


public class WeeklyAdapter extends PagerAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private List<Publication> mItems;
    private Context mContext;
    private final OnItemClickListener mListener;


    /**
     * Inverts the page width. With 10 items in portrait the width is 1/5.2, so this returns 5.2;
     * with 3 items the width is 1/3, so it returns 3.
     */
    public float getActualPagesOnScreen() {
        return 1 / getPageWidth(0);
    }

    /**
     * The fractional part leaves a slice of the next cover visible at the edge.
     */
    public float getExpectedPagesOnScreen() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7.2f : 5.2f;

    }

    public WeeklyAdapter(List<Publication> items, Context context, OnItemClickListener listener) {
        mItems = items;
        mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.
                from(container.getContext())
                .inflate(R.layout.weekly_item, container, false);
        //Date text
        TextView itemText = (TextView) view.findViewById(R.id.weekly_item_text);
        String date = mItems.get(position).getFormattedDate();
        itemText.setText(date);
        ResourceResolver.setStyleToTextViewByLevel(itemText, "wv_itemtext", ResourceResolver.Level.ISSUE);
        //Cover
        ImageView imageView = (ImageView) view.findViewById(R.id.weekly_item_image);
        ImageLoaderWrapper.displayImage(VisorApp.getManager().getUrlTPU() + mItems.get(position).getCover(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the page is inflated. It stays correct after a
                // list change only because POSITION_NONE forces that page to be recreated.
                mListener.onItemClick(position);
            }
        });

        //Background color if applicable
        String color = AppConfig.getInstance().getBackgroundValueById("wv_textBackgroundColor", ResourceResolver.Level.ISSUE);
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
        // configured value must be a valid color.
        if (color != null) {
            View cardView = view.findViewById(R.id.weekly_item_cardview);
            cardView.setBackgroundColor(Color.parseColor(color));
        }

        // The page must be attached here, because the pager matches it to this returned object
        // through isViewFromObject.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        float pages = getExpectedPagesOnScreen();
        // With fewer items than the expected count, each item gets an equal share so together they
        // fill the width; for example, 3 items in portrait each get 1/3 instead of 1/5.2.
        return getCount() < pages ? 1f / getCount() : 1f / pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged destroy and re-instantiate every visible page rather than
        // keep stale ones.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * The list is kept by reference, so later edits to it show only after another
     * notifyDataSetChanged.
     */
    public void setPublications(List<Publication> items) {
        mItems = items;
        notifyDataSetChanged();
    }

}
