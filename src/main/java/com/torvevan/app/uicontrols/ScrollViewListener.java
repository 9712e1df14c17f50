/*
 * Callback receiving a scroll view with its new and previous x and y offsets.
 */
package com.torvevan.app.uicontrols;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
