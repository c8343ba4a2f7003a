/*
 * Callback that receives the index of the wheel's selected item.
 */
package com.talsavel.calm.widget.Timewheel;

/**
 * 滚轮选中项目监听
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
