package com.telsaria.vegedream.frrrgshg;

/**
 * Status of a playlist manager's last operation, kept in its preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, EXPANDED, SAVING, SAVED, FRESH, STALE, NOT_FOUND, ERROR_LOADING,
    ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
