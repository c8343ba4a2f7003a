/*
 * Wraps a row view for a RecyclerView and adds no fields or behavior of its own.
 */
package com.talsavel.calm.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FootViewHolder extends RecyclerView.ViewHolder {

    public FootViewHolder(View itemView) {
        super(itemView);
    }
}
