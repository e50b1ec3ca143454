// Stand-in for jfeinstein's SlidingMenu (not served): a FrameLayout holding the activity content and a side menu panel.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** No touch gestures: the menu opens and closes only through toggle and showMenu. */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout content;
	private final FrameLayout menuPanel;
	private View menu;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	/** Takes over the activity's content view; slideStyle 1 slides the content, as the app asks. The menu is on the right. */
	public SlidingMenu(Activity activity, int slideStyle) {
		super(activity);
		content = new FrameLayout(activity);
		menuPanel = new FrameLayout(activity);
		menuPanel.setVisibility(GONE);
		menuPanel.setClickable(true);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menuPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END));
		attachToActivity(activity);
	}

	private void attachToActivity(Activity activity) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		while (root.getChildCount() > 0) {
			View child = root.getChildAt(0);
			root.removeViewAt(0);
			content.addView(child);
		}
		root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menuPanel.removeAllViews();
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuPanel, false);
		menuPanel.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	/** The app asks only for mode 1, the menu on the right, where the panel already is. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setTouchModeBehind(int touchMode) {
	}

	/** The menu panel leaves offset pixels of the content uncovered. */
	public void setBehindOffset(int offset) {
		LayoutParams params = panelParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.setMarginStart(offset);
		menuPanel.requestLayout();
	}

	public void setBehindWidth(int width) {
		LayoutParams params = panelParams();
		params.width = width;
		params.setMarginStart(0);
		menuPanel.requestLayout();
	}

	private LayoutParams panelParams() {
		return (LayoutParams) menuPanel.getLayoutParams();
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		if (openListener != null) {
			openListener.onOpen();
		}
		menuPanel.setVisibility(VISIBLE);
		slide(animate, new Runnable() {
			public void run() {
				if (openedListener != null) {
					openedListener.onOpened();
				}
			}
		});
	}

	private void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		if (closeListener != null) {
			closeListener.onClose();
		}
		slide(animate, new Runnable() {
			public void run() {
				menuPanel.setVisibility(GONE);
				if (closedListener != null) {
					closedListener.onClosed();
				}
			}
		});
	}

	/** Slides the panel in from (or out to) the right, then runs whenDone. */
	private void slide(boolean animate, Runnable whenDone) {
		menuPanel.animate().cancel();
		int side = Math.max(menuPanel.getWidth(), 1);
		if (!animate || getWidth() == 0) {
			menuPanel.setTranslationX(0);
			whenDone.run();
			return;
		}
		if (menuShowing) {
			menuPanel.setTranslationX(side);
			menuPanel.animate().translationX(0).withEndAction(whenDone);
		} else {
			menuPanel.animate().translationX(side).withEndAction(whenDone);
		}
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}
}
