/*
 * Tablet variant of the single-publication viewer: it adds two slide-in panels on the right edge,
 * one for addons and one for editions, and in weekly mode a bottom strip of issue covers that
 * slides up and down. The panel buttons toggle through animateOpenTransition, using the
 * mIsOpenAddon and mIsOpenEdition flags as shared state. A full-screen dimming view darkens while
 * a panel is open and closes the panels on a tap outside them. Panel sizes must be read in
 * onCreateView before the panels are positioned, and a configuration change closes the panels and
 * rebuilds the view.
 */
package com.galdaro.visor.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.galdaro.R;
import com.galdaro.visor.adapters.WeeklyAdapter;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.HorizontalListView;
import com.galdaro.visor.views.adapters.EditionsListAdapter;
import com.galdaro.visor.wrappers.UIWrapper;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.Publication;

import java.util.List;

public class WeeklyViewFragmentTablet11 extends SingleViewFragment implements WeeklyAdapter.OnItemClickListener {
	/**
	 * Asset names looked up through ResourceResolver at the publication-type level; the panel
	 * background is a nine-patch image.
	 */
	private static final String IMG_EDITION = "publicacion_boton_ediciones_vertical_tablet.png";
	private static final String IMG_ADDON = "publicacion_boton_suplementos_vertical_tablet.png";
	private static final String IMG_PANEL = "ediciones_horiz.9.png";

    
	/**
	 * Open state of each side panel; each click handler passes the current value to
	 * animateOpenTransition and then flips it, so these should change only through those handlers,
	 * which forceClosePanels reuses via performClick.
	 */
	private boolean mIsOpenAddon = false;
	private boolean mIsOpenEdition = false;
	/**
	 * Whether the weekly cover strip is slid into view; as an instance field it survives the
	 * detach/attach rebuild in onConfigurationChanged and decides the strip's starting offset.
	 */
	private boolean isScrollViewOpen = false;
    /**
     * Full-screen dimming overlay (a ViewClickListener) whose alpha is 0 while no panel is open.
     */
    protected View mEmptyView;
    protected ImageView mAddonButton;
    protected ImageView mEditionButton;
    protected LinearLayout mEditionsPanel;
    protected EditionsListAdapter mEditionsAdapter;
    protected float mAddonsPanelWidth;
    /**
     * Panel size in pixels from dimension resources; the width is also the distance panels sit
     * off-screen and buttons move left when a panel opens.
     */
    protected int mPanelWidth;
    protected int mPanelHeight;
    private View mScrollView;
    /**
     * 250dp converted to pixels: the downward offset that hides the cover strip.
     */
    private float traslationDp;

    /**
     * Large layouts get the tablet weekly fragment with the weekly layout, others the handset
     * single-view fragment; both are returned as the shared base type.
     */
    public static SingleViewFragment newInstance(List<Publication> publications) {
        SingleViewFragment singleViewFragment;
        if (DeviceUtils.isUsingLargeLayout()) {
            singleViewFragment = new WeeklyViewFragmentTablet11();
            singleViewFragment.mLayoutId = R.layout.weekly;
        } else {
            singleViewFragment = new SingleViewFragmentHandset11();
            singleViewFragment.mLayoutId = R.layout.single;
        }
        singleViewFragment.mPublications = publications;
        return singleViewFragment;
    }

    /**
     * Weekly mode and the selected index are stored in static fields of SingleViewFragment, so the
     * latest call sets them for every instance.
     */
    public static SingleViewFragment newInstance(List<Publication> publications, String idPub) {
        SingleViewFragment.isWeekly = true;
        SingleViewFragment singleViewFragment = newInstance(publications);
        //Look for the index of the requested publication, the first one if it is not found
        int index = 0;
        int totalPubs = singleViewFragment.mPublications.size();
        while (index < totalPubs && !singleViewFragment.mPublications.get(index).getId().equals(idPub)) {
            index++;
        }
        // Example: ids a, b, c with idPub b stop the loop at 1; an unknown id runs it to 3, which
        // is reset to 0; an empty list also yields 0.
        if (index == totalPubs) {
            index = 0;
        }
        mIdPublicationSelected = index;
        return singleViewFragment;
    }
    
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Panel size is read before initAddonsViews because the setPosition methods build layout
        // params from it.
        mPanelWidth = (int) getResources().getDimension(R.dimen.weekly_addon_panel_width);
        mPanelHeight = (int) getResources().getDimension(R.dimen.weekly_addon_panel_height);
        // The editions panel must be found before initAddonsViews, which positions it.
        mEditionsPanel = (LinearLayout)view.findViewById(R.id.weekly_editions_panel);
        ViewGroup mainLayout = (ViewGroup)view.findViewById(R.id.single_main_layout);
        mEmptyView = new ViewClickListener(view.getContext());
        // Black with alpha 0x99, 153 of 255, about 60% opacity.
        mEmptyView.setBackgroundColor(0x99000000);
        mEmptyView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Child index 3 fixes the overlay's drawing and touch order among the main layout's
        // children: views at lower indices lie beneath it.
        mainLayout.addView(mEmptyView, 3);
        initAddonsViews(view);
        initEditionsViews();
        // Runs without animation, after mEmptyView exists, because it resets the overlay's alpha.
        setVisibilityAddonsView(false);
        if(isWeekly) {
            //Add the constraints of the widgets for Weekly tablet
        	traslationDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            mScrollView = view.findViewById(R.id.weekly_horiz_scrollview);
    		// A closed strip starts pushed down by traslationDp; a strip left open across a
    		// rebuild stays at its natural position.
    		if(!isScrollViewOpen){
    	                mScrollView.setTranslationY(traslationDp);
    		}
    		final ImageView button = (ImageView) view.findViewById(R.id.weekly_scrollview_button);
    		button.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
						 	// Each click animates toward the opposite state over 500 ms and then
						 	// flips the flag, so a second click mid-slide reverses direction.
						 	if(isScrollViewOpen){
						 		mScrollView.animate().translationY(traslationDp).setDuration(500).setInterpolator( new AccelerateInterpolator());
						 	}
			    	 		else{
						 		mScrollView.animate().translationY(0).setDuration(500).setInterpolator( new AccelerateInterpolator());
			    	 		}
					 isScrollViewOpen=!isScrollViewOpen;
				}
			});
    		Bitmap bitmap = ResourceResolver.getImageByLevel(getContext(), "wv_coverflowshowbutton.png", ResourceResolver.Level.GLOBAL_PAYLOAD);
    		button.setImageBitmap(bitmap);
    		ImageView bar = (ImageView) view.findViewById(R.id.bar);
    		Bitmap barBitmap = ResourceResolver.getImageByLevel(getContext(), "wv_coverflowtopbar.png", ResourceResolver.Level.GLOBAL_PAYLOAD);
    		bar.setImageBitmap(barBitmap);
    		mWeeklyAdapter = new WeeklyAdapter(mPublications,getContext(),this);
    		edicionesAnterioresViewPager = (ViewPager) view.findViewById(R.id.weekly_viewpager);
    		edicionesAnterioresViewPager.setAdapter(mWeeklyAdapter);

    		edicionesAnterioresViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					// Once scrolling settles, more publications are requested if the adapter holds
					// fewer items than fit on screen or the current item starts the last full
					// page; e.g. 20 publications at 4 per page with current item 16 calls
					// loadNext(16).
					if(state==ViewPager.SCROLL_STATE_IDLE){
						int cPosition = edicionesAnterioresViewPager.getCurrentItem();
						int itemsPerPage = (int) mWeeklyAdapter.getActualPagesOnScreen();
						if (mWeeklyAdapter.getCount() < itemsPerPage || 
								cPosition  == mPublications.size() - itemsPerPage ) 
						{
							loadNext(cPosition);
						}
					}
					
				}
			});
    		edicionesAnterioresViewPager.setOnTouchListener( new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Stops parent views from taking over the gesture so the pager keeps
					// horizontal drags.
					edicionesAnterioresViewPager.requestDisallowInterceptTouchEvent(true);
					boolean result = false;
					// With no more items than fit on screen the pager cannot scroll, so a drag
					// itself triggers loadNext and the event is consumed.
					if (mWeeklyAdapter.getCount() <= mWeeklyAdapter.getActualPagesOnScreen() &&		
							event.getAction() == MotionEvent.ACTION_MOVE) {
							loadNext(edicionesAnterioresViewPager.getCurrentItem());
							result = true;
					}
					return result;
				}
			});
    		//First Calculate
    		if(mPublications.size()< mWeeklyAdapter.getExpectedPagesOnScreen()){
        		loadNext(edicionesAnterioresViewPager.getCurrentItem());
    		}
        }
        
        return view;
    }
    @Override
    public void onItemClick(int position) {
    	 mViewPager.setCurrentItem(position);
		 mScrollView.animate().translationY(traslationDp).setDuration(500).setInterpolator( new AccelerateInterpolator());
		 isScrollViewOpen=false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Panels are closed first, through their click handlers, so the flags and the overlay are
        // back to closed before the view is rebuilt.
        forceClosePanels();
        if(!isDetached()) {
            // Detaching and reattaching makes the fragment rebuild its view, reloading dimensions
            // for the new configuration; commitAllowingStateLoss avoids an exception if state has
            // already been saved.
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
    
    protected void initAddonsViews(final View view) {
        // Both panels start off-screen to the right before their buttons are wired.
        setPositionAddonsPanel();
        setPositionEditionsPanel();
        
        mAddonButton = (ImageView) view.findViewById(R.id.single_addons_button);
        if (mAddonButton != null) {
            ResourceResolver.setImageBitmapByLevel(mAddonButton, IMG_ADDON, ResourceResolver.Level.PUBLICATION_TYPE);
            mAddonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alone is true when the other panel is closed, so the overlay fades in or out
                    // only when no other panel still needs it.
                    animateOpenTransition(mIsOpenAddon, !mIsOpenEdition, mAddonButton, mAddonsPanel);
                    mIsOpenAddon = !mIsOpenAddon;
                }
            });
        }
        
        mEditionButton = (ImageView) view.findViewById(R.id.single_edition_button);
        if (mEditionButton != null) {
            ResourceResolver.setImageBitmapByLevel(mEditionButton, IMG_EDITION, ResourceResolver.Level.PUBLICATION_TYPE);
            mEditionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateOpenTransition(mIsOpenEdition, !mIsOpenAddon, mEditionButton, mEditionsPanel);
                    mIsOpenEdition = !mIsOpenEdition;
                }
            });
        }

        setVisibilityAddonsView(false);
    }
    
    /**
     * Reads the current publication's dummies and the current TPU's editions from VisorApp's flow
     * context, so both must already be set when the view is created.
     */
    void initEditionsViews() {
        mEditionsAdapter = new EditionsListAdapter();
        mEditionsAdapter.setEditions(sortEditions(VisorApp.getContext().getCurrentPublication().getDummiesList(), VisorApp.getContext().getCurrentTPU().getEditions()));

        UIWrapper.setBackground(mEditionsPanel, IMG_PANEL, ResourceResolver.Level.PUBLICATION_TYPE);
        HorizontalListView listView = ((HorizontalListView) mEditionsPanel.findViewById(R.id.editions_list_view));
        listView.setAdapter(mEditionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                forceClosePanels();
                // Each list item's tag holds the edition id as a String; it is set before the page
                // adapter is notified so pages redraw for the new edition, and updateAddons then
                // refreshes the addons and this list.
                VisorApp.getContext().setEdition((String) view.getTag());
                mSingleViewAdapter.notifyDataSetChanged();
                updateAddons();

            }
        });
    }

    @Override
    protected void updateVisibilityAddonsView() {
        // Animated refresh, skipped until the vertical addons adapter exists because
        // setVisibilityAddonsView reads its count.
        if (mVertAddonsAdapter != null) setVisibilityAddonsView(true);
    }
    
    @Override
    protected void updateAddons() {
        super.updateAddons();
        // Keeps the editions list in step with the publication and TPU after the addons are
        // reloaded.
        mEditionsAdapter.setEditions(sortEditions(VisorApp.getContext().getCurrentPublication().getDummiesList(), VisorApp.getContext().getCurrentTPU().getEditions()));
        mEditionsAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * Each button is enabled only when it has something to show and is faded fully in or out; the
     * alpha animation runs only when the enabled state actually changes, so repeated calls do not
     * restart fades.
     */
    void setVisibilityAddonsView(boolean animate) {
        //The addons button is shown only if there is at least one addon.
        /* The edition button is shown only if there is more than 1 edition:
         * with only one, its information is the same as the one already shown */
        boolean enabled = mVertAddonsAdapter.getCount() != 0;
        
        // The overlay is hidden instantly whenever visibility is recomputed.
        ObjectAnimator.ofFloat(mEmptyView, "alpha", 0.0f).setDuration(0).start();
        
        if (mAddonButton.isEnabled() != enabled) {
            //Enabling the action button here
            mAddonButton.setEnabled(enabled);
            ObjectAnimator.ofFloat(mAddonButton, "alpha", enabled?1.0f:0.0f).setDuration(animate ? ANIMATIONS_DURATION : 0).start();
        }
        //For edition, set of the conditions
        enabled = false;
        FlowContext fContext = VisorApp.getContext();
    	// A missing flow context or publication, or a dummies list with 0 or 1 entries, leaves the
    	// edition button disabled.
    	if(fContext!=null)
    	{
    		Publication currPublication = fContext.getCurrentPublication();
    		if(currPublication!=null)
    		{
    			List<DummyType> dummies = currPublication.getDummiesList();
    			enabled = dummies!=null && dummies.size()>1;
    		}
    	}
        if (mEditionButton.isEnabled() != enabled) {
            //Enabling the action button here
        	mEditionButton.setEnabled(enabled);
            ObjectAnimator.ofFloat(mEditionButton, "alpha", enabled?1.0f:0.0f).setDuration(animate ? ANIMATIONS_DURATION : 0).start();
        }
    }
    
    /**
     * With both panels open, the addon closes first with alone false, so the overlay stays; then
     * the edition closes with alone true, since mIsOpenAddon is now false, and the overlay fades.
     */
    void forceClosePanels(){
        //Method to close the open panels, e.g. when the user touches the empty view
        if (mIsOpenAddon) {
            mAddonButton.performClick();
        }
        if (mIsOpenEdition) {
            mEditionButton.performClick();
        }
    }
    
	/**
	 * Pins the panel to the top-right corner below the top margin, then shifts it right by its own
	 * width so it rests just off-screen; it is hidden during the zero-length shift so it never
	 * shows at its laid-out position.
	 */
	protected void setPositionAddonsPanel() {
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mPanelWidth, mPanelHeight);
        lp.topMargin = (int) getResources().getDimension(R.dimen.weekly_addon_panel_top_margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mAddonsPanel.setLayoutParams(lp);

        	mAddonsPanel.setVisibility(View.INVISIBLE);
        	ObjectAnimator.ofFloat(mAddonsPanel, "translationX", mPanelWidth).setDuration(0).start();
        	mAddonsPanel.setVisibility(View.VISIBLE);
    }
    
	protected void setPositionEditionsPanel() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mPanelWidth,mPanelHeight);
        // Aligned with the edition button's top so the panel slides out at the button's height.
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.single_edition_button);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mEditionsPanel.setLayoutParams(lp);
        	mEditionsPanel.setVisibility(View.INVISIBLE);
        	ObjectAnimator.ofFloat(mEditionsPanel, "translationX", mPanelWidth).setDuration(0).start();
        	mEditionsPanel.setVisibility(View.VISIBLE);
    }
    
	/**
	 * open is the panel's state before the click: true slides the panel back to mPanelWidth and
	 * the button to 0; false slides the panel to 0 and moves the button left by the panel width;
	 * alone decides whether the overlay fades too.
	 */
	protected void animateOpenTransition(boolean open, boolean alone, final View button, final View panel) {
        if (open) {
        		ObjectAnimator.ofFloat(button, "translationX", 0).setDuration(ANIMATIONS_DURATION).start();
        		ObjectAnimator.ofFloat(panel, "translationX", mPanelWidth).setDuration(ANIMATIONS_DURATION).start();
                if (alone) {
                    ObjectAnimator.ofFloat(mEmptyView, "alpha", 0f).setDuration(ANIMATIONS_DURATION).start();
                }
        }
        else {
	            ObjectAnimator.ofFloat(button, "translationX", -mPanelWidth).setDuration(ANIMATIONS_DURATION).start();
	            ObjectAnimator.ofFloat(panel, "translationX", 0).setDuration(ANIMATIONS_DURATION).start();
	
	            if (alone) {
	                ObjectAnimator.ofFloat(mEmptyView, "alpha", 1f).setDuration(ANIMATIONS_DURATION).start();
	            }
        }
    }

    /**
     * Overlay view that, while any panel is open, consumes every touch so views below it do not
     * react; otherwise it falls back to the default View handling.
     */
    class ViewClickListener extends View {
    	Rect mAddonsRect = new Rect(); 
    	Rect mEditionsRect = new Rect();

        public ViewClickListener(Context context) {
            super(context);
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if ((mIsOpenAddon) || (mIsOpenEdition)) {
            	//Getting the current position of the panels
            	mAddonsPanel.getHitRect(mAddonsRect);
            	mEditionsPanel.getHitRect(mEditionsRect);
            	//Touches on an open addons or edition panel don't close the panels
                if(((mIsOpenAddon) && (mAddonsRect.contains((int)event.getX(), (int)event.getY()))) || ((mIsOpenEdition) && (mEditionsRect.contains((int)event.getX(), (int)event.getY()))))
                {
                	return true; 
                }
            	// Only ACTION_UP outside the open panels closes them; down and move events there
            	// are simply consumed.
            	switch (event.getAction()) {

	    			case MotionEvent.ACTION_UP : {

	    				forceClosePanels();
	    				break;
	    			}

            	}
            	return true;

            }
            return super.onTouchEvent(event);
        }
    }
}
