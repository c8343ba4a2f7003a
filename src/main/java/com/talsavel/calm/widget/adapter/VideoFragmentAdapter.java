/*
 * Cycles a fixed fragment list through a FragmentPagerAdapter with a very large page count,
 * mapping each position back to a list fragment by modulo.
 */
package com.talsavel.calm.widget.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class VideoFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> mlist;
    private FragmentManager mfragmentManager;

    public VideoFragmentAdapter(FragmentManager fm, List<Fragment> mlist) {
        super(fm);
        this.mlist = mlist;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

    }

    @Override
    public Fragment getItem(int position) {
        // Example: with 4 fragments, position 9 returns fragment 1.
        return mlist.get(position % mlist.size());
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE / mlist.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing the reduced position makes the fragment manager see only list-sized indices, so
        // an existing list fragment is found and reused rather than created again.
        return super.instantiateItem(container, position % mlist.size());
    }
}
