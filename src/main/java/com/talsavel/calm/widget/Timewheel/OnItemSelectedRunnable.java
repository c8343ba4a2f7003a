/*
 * Runnable that, when run, reports the loop view's current selected item to its item-selected
 * listener.
 */
package com.talsavel.calm.widget.Timewheel;

/**
 * 滚轮选中项目Runnable
 */
final class OnItemSelectedRunnable implements Runnable {
    final LoopView loopView;

    OnItemSelectedRunnable(LoopView loopview) {
        loopView = loopview;
    }

    public final void run() {
        loopView.onItemSelectedListener.onItemSelected(loopView.getSelectedItem());
    }
}
