package com.lanrelin.PPR.Models;

/*
 * Available connection types for client
 */
public enum ConnectionType {
    /**
     * The declaration order fixes each constant's ordinal(); reordering changes ordinal and
     * compareTo results.
     */
    TCP, HTTP, NIO
}
