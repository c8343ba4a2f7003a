/*
 * One switch, off by default, that JyPayLog checks before writing any log line.
 */
package com.talsavel.jypay.bean;

public class ConfigBean {

    public static boolean IS_DEBUG = false;
}
