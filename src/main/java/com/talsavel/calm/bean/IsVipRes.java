package com.talsavel.calm.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Membership query response: State and Message, an isVip flag, a description text and a list of
 * PriceItem offers, each with a type, a free-day count, a price and two tip texts. Every field is
 * public and also has a getter and setter, and toString prints each PriceItem through its own
 * toString.
 */
public class IsVipRes implements Serializable{


    /**
     * State : 0
     * Message : ok
     * isVip : 1
     * priceItems : [{"PriceType":2,"FirstFreeDays":0,"Price":100,"Tip1":"月会员一个月","Tip2":""},{"PriceType":3,"FirstFreeDays":0,"Price":600,"Tip1":"季会员一年","Tip2":""},{"PriceType":2,"FirstFreeDays":0,"Price":30,"Tip1":"钻石会员一个月","Tip2":""},{"PriceType":2,"FirstFreeDays":0,"Price":180,"Tip1":"钻石会员三个月","Tip2":""}]
     * description : 测试文案
     */

    public int State;
    public String Message;
    public int isVip;
    public String description;
    /**
     * Stays null until set; toString then prints priceItems=null, and callers that iterate it must
     * check for null first.
     */
    public List<PriceItem> priceItems;

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    /**
     * isVip is an int flag, shown as 1 in the sample, and getIsVip returns it unchanged.
     */
    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public List<PriceItem> getPriceItems() {
        return priceItems;
    }

    public void setPriceItems(List<PriceItem> priceItems) {
        this.priceItems = priceItems;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * PriceItem is an inner, non-static class, so creating one with new needs an enclosing
     * instance, written as res.new PriceItem(), and each item keeps a reference to that response.
     */
    public class PriceItem {
        /**
         * PriceType : 2
         * FirstFreeDays : 0
         * Price : 100
         * Tip1 : 月会员一个月
         * Tip2 :
         */

        public int PriceType;
        public int FirstFreeDays;
        /**
         * Price is a float while the other numbers are ints, so a price of 100 prints as 100.0 in
         * toString, and a value such as 0.1 is stored only approximately.
         */
        public float Price;
        public String Tip1;
        /**
         * Tip2 is empty in every sample entry, while Tip1 carries text in each of them.
         */
        public String Tip2;

        public int getPriceType() {
            return PriceType;
        }

        public void setPriceType(int PriceType) {
            this.PriceType = PriceType;
        }

        public int getFirstFreeDays() {
            return FirstFreeDays;
        }

        public void setFirstFreeDays(int FirstFreeDays) {
            this.FirstFreeDays = FirstFreeDays;
        }

        public float getPrice() {
            return Price;
        }

        public void setPrice(float Price) {
            this.Price = Price;
        }

        public String getTip1() {
            return Tip1;
        }

        public void setTip1(String Tip1) {
            this.Tip1 = Tip1;
        }

        public String getTip2() {
            return Tip2;
        }

        public void setTip2(String Tip2) {
            this.Tip2 = Tip2;
        }

        @Override
        public String toString() {
            return "PriceItem{" +
                    "PriceType=" + PriceType +
                    ", FirstFreeDays=" + FirstFreeDays +
                    ", Price=" + Price +
                    ", Tip1='" + Tip1 + '\'' +
                    ", Tip2='" + Tip2 + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "IsVipRes{" +
                "State=" + State +
                ", Message='" + Message + '\'' +
                ", isVip=" + isVip +
                ", priceItems=" + priceItems +
                ", description='" + description + '\'' +
                '}';
    }
}
