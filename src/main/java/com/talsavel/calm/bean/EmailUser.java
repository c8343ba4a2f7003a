/*
 * A serializable holder of the account's username, uid and isVip flag as public fields; toString
 * lists all three.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * The account inside LoginSignRes (userInfo) after an e-mail login or sign-up.
 */
public class EmailUser implements Serializable {

    public String username;
    public String uid;
    public int isVip;

    @Override
    public String toString() {
        return "EmailUser{" +
                "username='" + username + '\'' +
                ", uid='" + uid + '\'' +
                ", isVip=" + isVip +
                '}';
    }
}
