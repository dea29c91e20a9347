// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.interfaces.SwipeAdapterInterface): the
// adapter tells the item manager which view of a row is its SwipeLayout.
package com.daimajia.swipe.interfaces;

/**
 * The library's interface also requires notifyDatasetChanged; this stub does not.
 */
public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
