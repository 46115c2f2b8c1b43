package engine;

/**
 * The clock runs one tick every PERIOD milliseconds, the period ActivityCamera gives
 * CaptureThread.
 */
public class Timing {
    public static final long PERIOD = 20;

    /**
     * Ticks in the given milliseconds, at least 1, e.g. 1000 ms gives 50 ticks.
     */
    public static long interval(long millis) {
        return Math.max(1, millis / PERIOD);
    }
}
