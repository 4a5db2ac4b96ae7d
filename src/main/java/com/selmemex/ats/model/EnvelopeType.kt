package com.selmemex.ats.model

/**
 * Envelope types as the envelope service codes them; Envelope keeps FACEBOOK in envelope24 and
 * PAIR in envelope25.
 */
internal enum class EnvelopeType(val code: Int) {
    SELMEMEX(1),
    FACEBOOK(24),
    PAIR(25)
}
