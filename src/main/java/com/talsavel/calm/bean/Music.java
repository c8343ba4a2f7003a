/*
 * Describes one track: text metadata, an int duration, a collect flag, streaming and offline URLs,
 * the isFree flag, and the module and type it belongs to. Album holds a list of these, and
 * Album.toString prints each one through this toString.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

public class Music implements Serializable {

    /**
     * id is an int, unlike the string ids used by Program and Guide.
     */
    public int id;

    public String name, author, desctription, reader, composer, coverImg, loadingColor, createTime;

    /**
     * isCollect is an int flag rather than a boolean, matching CollectRec.isCollect.
     */
    public int duration,isCollect;

    public String musicUrl,backgroundImg,offlineUrl;

    public int isFree;//0免费 1vip

    public int moduleId;//所属模块ID

    //专辑,0:每日推荐, 1:随堂练习, 2:睡前故事, 3:视频习冥想,5:营销页
    public int type;

    @Override
    public String toString() {
        return "Music{" +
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
                ", isFree=" + isFree +
                ", moduleId=" + moduleId +
                ", type=" + type +
                '}';
    }
}
