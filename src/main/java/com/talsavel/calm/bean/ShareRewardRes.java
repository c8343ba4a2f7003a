/*
 * Share reward response: State and Message, a description, the current count nowCount, an
 * isSuccess flag and a shareUrl that the sample does not show; all fields are public and have no
 * accessors.
 */
package com.talsavel.calm.bean;

public class ShareRewardRes {


    /**
     * State : 0
     * Message : ok
     * description : 分享测试
     * nowCount : 91
     * isSuccess : 0
     */

    public int State;
    public String Message;
    public String description;
    public int nowCount;
    public int isSuccess;
    public String shareUrl;

    @Override
    public String toString() {
        return "ShareRewardRes{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", description='" + description + '\'' +
                ", nowCount=" + nowCount +
                ", isSuccess=" + isSuccess +
                ", shareUrl='" + shareUrl + '\'' +
                '}';
    }
}
