/*
 * Records one study session as three ints (the music id, the module id and the duration) and
 * prints all three in toString.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Describe:单次学习时长的实体类
 * <p>
 */
public class LearnTimeBean implements Serializable{

    public int musicId,moduleId,duration;

    @Override
    public String toString() {
        return "LearnTimeBean{" +
                "musicId=" + musicId +
                ", moduleId=" + moduleId +
                ", duration=" + duration +
                '}';
    }
}
