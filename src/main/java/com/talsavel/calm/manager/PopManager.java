/*
 * Shares one dismiss callback: a component stores a DismissListener in a static field and another
 * fetches it to call dismissPop.
 */
package com.talsavel.calm.manager;

public class PopManager {

    private static PopManager instance;

    public interface DismissListener {
        void dismissPop();
    }

    private static DismissListener dismissListener;

    //单例模式，方便调用
    public static PopManager getInstance(){
        if (instance == null) {
            synchronized (PopManager.class) {
                if (instance == null) {
                    instance = new PopManager();
                }
            }
        }

        return instance;
    }

    public static void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Returns null until a listener is set; each set replaces the previous one.
     */
    public static DismissListener getDismissListener() {
        return dismissListener;
    }
}
