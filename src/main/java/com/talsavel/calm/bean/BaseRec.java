/*
 * Smallest response shape: a State code and Message text, both public; only State has a getter and
 * setter, and toString prints both.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

public class BaseRec implements Serializable{


    /**
     * State : 0
     * Message : 设置成功
     */

    public int State;
    public String Message;

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    @Override
    public String toString() {
        return "BaseRec{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                '}';
    }

}
