package com.galdaro.visor.views;

/**
 * Implemented by views that may want a drag for themselves. The pagers ask the views under the
 * touch (coordinates in the parent's space) before they take a horizontal or vertical drag.
 */
public interface PMTouchHandler {

    boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers);

    boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers);

    boolean canViewPagerIntercept(float x, float y);
}
