/*
 * Runs a delegate's tasks on one daemon thread named SsoTask, so they run one at a time in submit
 * order. Each future is built with the shared state machine. Futures not yet finished are kept so
 * cancelAll can reach them; one leaves the list when it calls finish or when cancelAll takes it.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a delegate's tasks one after another on a background thread.
 */
public class TaskRunner {
    private final DelegateStateMachine state;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SsoTask");
            // As a daemon, the worker does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<TaskFuture<?>> pending = new ArrayList<TaskFuture<?>>();

    public TaskRunner(DelegateStateMachine state) {
        this.state = state;
    }

    public <V> TaskFuture<V> submit(ApiTask<V> task) {
        TaskFuture<V> future = new TaskFuture<V>(this, task, state);
        synchronized (pending) {
            // The future is listed before it is executed, so a cancelAll right after submit still
            // reaches it.
            pending.add(future);
        }
        executor.execute(future);
        return future;
    }

    void remove(TaskFuture<?> future) {
        synchronized (pending) {
            pending.remove(future);
        }
    }

    /**
     * Cancels the tasks that have not finished.
     */
    public void cancelAll(boolean mayInterruptIfRunning) {
        List<TaskFuture<?>> futures;
        synchronized (pending) {
            // The list is copied and cleared under the lock, and cancel runs outside it, so the
            // lock is not held while futures are cancelled.
            futures = new ArrayList<TaskFuture<?>>(pending);
            pending.clear();
        }
        for (TaskFuture<?> future : futures) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}
