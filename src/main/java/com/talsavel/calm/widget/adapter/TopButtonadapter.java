/*
 * Backs a ViewPager with a fragment list and a parallel title list. The pager calls getCount and
 * getItem, and a tab bar calls getPageTitle or getCustomView for each position. setData swaps both
 * lists, and because getItemPosition answers POSITION_NONE, every existing page is dropped and
 * rebuilt. The two lists share indexes, so they must be the same length. getCount follows the
 * titles, so a shorter fragment list makes getItem throw.
 */
package com.talsavel.calm.widget.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talsavel.calm.R;

import java.util.List;

/**
 * Pages of a section tab bar, one fragment per title, with the custom tab views the fragments
 * attach to the TabLayout.
 */
public class TopButtonadapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;
    private Context context;

    public TopButtonadapter(FragmentManager fm, List<Fragment> fragments, List<String> titles, Context context) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
        this.context = context;
    }

    /**
     * Notifies the pager, so a TabLayout set up with it rebuilds its tabs before the caller asks
     * for them.
     */
    public void setData(List<Fragment> fragments, List<String> titles) {
        this.fragments = fragments;
        this.titles = titles;
        notifyDataSetChanged();
    }

    public View getCustomView(int position) {
        // Inflated with no parent, so the tab layout gives the view its layout params when it adds
        // it.
        View view = LayoutInflater.from(context).inflate(R.layout.top_button_tab_item, null);
        TextView textView = view.findViewById(R.id.item_tab_tv);
        textView.setText(titles.get(position));
        return view;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    // New data brings new fragment instances, so every page is rebuilt.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
