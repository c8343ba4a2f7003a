package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * Holds a reward's int type and pid, stored in UserModel.productReward; toString prints both.
 */
public class ProductReward implements Serializable{


    /**
     * type : 1
     * pid : 0
     */

    public int type;
    public int pid;

    @Override
    public String toString() {
        return "ProductReward{" +
                "type=" + type +
                ", pid=" + pid +
                '}';
    }
}
