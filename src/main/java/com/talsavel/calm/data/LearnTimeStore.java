/*
 * Stores one check-in record as a single serialized object under a fixed preferences file and key
 * through PrefsHelper.
 */
package com.talsavel.calm.data;

import android.content.Context;

import com.talsavel.calm.bean.LearnTimeBean;

/**
 * 打卡数据的存储类
 */
public class LearnTimeStore {

    /**
     * 保存打卡数据
     */
    public static void saveLearnTime(Context context, LearnTimeBean learnTime) {
        PrefsHelper.saveObject(context, learnTime, "learn_time_file", "learn_time_key");
    }

    /**
     * 获取打卡信息
     */
    public static LearnTimeBean getLearnTime(Context context) {
        return (LearnTimeBean) PrefsHelper.loadObject(context,
                "learn_time_file", "learn_time_key");
    }

    /**
     * Writes a serialized null rather than removing the key, so getLearnTime then returns null.
     */
    public static void clearLearnTime(Context context) {
        PrefsHelper.saveObject(context,
                null, "learn_time_file", "learn_time_key");
    }
}
