package com.jalnevik.coincola.view.toast;

/**
 * Shows toasts one at a time; a Mixture instance identifies its own entry for cancel.
 */
public interface ToastQueue {

    /**
     * Cancel the given {@link Mixture} if it is showing and remove it from the queue.
     *
     * @return true if the given {@link Mixture} exists in the queue
     */
    boolean cancel(Mixture mixture);

    /**
     * Add the given {@link Mixture} to the queue and schedule it to get shown,
     * unless its text equals that of the last queued one.
     */
    void enqueue(Mixture mixture, long durationMs);

    /**
     * Clear the queue
     */
    void clear();
}
