/*
 * Checks email and phone strings against Android's built-in Patterns expressions, and matches()
 * requires the whole string to fit.
 */
package com.selmemex.ats.util

import android.util.Patterns

internal class UserIdentifierValidator {
    fun isEmailValid(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isPhoneValid(phoneNumber: String) = Patterns.PHONE.matcher(phoneNumber).matches()
}
