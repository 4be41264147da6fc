package io.repro.android.message.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Runs tasks one at a time on a worker thread: higher priority first, then in the order they came.
 * The thread ends when idle and a new one starts with the next task.
 */
public class TaskExecutor<T> {

    public interface Task<T> {
        T execute();

        /** Stops the task; called on a task that is running or removed. */
        void cancel();

        boolean equals(Task task);
    }

    /** Declared from the highest priority down. */
    public enum Priority {
        HIGHEST, LOWEST
    }

    private final AtomicLong mSequence = new AtomicLong();
    private final List<Entry> mEntries = new ArrayList<>();
    private final PriorityBlockingQueue<Runnable> mQueue = new PriorityBlockingQueue<>();
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, mQueue);

    public TaskExecutor() {
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /** A queued or running task; it leaves mEntries when done or cancelled. */
    protected class Entry extends FutureTask<T> implements Comparable<Entry> {
        final Task<T> mTask;
        final Priority mPriority;
        private final long mOrder = mSequence.getAndIncrement();

        Entry(Task<T> task, Priority priority) {
            super(task::execute);
            mTask = task;
            mPriority = priority;
        }

        @Override
        public int compareTo(Entry another) {
            int byPriority = mPriority.compareTo(another.mPriority);
            return byPriority != 0 ? byPriority : Long.compare(mOrder, another.mOrder);
        }

        @Override
        protected void done() {
            synchronized (mEntries) {
                mEntries.remove(this);
            }
        }
    }

    public Future<T> enqueueTask(Task<T> task, Priority priority) {
        Entry entry = new Entry(task, priority);
        synchronized (mEntries) {
            mEntries.add(entry);
        }
        mExecutor.execute(entry);
        return entry;
    }

    public void removeAllTasks() {
        removeTasks(entry -> true);
    }

    /** Takes the matching tasks off the queue and stops those already running; their futures are cancelled. */
    protected void removeTasks(Predicate<Entry> filter) {
        List<Entry> removed = new ArrayList<>();
        synchronized (mEntries) {
            for (Entry entry : mEntries) {
                if (filter.test(entry)) removed.add(entry);
            }
        }
        for (Entry entry : removed) {
            mQueue.remove(entry);
            entry.cancel(false);
            entry.mTask.cancel();
        }
    }
}
