package com.zalnoren.profiler.events;

/**
 * Ticks one thread spent in each state within an interval, as computed by
 * ThreadTrace.computeTimes.
 */
public final class SampleCounts {
    /**
     * Ticks left over after user, blocked and waited are taken out of the thread's span.
     */
    public int cpu;

    /**
     * Ticks of intervals closed by an event of type 33.
     */
    public int user;

    /**
     * Ticks of intervals closed by an event of type 36.
     */
    public int blocked;

    /**
     * Ticks of intervals closed by an event of type 38.
     */
    public int waited;
}
