package net.dorrilin.common.util;

import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Listener that lets a background thread wait for a request's result, e.g.
 * {@code Api.UserGet(new VolleyFuture<JSONObject>()).get()}.
 *
 * Volley delivers results on the main thread, so the waiting thread must not be the main thread:
 * it waits on this object's monitor, which the delivery then takes to hand over the result. A
 * request that was answered before get() is called (a short-circuited request) returns at once.
 */
public class VolleyFuture<T> extends VolleyListener<T> implements Future<T> {
    /**
     * These four fields are read and written only under this object's monitor.
     */
    private T result;
    private VolleyError error;
    private boolean resultReceived;
    private boolean cancelled;

    public VolleyFuture() {
        super();
    }

    @Override
    public void onResponse(T response) {
        // The result is published and waiters are woken before the listener's own handling runs,
        // so get() may return before super.onResponse ends.
        synchronized (this) {
            result = response;
            resultReceived = true;
            notifyAll();
        }
        super.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // If a response arrives after an error, it is still stored, but get() reports the error
        // because the error is checked first.
        synchronized (this) {
            error = volleyError;
            notifyAll();
        }
        super.onErrorResponse(volleyError);
    }

    /**
     * Cancels the request, if it is still waiting, and wakes every waiting thread, which then gets
     * a CancellationException.
     */
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // A future that already has a response, an error or a cancel cannot be cancelled again.
        if (isDone()) {
            return false;
        }
        cancelled = true;
        // Only a request attached to this listener is cancelled.
        if (request != null) {
            request.cancel();
        }
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return resultReceived || error != null || cancelled;
    }

    /**
     * Waits until the response or the error arrives. The error is thrown as the cause of an
     * ExecutionException (e.g. an AuthFailureError for a 401).
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            // Cannot happen without a timeout
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The wait is counted in whole milliseconds. Two seconds waits up to 2000 ms, and under 1
        // ms rounds to 0, which throws TimeoutException at once unless the future is already done.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    /**
     * Like get(), but gives null when the request failed, was cancelled or the wait was
     * interrupted (the thread's interrupt flag is then set again).
     */
    public T getOrNull() {
        try {
            return get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | CancellationException e) {
            return null;
        }
    }

    private synchronized T doGet(Long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        if (timeoutMs == null) {
            // The wait runs in a loop because wait can return without a notify.
            while (!isDone()) {
                wait(0);
            }
        } else {
            // remaining is recomputed after each wake, so an early wake does not restart the full
            // timeout. The remaining > 0 check keeps wait(0) from waiting forever.
            long end = System.currentTimeMillis() + timeoutMs;
            long remaining = timeoutMs;
            while (!isDone() && remaining > 0) {
                wait(remaining);
                remaining = end - System.currentTimeMillis();
            }
        }

        // The checks run in a fixed order: error, then result, then cancel, then timeout.
        if (error != null) {
            throw new ExecutionException(error);
        }
        if (resultReceived) {
            return result;
        }
        if (cancelled) {
            throw new CancellationException();
        }
        throw new TimeoutException();
    }
}
