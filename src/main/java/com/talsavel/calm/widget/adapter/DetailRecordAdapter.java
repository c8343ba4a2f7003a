/*
 * Gives the record-detail pager the same fragment-per-title pages and inflated tab views as the
 * section pager, passing every argument straight to TopButtonadapter.
 */
package com.talsavel.calm.widget.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * The record details / mindful streaks pages; the same tabs as the section pages.
 */
public class DetailRecordAdapter extends TopButtonadapter {

    public DetailRecordAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles, Context context) {
        super(fm, fragments, titles, context);
    }
}
