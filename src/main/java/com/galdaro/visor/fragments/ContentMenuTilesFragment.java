/*
 * Builds a menu of tiles in a ListView and reports taps on them to the host activity through
 * OnSelectedListener. onCreateView builds the tile list: configured buttons first, then default
 * tiles added around them, then hidden tiles removed. onActivityCreated attaches the adapter and
 * click handler and, on tablets, picks the first tile. The highlighted tile is tracked by
 * mLastItemSeletectIndex and the tiles' on/off state, and the index is saved across recreation.
 * loadInventory fetches billing inventory in the background, and AccessChecker uses it to decide
 * whether a tapped tile may open.
 */
package com.galdaro.visor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.billing.VisorBillingService;
import com.galdaro.visor.custombutton.AccessChecker;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.TileMenu.TileType;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourceResolver.Level;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ViewCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.Inventory;

public class ContentMenuTilesFragment extends Fragment {
	/**
	 * Renders mTilesMenu directly, so any on/off change needs notifyDataSetChanged before rows
	 * show it.
	 */
	private class TilesAdapter extends BaseAdapter {
		/**
		 * The inflater comes from getActivity() when the adapter is built, so the adapter can only
		 * be created while the fragment is attached, as onActivityCreated does.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		public TilesAdapter() {
		}

		@Override
		public int getCount() {
			return mTilesMenu.size();
		}

		@Override
		public Object getItem(int position) {
			return mTilesMenu.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler and selectItem rely only on position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row caches its child views in a ViewHolder tag. The selected-background
			// drawable is set once per inflated row because it does not depend on position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.content_menu_tiles_row, null);
				holder = new ViewHolder();
				holder.tile = (TextView) convertView.findViewById(R.id.content_menu_tiles_row_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.content_menu_tiles_row_icon);
				holder.selectedIcon = (ImageView) convertView.findViewById(R.id.content_menu_tiles_row_select_icon);
				Drawable selectedBg = ResourceResolver.getDrawableByLevel(getActivity(), "menu_tile_selected_bg.9.png",
						Level.GLOBAL_PAYLOAD);
				ViewCompat.setBackground(holder.selectedIcon, selectedBg);
				holder.divider = convertView.findViewById(R.id.content_menu_tiles_bot_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TileMenu tile = mTilesMenu.get(position);
			holder.tile.setText(tile.getDisplayText());
			if (TextUtils.isEmpty(tile.getIcon())) {
				holder.icon.setImageDrawable(null);
			} else {
				holder.icon.setImageDrawable(ResourceResolver.getDrawableByLevel(getActivity(), tile.getIcon(),
						Level.GLOBAL_PAYLOAD));
			}
			// Only an explicit false drops the shadow; an unset (null) or true option keeps it.
			Boolean titleShadow = AppConfig.getInstance().getOptionValueBoolean("settingsTitleShadow",
					Level.GLOBAL_PAYLOAD);
			// Highlighting happens only in tablet mode; on phones an "on" tile still gets the
			// unselected style.
			if (tile.isOn() && mIsForTablet) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
				holder.tile.setTextColor(Color.WHITE);
				ResourceResolver.setStyleToTextViewByLevel(holder.tile, "menu_tiles_selected_font", Level.GLOBAL_PAYLOAD,
						false);
				if (titleShadow != null && !titleShadow) {
					holder.tile.setShadowLayer(0f, 0f, 0f, Color.BLACK);
				} else {
					holder.tile.setShadowLayer(1f, -1, -1, Color.BLACK);
				}
				holder.divider.setVisibility(View.GONE);
				// The selected row hides its own divider, and the row just above it hides its
				// divider when it is bound.
			} else {
				holder.selectedIcon.setVisibility(View.INVISIBLE);
				holder.tile.setTextColor(Color.parseColor("#7d7e7c"));
				ResourceResolver.setStyleToTextViewByLevel(holder.tile, "menu_tiles_unselected_font",
						Level.GLOBAL_PAYLOAD, false);
				if (titleShadow != null && !titleShadow) {
					holder.tile.setShadowLayer(0f, 0f, 0f, Color.BLACK);
				} else {
					holder.tile.setShadowLayer(2f, +1, +1, Color.WHITE);
				}
				// Example: if the tile at position 3 is on, row 2 hides its bottom divider, so no
				// line is drawn against the highlighted row. The last row has no next tile and
				// keeps its divider.
				boolean nextSelected = mIsForTablet && position + 1 < mTilesMenu.size()
						&& mTilesMenu.get(position + 1).isOn();
				holder.divider.setVisibility(nextSelected ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}
	}

	public static String TAG = "tiles";

	private OnSelectedListener mListener;

	private ListView tilesList;

	private List<TileMenu> mTilesMenu;

	/**
	 * Position of the highlighted tile. It starts at 0 and is saved under "TilesSelected".
	 */
	private int mLastItemSeletectIndex = 0;

	private TilesAdapter mTileAdapter;

	private boolean mIsForTablet;

	private Inventory mInventory;

	/**
	 * Stops a second inventory load from starting. loadInventory sets it, and the background task
	 * clears it whether the query succeeded or threw.
	 */
	private AtomicBoolean mIsLoadingInventory = new AtomicBoolean(false);

	/**
	 * The flag passed here only lasts until the framework recreates the fragment through the
	 * public no-arg constructor, which sets tablet mode from DeviceUtils instead.
	 */
	public static ContentMenuTilesFragment newInstance(boolean isForTablet) {
		return new ContentMenuTilesFragment(isForTablet);
	}

	@SuppressLint("ValidFragment")
	private ContentMenuTilesFragment(boolean isForTablet) {
		mIsForTablet = isForTablet;
	}

	public ContentMenuTilesFragment() {
		if (DeviceUtils.isTabletHigherSevenInch()) {
			mIsForTablet = true;
		} else {
			mIsForTablet = false;
		}
	}

	private void changeBackground(View v) {
		Bitmap bg = ResourceResolver.getImageByLevel(getActivity(), "menu_content_menu_tiles_bg.png",
				Level.GLOBAL_PAYLOAD);
		Drawable bgDrawable = new BitmapDrawable(getResources(), bg);
		ViewCompat.setBackground(v, bgDrawable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters. Default tiles are checked against the configured list before hidden ones
		// are removed, so a configured but invisible BOOKSTORE suppresses the default one and
		// leaves no bookstore tile at all.
		View v = inflater.inflate(R.layout.content_menu_tiles, container, false);
		changeBackground(v);
		fillConfigurablesTiles();
		checkStaticTiles();
		removeInvisibleTiles();
		tilesList = (ListView) v.findViewById(R.id.bookstore_list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTileAdapter = new TilesAdapter();
		tilesList.setAdapter(mTileAdapter);
		tilesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TileMenu tm = mTilesMenu.get(position);
				// Access is checked against whatever inventory the last completed load stored;
				// before any load it is null.
				AccessChecker checker = new AccessChecker(mInventory);
				boolean isAccesible = checker.isAccesible(tm);
				if (isAccesible) {
					// Web-link tiles and phone mode never move the highlight, but the listener is
					// still notified. Tapping the already highlighted tile notifies again without
					// changing state.
					if (mIsForTablet && mLastItemSeletectIndex != position && tm.getType() != TileType.WEB_LINK) {
						mTilesMenu.get(mLastItemSeletectIndex).off();
						mTilesMenu.get(position).on();
						mTileAdapter.notifyDataSetChanged();
						mLastItemSeletectIndex = position;
					}
					mListener.onSelectedItem(tm);
				} else {
					// The toast appears only when the tile has a no-access message, and it shows
					// that message.
					if (!TextUtils.isEmpty(tm.getNoAccessMessage())) {
						String noAccesAlert = tm.getNoAccessMessage();
						Toast.makeText(getActivity(), noAccesAlert, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// On tablets the first tile is reported at once unless it is a web link.
		if (mIsForTablet && mTilesMenu.get(0).getType() != TileType.WEB_LINK) {
			mListener.onSelectedItem(mTilesMenu.get(0));
			mLastItemSeletectIndex = 0;
		}
	}

	/**
	 * Add the static menu items (bookstore, settings, login, refresh, about,
	 * tools) if they aren't among the configured buttons
	 */
	private void checkStaticTiles() {
		boolean containsBookstore = false;
		boolean containsSettings = false;
		boolean containsLogin = false;
		boolean containsRefresh = false;
		boolean containsAbout = false;
		boolean containsTools = false;
		for (TileMenu tileMenu : mTilesMenu) {
			switch (tileMenu.getType()) {
			case BOOKSTORE:
				containsBookstore = true;
				break;
			case SETTINGS:
				containsSettings = true;
				break;
			case LOGIN:
				containsLogin = true;
				break;
			case REFRESH:
				containsRefresh = true;
				break;
			case ABOUT:
				containsAbout = true;
				break;
			case TOOLS:
				containsTools = true;
				break;
			}
		}

		// Tools and About are appended after the configured buttons, while Refresh, Login,
		// Settings and Bookstore are each inserted at index 0, so the last insert comes first.
		// Example: with configured [A, B], nothing built in present, tools enabled and a login URL
		// set, the result is [Bookstore, Settings, Login, Refresh, A, B, Tools, About].
		if (!containsTools && VisorApp.getInstance().config.displayTools()) {
			TileMenu tools = new TileMenu(TileType.TOOLS, null, ResourceResolver.getTextByLevel("text_tools_title"),
					"tools_icon.png", "tools_icon.png");
			mTilesMenu.add(tools);
		}
		if (!containsAbout) {
			TileMenu about = new TileMenu(TileType.ABOUT, null,
					ResourceResolver.getTextByLevel("text_about_title"), "menu_acerca_icon_off.png",
					"menu_acerca_icon_on.png");
			mTilesMenu.add(about);
		}
		if (!containsRefresh) {
			TileMenu refresh = new TileMenu(TileType.REFRESH, null,
					ResourceResolver.getTextByLevel("text_refresh_title"), "menu_refresh_icon_off.png",
					"menu_refresh_icon_on.png");
			mTilesMenu.add(0, refresh);
		}
		if (!containsLogin) {
			TileMenu login = new TileMenu(TileType.LOGIN, null,
					ResourceResolver.getTextByLevel("text_login_title"), "menu_login_icon_off.png",
					"menu_login_icon_on.png");
			// The login tile is added only when the entitlementsService URL is non-blank;
			// otherwise the menu has no login tile.
			String urlLogin = AppConfig.getInstance().getURLService("entitlementsService");
			if (!(urlLogin == null || TextUtils.isEmpty(urlLogin.trim()))) {
				mTilesMenu.add(0, login);
			}
		}
		if (!containsSettings) {
			TileMenu settings = new TileMenu(TileType.SETTINGS, null,
					ResourceResolver.getTextByLevel("text_settings"), "menu_configura_icon_off.png",
					"menu_configura_icon_on.png");
			mTilesMenu.add(0, settings);
		}
		if (!containsBookstore) {
			TileMenu bookstore = new TileMenu(TileType.BOOKSTORE, null,
					ResourceResolver.getTextByLevel("text_myfolder_title"), "menu_micarpeta_icon_off.png",
					"menu_micarpeta_icon_on.png");
			mTilesMenu.add(0, bookstore);
		}
	}

	private void fillConfigurablesTiles() {
		// A fresh list on every call, so rebuilding the view does not add the default tiles twice.
		mTilesMenu = new ArrayList<TileMenu>();
		List<TileMenu> buttons = AppConfig.getInstance().getCustomButtons();
		if (buttons != null) {
			mTilesMenu.addAll(buttons);
		}
	}

	private void removeInvisibleTiles() {
		// Removal goes through the iterator so the list can shrink during the walk without a
		// ConcurrentModificationException.
		Iterator<TileMenu> iterator = mTilesMenu.iterator();
		while (iterator.hasNext()) {
			TileMenu tileMenu = iterator.next();
			if (!tileMenu.isVisible()) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the position is saved, so restoring assumes the list is rebuilt in the same order.
		outState.putInt("TilesSelected", mLastItemSeletectIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			mLastItemSeletectIndex = savedInstanceState.getInt("TilesSelected", 0);
		}
		// This runs after onActivityCreated, which has already reported tile 0 and reset the
		// index. The saved index then overrides it, and that tile is switched on so the adapter
		// draws it highlighted.
		if (mIsForTablet && mTilesMenu.get(mLastItemSeletectIndex).getType() != TileType.WEB_LINK) {
			mTilesMenu.get(mLastItemSeletectIndex).on();
		}
	}

	class ViewHolder {
		TextView tile;
		ImageView icon;
		ImageView selectedIcon;
		View divider;
	}

	/**
	 * The synchronized method and the atomic flag let one load run at a time; a call made while a
	 * load is running only logs.
	 */
	synchronized public void loadInventory() {
		if (mIsLoadingInventory.get() == false) {
			mIsLoadingInventory.set(true);
			new LoadInvetoryTask().execute();
			LogUtils.debugLog(TAG, "Se inicia carga de inventario");
		} else {
			LogUtils.debugLog(TAG, "Carga inventario en curso");
		}

	}

	private class LoadInvetoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If IabException is thrown, mInventory keeps its previous value. The flag below
				// is cleared in both cases, so a later call can retry.
				mInventory = VisorBillingService.getInstance(getActivity()).queryInventoryAsync();
			} catch (IabException e) {
				LogUtils.debugLog(TAG, e.getMessage());
			}
			mIsLoadingInventory.set(false);
			return null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnSelectedListener, or attaching fails with
			// ClassCastException.
			mListener = (OnSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnURLSelectedListener");
		}
	}

	/**
	 * 
	 * Interface to notify the click on a tile
	 * 
	 */
	public interface OnSelectedListener {
		/**
		 * Callback called when a tile is selected
		 * 
		 * @param tileMenu
		 *            The selected tile
		 */
		public void onSelectedItem(TileMenu tileMenu);
	}

	/**
	 * Select a tile on menu, the listener will be notificated
	 * 
	 * @param tileType
	 *            Tile to select
	 */
	public void selectItem(TileType tileType) {
		// Selection is done by simulating a click, so the access check, highlight change and
		// listener call all apply as for a real tap. Every tile of the matching type is clicked.
		// The position comes from indexOf, which returns the first equal element in the list.
		for (TileMenu tileMenu : mTilesMenu) {
			if (tileMenu.getType().equals(tileType)) {
				int position = mTilesMenu.indexOf(tileMenu);
				tilesList.performItemClick(tilesList, position, tilesList.getItemIdAtPosition(position));
			}
		}
	}
}
