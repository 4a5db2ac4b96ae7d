/*
 * Settings bundle with a required configuration id; test mode and file logging are off and the API
 * key is absent by default.
 */
package com.selmemex.ats.model

data class LRAtsConfiguration(
    val configurationId: String,
    val isTestMode: Boolean = false,
    val logToFileEnabled: Boolean = false,
    val apiKey: String? = null
)
