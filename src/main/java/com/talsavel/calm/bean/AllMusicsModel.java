/*
 * Response holding a State code, a Message, a list of Forum groups and a list of RecommendMusic
 * tracks; only State has a getter and setter, while the other fields are read directly.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.List;

public class AllMusicsModel implements Serializable {


    @Override
    public String toString() {
        return "AllMusicsModel{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", forums=" + forums +
                ", recommendMusics=" + recommendMusics +
                '}';
    }

    /**
     * State : 0
     * Message : 提交成功
     * recommendMusics : null
     */

    public int State;
    public String Message;
    public List<Forum> forums;
    public List<RecommendMusic> recommendMusics;


    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

}
