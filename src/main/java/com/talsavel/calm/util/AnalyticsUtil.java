/*
 * Sends analytics events through MobclickAgent. Plain event names get an "EN_" prefix, and each
 * music play is reported as EN_MUSIC_NAME with the track under music_name.
 */
package com.talsavel.calm.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil {
    public static void trackEvent(Context context, String event) {
        MobclickAgent.onEvent(context, "EN_" + event);
    }

    public static void trackMusicPlay(Context context, String musicName) {
        Map<String, String> musicNameMap = new HashMap<>();
        musicNameMap.put("music_name", musicName);
        MobclickAgent.onEvent(context, "EN_MUSIC_NAME", musicNameMap);
    }

}
