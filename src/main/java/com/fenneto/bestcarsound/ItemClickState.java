/*
 * Plain static fields, so they last for the whole process. Click handlers, which run on the main
 * thread, read and write them.
 */
package com.fenneto.bestcarsound;

/**
 * Shared by every dashboard: set while a tile tap waits to be handled, so further taps are ignored.
 */
public class ItemClickState {
    public static boolean clickLocked;
    /**
     * Taps since the last one was handled.
     */
    public static int clickCount;
}
