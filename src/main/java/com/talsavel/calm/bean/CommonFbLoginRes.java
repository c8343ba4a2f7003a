/*
 * A serializable holder with public fields, so it can travel whole in an Intent or Bundle. The
 * capitalised State and Message match the reply's keys, and toString prints all five fields.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Reply of CommonAccount/CommonFbLogin: State 1 on success, with the account it found or made.
 */
public class CommonFbLoginRes implements Serializable {

    public int State;
    public String Message;
    public String nickName;
    public String uid;
    public int isVip;

    @Override
    public String toString() {
        return "CommonFbLoginRes{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", nickName='" + nickName + '\'' +
                ", uid='" + uid + '\'' +
                ", isVip=" + isVip +
                '}';
    }
}
