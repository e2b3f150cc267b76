/*
 * Wraps an ApiTask in a FutureTask that a TaskRunner executes and exposes it as an
 * AccountManagerFuture. The callable runs prepare then execute; an exception from either goes to
 * onError and a value to onResult, and whatever those return or throw becomes the future's
 * outcome. The task is given this future as its sink, and finish takes it off the runner's pending
 * list. getResult maps waiting failures onto the AccountManager exception types.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The future of one task: it prepares and executes the task on the runner's thread, then hands the
 * value or error to the task's result or error handler, whose outcome is the future's result.
 */
public class TaskFuture<V> extends FutureTask<V> implements AccountManagerFuture<V> {
    private final TaskRunner runner;

    TaskFuture(TaskRunner runner, final ApiTask<V> task, final DelegateStateMachine state) {
        super(new Callable<V>() {
            @Override
            public V call() throws Exception {
                V result;
                try {
                    // prepare and execute share one try, so a failure in prepare skips execute and
                    // is handed to onError as well.
                    task.prepare(state);
                    result = task.execute(state);
                } catch (Exception e) {
                    return task.onError(state, e);
                }
                // onResult sits outside the try, so an exception it throws is not passed to
                // onError; it fails the future directly.
                return task.onResult(state, result);
            }
        });
        this.runner = runner;
        // The sink is set before the runner executes the future, so the task can reach it from the
        // moment it runs.
        task.setSink(this);
    }

    /**
     * The task has run; it can no longer be cancelled by the runner.
     */
    public void finish() {
        // Without this the runner keeps the future listed and cancelAll would still take it.
        runner.remove(this);
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(null, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(timeout, unit);
    }

    private V internalGetResult(Long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            // A null timeout means waiting without limit.
            return timeout == null ? get() : get(timeout, unit);
        } catch (CancellationException | TimeoutException | InterruptedException e) {
            // Cancellation, timeout and interruption all become OperationCanceledException, with
            // the original as cause.
            throw new OperationCanceledException(e);
        } catch (ExecutionException e) {
            // The known cause types are rethrown as they are; any other checked cause is wrapped
            // in AuthenticatorException.
            Throwable cause = e.getCause();
            if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new AuthenticatorException(cause);
        }
    }
}
