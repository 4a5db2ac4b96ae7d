package com.selmemex.ats

/**
 * Error object that contains details on what went wrong.
 * @property message Error message.
 */
data class LRError(
    val message: String
)
