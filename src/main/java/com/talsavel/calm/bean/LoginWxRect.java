/*
 * A serializable holder whose public fields are named like the reply's keys, capitals included.
 * nickname must be URL-decoded before it is shown, and toString prints every field.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Reply of CommonAccount/CommonWxLogin: State 1 on success. nickname arrives URL-encoded.
 */
public class LoginWxRect implements Serializable {

    public int State;
    public String Message;
    public String uid;
    public String Token;
    public String nickname;

    @Override
    public String toString() {
        return "LoginWxRect{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", uid='" + uid + '\'' +
                ", Token='" + Token + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
