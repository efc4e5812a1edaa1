/*
 * Once cancelled it stays cancelled, because nothing resets the flag.
 */
package com.eldevan.burungruak;

/**
 * A CancelableTask that is only a flag, set from one thread and read from another.
 */
public class CancelFlag implements CancelableTask {

    /**
     * volatile so that a cancel written by one thread is seen at the worker's next check.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
