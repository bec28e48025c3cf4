package com.valtarex.lib.util;

/**
 * A thread that calls performTask() every interval milliseconds until it is
 * stopped, then calls cleanup() once. An interval of 0 runs the task again at once.
 */
public abstract class ThreadContinuous extends Thread {

    /** Shared control flag that loops of the library read; 0 in normal operation. */
    public static int stopFlag;

    private final long interval;
    private volatile boolean stopRequested;

    protected ThreadContinuous(long interval) {
        this.interval = interval;
    }

    protected abstract void performTask();

    protected void cleanup() {
    }

    public void run() {
        try {
            while (!stopRequested) {
                performTask();
                if (interval > 0 && !stopRequested) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // woken up by stopThread
                    }
                }
            }
        } finally {
            cleanup();
        }
    }

    /** Asks the thread to stop after the task in progress. */
    public void stopThread() {
        stopRequested = true;
        if (Thread.currentThread() != this) {
            interrupt();
        }
    }

    /** Stops the thread and waits up to millis milliseconds for it to end. */
    public void stopThreadAndWait(long millis) {
        stopThread();
        if (Thread.currentThread() != this) {
            try {
                join(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
