package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * The status that each playlist manager stores, by constant name, in its shared preferences and
 * broadcasts in its STATUS extra. The names are read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
