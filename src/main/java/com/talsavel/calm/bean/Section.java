/*
 * Names a section and holds its albums, an icon string and a count; Forum.sections lists these, so
 * the data nests Forum, then Section, then Album, then Music.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.List;

public class Section implements Serializable {

    /**
     * name : 营销页
     * count : 1
     * moduleId : 0
     */

    public String name;
    public int count;

    public List<Album> albums;

    public String ico;

    @Override
    public String toString() {
        return "Section{" +
                "name='" + name + '\'' +
                ", count=" + count +
                ", albums=" + albums +
                ", ico='" + ico + '\'' +
                '}';
    }

}
