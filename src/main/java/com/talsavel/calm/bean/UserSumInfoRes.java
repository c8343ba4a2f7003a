/*
 * Summary of a user's meditation stats: day and streak counts, total sessions, total time, a short
 * history of Album entries, active dates, plus State and Message.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.List;

public class UserSumInfoRes implements Serializable{


    /**
     * allDayCount : 3
     * continueLearnDays : 3
     * allLearnCount : 0
     * allLearnTime : 0
     * historyList : []
     * activeDays : ["2019-10-23","2019-10-24","2019-10-25"]
     * State : 0
     * Message : 获取成功
     */

    public int allDayCount;//冥想天数

    public int continueLearnDays;//连续打卡天数

    public int allLearnCount;//累计冥想次数

    /**
     * allLearnTime is a String while the other totals are ints, so it must be parsed before any
     * arithmetic.
     */
    public String allLearnTime;//累计冥想时长 最小分钟
    public List<Album> historyList;//冥想历史（最多五个）

    /**
     * Each entry is a date as text, and nothing here parses or sorts the entries.
     */
    public List<String> activeDays;//活跃日期
    public int State;
    public String Message;

    @Override
    public String toString() {
        return "UserSumInfoRes{" +
                "allDayCount=" + allDayCount +
                ", continueLearnDays=" + continueLearnDays +
                ", allLearnCount=" + allLearnCount +
                ", allLearnTime='" + allLearnTime + '\'' +
                ", historyList=" + historyList +
                ", activeDays=" + activeDays +
                ", State=" + State +
                ", Message='" + Message + '\'' +
                '}';
    }
}
