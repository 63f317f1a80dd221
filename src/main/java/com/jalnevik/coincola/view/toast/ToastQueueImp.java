/*
 * Shows queued messages one at a time on the main thread. enqueue appends and, if the queue was
 * empty, shows the head at once. showFirst shows the head and posts dismissTask after its
 * duration; that task removes and dismisses the head, then shows the next, so the head of the
 * deque is always the current entry. cancel and clear dismiss the head and remove the pending task
 * before changing the deque, so a stale timer cannot pop the wrong entry. A message whose text
 * equals the last queued one is dropped.
 */
package com.jalnevik.coincola.view.toast;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import java.util.ArrayDeque;
import java.util.Deque;

public class ToastQueueImp implements ToastQueue {

    /**
     * One Runnable instance per queue, so removeCallbacks(dismissTask) cancels exactly the pending
     * timer.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Deque<EnqueuedToast> queue = new ArrayDeque<>();
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismissCurrent();
        }
    };

    /**
     * Dismiss the current {@link Mixture} and show the next one.
     */
    private void dismissCurrent() {
        // removeFirst throws on an empty deque. It only runs from the posted task, which clear and
        // cancel remove before emptying.
        queue.removeFirst().mixture.dismissDialog();
        showFirst();
    }

    /**
     * Show the first {@link Mixture} in the queue and schedule to cancel it.
     */
    private void showFirst() {
        if (queue.isEmpty()) return;

        EnqueuedToast enqueued = queue.getFirst();
        enqueued.mixture.showDialog();
        mainHandler.postDelayed(dismissTask, enqueued.durationMs);
    }

    @Override
    public boolean cancel(Mixture mixture) {
        if (queue.isEmpty()) {
            return false;
        }

        boolean current = false;
        if (queue.getFirst().mixture == mixture) {
            current = true;
            mixture.dismissDialog();
            mainHandler.removeCallbacks(dismissTask);
        }

        // Probe entry for remove. Equality uses Mixture identity only, so the duration of 0 is
        // ignored and a matching entry is found anywhere in the deque. Removing a non-head entry
        // leaves the timer alone.
        EnqueuedToast opposite = new EnqueuedToast(mixture, 0);
        boolean result = queue.remove(opposite);
        if (current) {
            showFirst();
        }

        return result;
    }

    @Override
    @MainThread
    public void enqueue(Mixture mixture, long durationMs) {
        if (!queue.isEmpty()) {
            EnqueuedToast current = queue.getLast();
            //similar Mixture
            if (mixture.getText().equals(current.mixture.getText())) {
                return;
            }
            queue.add(new EnqueuedToast(mixture, durationMs));
        } else {
            queue.add(new EnqueuedToast(mixture, durationMs));
            showFirst();
        }
    }

    @Override
    public void clear() {
        if (queue.isEmpty()) {
            return;
        }
        queue.getFirst().mixture.dismissDialog();
        mainHandler.removeCallbacks(dismissTask);
        // After this the deque is empty, so the next enqueue shows its message immediately.
        queue.clear();
    }

    static final class EnqueuedToast {

        final Mixture mixture;

        final long durationMs;

        EnqueuedToast(Mixture mixture, long durationMs) {
            this.mixture = mixture;
            this.durationMs = durationMs;
        }

        @Override
        public boolean equals(Object o) {
            // Identity comparison, matching identityHashCode below, so two Mixtures with equal
            // text stay distinct entries.
            return o instanceof EnqueuedToast && mixture == ((EnqueuedToast) o).mixture;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(mixture);
        }
    }
}
