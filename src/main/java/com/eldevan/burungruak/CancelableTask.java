/*
 * cancel may be called from a thread other than the worker's.
 */
package com.eldevan.burungruak;

/**
 * Work that another thread may ask to stop; the worker checks isCancelled as it goes.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}
