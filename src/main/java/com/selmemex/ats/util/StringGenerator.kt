/*
 * Builds a random string of envelopeLength characters from letters, digits, '_' and '-'; zero or
 * negative length gives "".
 */
package com.selmemex.ats.util

import kotlin.random.Random

internal class StringGenerator {
    fun getRandomString(envelopeLength: Int) : String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '_' + '-'
        return (1..envelopeLength)
            .map { allowedChars.random() }
            .joinToString("")
    }
}
