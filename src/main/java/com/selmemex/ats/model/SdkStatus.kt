package com.selmemex.ats.model

/**
 * Class to define SDK status.
 */
enum class SdkStatus {
    /**
     * When the SDK is currently not initialized
     */
    NOT_INITIALIZED,
    /**
     * When the SDK is loading
     */
    LOADING,
    /**
     * When the SDK failed
     */
    ERROR,
    /**
     * When the SDK has been disabled
     */
    DISABLED,
    /**
     * When the SDK is ready
     */
    READY
}
