package com.lanrelin.PPR.Models;

/**
 * Base counters class
 */
public class PPRCounters {

    /**
     * Holds no state. Counter fields and timers live in the subclasses.
     */
    public PPRCounters() {
    }
}
