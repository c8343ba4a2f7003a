/*
 * Callbacks that a paging layout sends after its first layout, when a page is selected and when a
 * page is released.
 */
package com.velteno.layoutmanagergroup.viewpager;

public interface OnViewPagerListener {

    void onInitComplete();

    void onPageSelected(int position, boolean normal);

    void onPageRelease(boolean nextPage, int distanceToCenter);
}
