package unnamed;

import java.util.TimerTask;

/**
 * A countdown of duration milliseconds. done is true whenever the countdown is not running: before
 * the first start, after reset, stop or cancel, and, by itself, once the duration has run out.
 * remaining() is 0 unless the countdown runs.
 */
public final class Timer {

    /** One shared thread ends every running countdown on time. */
    private static java.util.Timer clock;

    public long duration;
    public volatile boolean done = true;
    private long startTime;
    private TimerTask task;

    public Timer(long duration) {
        this.duration = duration;
    }

    public final synchronized void start() {
        dropTask();
        startTime = System.currentTimeMillis();
        done = false;
        task = new TimerTask() {
            public void run() {
                expire(this);
            }
        };
        if (clock == null) {
            clock = new java.util.Timer();
        }
        clock.schedule(task, Math.max(0L, duration));
    }

    /** Back to the state before the first start: getStartTime() answers 0. */
    public final synchronized void reset() {
        dropTask();
        startTime = 0L;
        done = true;
    }

    /** Ends the countdown at once. */
    public final synchronized void stop() {
        dropTask();
        done = true;
    }

    public final void cancel() {
        stop();
    }

    public final synchronized long remaining() {
        if (done) {
            return 0L;
        }
        long left = duration - (System.currentTimeMillis() - startTime);
        if (left <= 0L) {
            stop();
            return 0L;
        }
        return left;
    }

    /** 0 when the timer has not been started since it was made or reset. */
    public final long getStartTime() {
        return startTime;
    }

    private synchronized void expire(TimerTask ended) {
        if (ended == task) {
            task = null;
            done = true;
        }
    }

    private void dropTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
