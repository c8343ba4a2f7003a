/*
 * Process-wide event bus: every post method pushes into one serialized PublishSubject, and
 * observeOfType gives subscribers that stream filtered by class. Subscribers receive only items
 * posted after they subscribe.
 */
package com.talsavel.calm.event;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {

    /**
     * SerializedSubject lets post be called from several threads at once without breaking the
     * Observable contract.
     */
    private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

    private RxBus(){}

    /**
     * volatile plus the second null check inside the lock keeps two racing threads from building
     * two buses.
     */
    private static volatile RxBus instance;

    public static RxBus getInstance(){

        if(instance == null){

            synchronized (RxBus.class){

                if(instance == null){
                    instance = new RxBus();
                }
            }

        }

        return instance;
    }

    public void post(Object object){
        subject.onNext(object);
    }

    /**
     * Chosen only when the argument's static type is BusEvent; a BusEvent held as Object goes to
     * post(Object) and is not logged.
     */
    public void post(BusEvent event){
        com.jayfeng.lesscode.core.LogLess.$d("RxBus-post->" + event.code);
        subject.onNext(event);
    }

    /**
     * Wraps the code in a BusEvent with null data and, unlike post(BusEvent), logs nothing.
     */
    public void post(int code){
        BusEvent event = new BusEvent(code);
        subject.onNext(event);
    }

    /**
     * ofType matches subclasses too, so observeOfType(Object.class) sees every post.
     */
    public <T> Observable<T> observeOfType(Class<T> clazz){
        return subject.ofType(clazz);
    }

}
