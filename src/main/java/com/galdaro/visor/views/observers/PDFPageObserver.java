package com.galdaro.visor.views.observers;

/**
 * Callbacks of a reader page: autoplay when the page is entered, restart when it is left.
 */
public abstract class PDFPageObserver {

    public abstract void onAutoplay();

    public abstract void onRestart();
}
