/*
 * Result of an email or Google sign-in: a State code, a Message and the EmailUser in userInfo,
 * each with a getter and setter. toString embeds userInfo through its own toString and prints
 * userInfo=null when no user came back.
 */
package com.talsavel.calm.bean;

/**
 * Describe:邮箱或google注册登录的结果
 * <p>
 */
public class LoginSignRes {

    /**
     * Message : OK
     * State : 1
     */

    public EmailUser userInfo;
    public String Message;
    public int State;

    public EmailUser getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(EmailUser userInfo) {
        this.userInfo = userInfo;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    @Override
    public String toString() {
        return "LoginSignRes{" +
                "userInfo=" + userInfo +
                ", Message='" + Message + '\'' +
                ", State=" + State +
                '}';
    }


}
