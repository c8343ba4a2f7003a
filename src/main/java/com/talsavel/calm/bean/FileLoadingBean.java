/*
 * An immutable pair of longs read through getters. A percentage is progress * 100 / total when
 * total is positive; for example, 512 of 2048 is 25.
 */
package com.talsavel.calm.bean;

/**
 * Download progress posted on the bus: bytes read so far and the body's length (-1 when unknown).
 */
public class FileLoadingBean {

    private long total;
    private long progress;

    public FileLoadingBean(long total, long progress) {
        this.total = total;
        this.progress = progress;
    }

    public long getTotal() {
        return total;
    }

    public long getProgress() {
        return progress;
    }
}
