/*
 * Holds one album with its track list and display fields. The no-argument constructor leaves every
 * field at its Java default (null strings, null musics, zeros), while the int constructor builds
 * an empty album with isEmpty set to 1.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describe:音乐专辑实体类，包含音乐的基本信息和专辑信息
 * <p>
 */

public class Album implements Serializable{

    public int isList;//album中，此字段默认0，不为0时，则表示好友坚持的排行榜

    public String name;//专辑名,当为好友坚持的排行榜时，name：nickname
    public String author;
    public String desctription;
    public String coverImg;

    public String loadingColor;
    public String createTime;

    public int style; //0:专辑、专题 1:音乐 2:视频 3:好友坚持的排行榜

    public List<Music> musics;

    public int moduleId;//所属模块ID

    //专辑,0:每日推荐, 1:随堂练习, 2:睡前故事, 3:视频习冥想,5:营销页
    public int type;

    public int isNew; //0:老 1:新数据

    public int isEmpty;//0:不空 1：空

    public Album() {
    }

    /**
     * 创建一个空专辑，参数未使用
     */
    public Album(int empty) {
        // Every string gets an empty value and musics gets a new ArrayList, so code reading this
        // album can call methods on them without null checks; the int argument is ignored.
        isList = 0;
        name = "";
        author = "";
        desctription = "";
        coverImg = "";
        loadingColor = "";
        createTime = "";
        style = 0;
        musics = new ArrayList<>();
        moduleId = 0;
        type = 0;
        isNew = 0;
        // isEmpty = 1 is what tells this album apart, since an album from the no-argument
        // constructor has isEmpty 0 by default.
        isEmpty = 1;
    }

    @Override
    public String toString() {
        return "Album{" +
                "isList=" + isList +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", desctription='" + desctription + '\'' +
                ", coverImg='" + coverImg + '\'' +
                ", loadingColor='" + loadingColor + '\'' +
                ", createTime='" + createTime + '\'' +
                ", style=" + style +
                ", musics=" + musics +
                ", moduleId=" + moduleId +
                ", type=" + type +
                ", isNew=" + isNew +
                ", isEmpty=" + isEmpty +
                '}';
    }
}
