package com.talsavel.calm.bean;

/**
 * Describe:设置闹钟时，用该类对对话框保持唯一性
 * <p>
 */
public class AlarmClockStatus {

    //创建对话框个数
    public static int sDialogNumber;
}
