package com.selmemex.ats.model

/**
 * Lifecycle events; sync outcomes are separate values from READY, and SdkStatus has no sync or
 * reset counterparts.
 */
enum class LREvent {
    /**
     * When the SDK is currently loading
     */
    LOADING,
    /**
     * When the SDK has been disabled
     */
    DISABLED,
    /**
     * When the SDK has been reset
     */
    RESET,
    /**
     * When a synchronization is needed
     */
    SHOULD_SYNCHRONIZE,
    /**
     * When the SDK is ready
     */
    READY,
    /**
     * When a full sync has been done
     */
    SYNC_FULL,
    /**
     * When a partial sync has been done
     */
    SYNC_PARTIAL,
    /**
     * When a sync failed
     */
    SYNC_ERROR
}
