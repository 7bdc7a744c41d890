/*
 * Lets an event be written out as one log string.
 */
package com.mirivex.indoor;

public interface LogInterface {
    public abstract String toLog();
}
