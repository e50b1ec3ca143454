/*
 * Builds the mastheads grid in code and uses the fragment itself, inherited from KioskFragment, as
 * the click listener, so a click position is an index into the manager's publication type list.
 * When offline it first shows a permanent no-connection bar, unless one is already shown, and a
 * tap on it resets the app. The adapter reads the type list from the manager on every call, so
 * notifyDataSetChange shows the manager's current list. Image loading pauses while the grid
 * scrolls and resumes when it stops.
 */
package com.galdaro.visor.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.MessageBar;
import com.galdaro.visor.xml.objects.PublicationType;

import java.util.List;

/**
 * Native mastheads mosaic: a grid with the last cover and the name of each publication type, in
 * the manager's order, so a click position is the one KioskFragment.onItemClick expects.
 */
public class GridKioskFragment extends KioskFragment {

	private GridView mGrid;
	private MastheadsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The isShowing check keeps a recreated fragment from stacking a second bar.
		if (!NetworkUtils.isConnected() && !VisorApp.getInstance().isShowingNoConnectionMessage()) {
			VisorApp.getInstance().showNoConnectionMessagePermanently(getActivity(), new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick(Parcelable token) {
					VisorApp.getInstance().resetApp(getActivity(), true);
				}
			});
		}
		float density = getResources().getDisplayMetrics().density;
		mGrid = new GridView(getActivity());
		// AUTO_FIT fits as many 150 dp columns as the width allows and STRETCH widens them to fill
		// it: a 360 dp screen leaves 344 dp inside the padding, three columns need 150*3+16 = 466
		// dp, so two columns of 168 dp each are shown.
		mGrid.setNumColumns(GridView.AUTO_FIT);
		mGrid.setColumnWidth((int) (150 * density));
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGrid.setVerticalSpacing((int) (8 * density));
		mGrid.setHorizontalSpacing((int) (8 * density));
		mGrid.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
		mAdapter = new MastheadsAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		applyPauseOnScrollListener();
		return mGrid;
	}

	@Override
	void applyPauseOnScrollListener() {
		// Image loading resumes only when scrolling stops; during touch scrolls and flings it
		// stays paused.
		mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					ImageLoaderWrapper.resume();
				} else {
					ImageLoaderWrapper.pause();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	void notifyDataSetChange() {
		// Skips the refresh when onCreateView has not yet built the adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private class MastheadsAdapter extends BaseAdapter {

		/**
		 * Fetched on every call rather than cached, so count, items and cells follow the manager's
		 * current list.
		 */
		private List<PublicationType> getTypes() {
			return VisorApp.getManager().getPublicationTypes();
		}

		@Override
		public int getCount() {
			return getTypes().size();
		}

		@Override
		public Object getItem(int position) {
			return getTypes().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as id; the adapter does not claim stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is; the getChildAt indexes below rely on the fixed
			// child order built here: cover 0, name 1, date 2.
			LinearLayout cell = (LinearLayout) convertView;
			if (cell == null) {
				float density = getResources().getDisplayMetrics().density;
				cell = new LinearLayout(parent.getContext());
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				ImageView cover = new ImageView(parent.getContext());
				cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Covers get a fixed 200 dp height so all cells in a row line up whatever the
				// image's size.
				cell.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density)));
				TextView name = new TextView(parent.getContext());
				name.setGravity(Gravity.CENTER);
				cell.addView(name);
				TextView date = new TextView(parent.getContext());
				date.setGravity(Gravity.CENTER);
				cell.addView(date);
			}
			PublicationType type = getTypes().get(position);
			ImageLoaderWrapper.displayImage(type.getLastcoverthmbURL(), (ImageView) cell.getChildAt(0));
			((TextView) cell.getChildAt(1)).setText(type.getName());
			TextView date = (TextView) cell.getChildAt(2);
			// Visibility is set on both branches because a recycled cell may still carry the
			// previous type's state.
			if (AppConfig.getInstance().showLastDateKiosk()) {
				date.setText(type.getLastPubDateFormatted());
				date.setVisibility(View.VISIBLE);
			} else {
				date.setVisibility(View.GONE);
			}
			return cell;
		}
	}
}
