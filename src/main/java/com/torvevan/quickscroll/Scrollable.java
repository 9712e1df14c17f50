// What QuickScroll needs from a list's adapter: the letter to show for a row and where to scroll.
package com.torvevan.quickscroll;

public interface Scrollable {

    /** The short text (e.g. the first letter) shown in the popup for this row. */
    String getIndicatorForPosition(int childposition, int groupposition);

    /** The list position to scroll to for this row. */
    int getScrollPosition(int childposition, int groupposition);
}
