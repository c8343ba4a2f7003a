/*
 * Response to a collect query: State and Message plus isCollect, an int flag shown as 1 in the
 * sample; only State has accessors, and toString prints all three fields.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

public class CollectRec implements Serializable{


    /**
     * State : 0
     * Message : ok
     * isCollect : 1
     */

    public int State;
    public String Message;
    public int isCollect;

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    @Override
    public String toString() {
        return "CollectRec{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", isCollect=" + isCollect +
                '}';
    }

}
