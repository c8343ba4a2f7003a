/*
 * Update-check result with a state code, the version name ver, a numeric vercode, the update time
 * and notes as text, and a url. Fields are private, so callers go through the getters and setters,
 * and toString prints all six.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

public class UpdateInfoSetModel implements Serializable {

    /**
     * ver : v1.2
     * vercode : 2
     * updatetime : 2017-03-29
     * updatecontent : 更新了1项功能，修复了4项bugger
     */

    private int state;
    private String ver;
    /**
     * vercode is an int kept beside the text ver, so versions can be compared as numbers; the
     * sample pairs ver v1.2 with vercode 2.
     */
    private int vercode;
    /**
     * updatetime stays plain text, and nothing here parses it.
     */
    private String updatetime;
    private String updatecontent;
    private String url;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getVercode() {
        return vercode;
    }

    public void setVercode(int vercode) {
        this.vercode = vercode;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getUpdatecontent() {
        return updatecontent;
    }

    public void setUpdatecontent(String updatecontent) {
        this.updatecontent = updatecontent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "UpdateInfoSetModel{" +
                "state=" + state +
                ", ver='" + ver + '\'' +
                ", vercode=" + vercode +
                ", updatetime='" + updatetime + '\'' +
                ", updatecontent='" + updatecontent + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
