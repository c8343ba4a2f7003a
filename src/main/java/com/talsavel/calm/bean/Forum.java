/*
 * Groups Section entries under an int type with a count; the sample shows count 1 with one
 * section, but nothing here keeps count equal to the list size.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Describe:论坛
 * <p>
 */
public class Forum implements Serializable {

    /**
     * type : 0
     * count : 1
     * sections : [{"name":"营销页","count":1,"moduleId":0}]
     */

    public int type;
    public int count;

    public List<Section> sections;

    @Override
    public String toString() {
        return "Forum{" +
                "type=" + type +
                ", count=" + count +
                ", sections=" + sections +
                '}';
    }
}
