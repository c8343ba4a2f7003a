/*
 * A serializable bean with getters and setters for the update check's reply. Callers branch on
 * state, and toString prints all three fields for logging.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Reply of Orders/GetMessageInfo2. state 0 = no update; 1 in-app download, 3 download through the
 * service, 4 open url in a browser, 5 forced.
 */
public class UpdateInfoStartModel implements Serializable {

    /**
     * Only the values 0, 1, 3, 4 and 5 have a meaning given in the class comment.
     */
    private int state;
    /**
     * Where the update is fetched from, or the page that is opened in a browser, depending on
     * state.
     */
    private String url;
    private String messageinfo;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessageinfo() {
        return messageinfo;
    }

    public void setMessageinfo(String messageinfo) {
        this.messageinfo = messageinfo;
    }

    @Override
    public String toString() {
        return "UpdateInfoStartModel{" +
                "state=" + state +
                ", url='" + url + '\'' +
                ", messageinfo='" + messageinfo + '\'' +
                '}';
    }
}
