/*
 * Single-method callback; implementers put the work to run in doIt.
 */
package com.talsavel.calm.callback;

public interface Action {
    void doIt();
}
