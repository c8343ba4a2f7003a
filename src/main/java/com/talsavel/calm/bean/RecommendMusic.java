/*
 * Describes one track in the daily recommendations. It has the same text, duration, collect and
 * URL fields as Music, plus albumName and isFree, but no moduleId. The type labels listed here
 * differ from those in Music and Album for the same numbers, so a type value must be read against
 * the class it came from.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Describe:每日推荐中的音乐
 * <p>
 */
public class RecommendMusic implements Serializable {

    public int id;

    public String name, author, desctription, reader, composer, coverImg, loadingColor, createTime;

    public int duration,isCollect;

    public String musicUrl,backgroundImg,offlineUrl;

    //0:每日推荐, 1:睡眠冥想,2: 睡前故事, 3:视频冥想
    public int type;

    /**
     * The album is named as plain text, because this class holds no Album object.
     */
    public String albumName;

    public int isFree;

    @Override
    public String toString() {
        return "RecommendMusic{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", desctription='" + desctription + '\'' +
                ", reader='" + reader + '\'' +
                ", composer='" + composer + '\'' +
                ", coverImg='" + coverImg + '\'' +
                ", loadingColor='" + loadingColor + '\'' +
                ", createTime='" + createTime + '\'' +
                ", duration=" + duration +
                ", isCollect=" + isCollect +
                ", musicUrl='" + musicUrl + '\'' +
                ", backgroundImg='" + backgroundImg + '\'' +
                ", offlineUrl='" + offlineUrl + '\'' +
                ", type=" + type +
                ", albumName='" + albumName + '\'' +
                ", isFree=" + isFree +
                '}';
    }

}
