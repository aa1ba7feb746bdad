/*
 * Names each phase a playlist passes through: loading ends fresh, stale, not found, failed or
 * cancelled, while expanding and saving have their own outcomes.
 */
package com.fenneto.bestcarsound;

/**
 * The steps a playlist manager goes through, stored in its preferences so that its static readers
 * can tell them without a running service.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
