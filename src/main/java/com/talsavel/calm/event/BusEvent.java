/*
 * Event posted through RxBus: an int code tags it, and data carries an optional payload.
 */
package com.talsavel.calm.event;

public class BusEvent {
    public int code;
    public Object data;

    public BusEvent(){}

    public BusEvent(int code){
        this.code = code;
    }

    public BusEvent(int code, Object data){
        this.code = code;
        this.data = data;
    }
}
