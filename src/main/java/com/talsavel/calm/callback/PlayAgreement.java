/*
 * Single-method callback interface whose implementers supply the body of agreeToPlay.
 */
package com.talsavel.calm.callback;

public interface PlayAgreement {
    void agreeToPlay();
}
