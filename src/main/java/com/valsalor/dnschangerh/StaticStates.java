/*
 * A single process-wide flag that starts false, being static, and lasts as long as the process
 * does.
 */
package com.valsalor.dnschangerh;

/**
 * States shared across the app.
 */
public class StaticStates {
    public static boolean IS_ACTIVITY_LOADED;
}
