/*
 * Holds a list row's unlock button, looked up once when the holder is created so binding code can
 * reach it directly.
 */
package com.talsavel.calm.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.talsavel.calm.R;

public class UnlockViewHolder extends RecyclerView.ViewHolder {

    public Button bt_unlock;

    public UnlockViewHolder(View itemView) {
        super(itemView);
        bt_unlock = itemView.findViewById(R.id.bt_unlock);
    }
}
