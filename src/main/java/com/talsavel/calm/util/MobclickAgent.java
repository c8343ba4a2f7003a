/*
 * Offers page, event, pause and resume calls that all return without doing anything. Even the
 * empty-name checks in onPageStart and onPageEnd have empty bodies.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

/**
 * 统计调用的空实现，所有方法都不做任何事。
 */

public class MobclickAgent {

    public enum EScenarioType {
        /**
         * Each constant carries a fixed int returned by toValue: E_UM_NORMAL gives 0 and E_UM_GAME
         * gives 1.
         */
        E_UM_NORMAL(0),
        E_UM_GAME(1);

        private int value;
        EScenarioType(int value) {
            this.value = value;
        }
        public int toValue() {
            return value;
        }
    }

    /**
     * Four modes with no values or behaviour attached in this class.
     */
    public enum PageMode {
        AUTO,
        MANUAL,
        LEGACY_AUTO,
        LEGACY_MANUAL
    }

    public static void onPageStart(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
        }
    }

    public static void onPageEnd(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
        }
    }

    public static void onEvent(Context context, String eventId){

    }

    public static void onEvent(Context context, String eventId, Map<String,String> data){

    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

}
