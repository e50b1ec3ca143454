package com.galdaro.visor.fragments;

/**
 * Implemented by a detail fragment that wants to know when the sliding menu starts closing.
 */
public interface SlideMenuFragmentListener {
	public void onSlideMenuClosing();
}
