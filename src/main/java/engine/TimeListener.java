package engine;

/**
 * Receives the clock's ticks; time is the wall-clock time in milliseconds.
 */
public interface TimeListener {
    void onTimeUpdate(long time);
}
