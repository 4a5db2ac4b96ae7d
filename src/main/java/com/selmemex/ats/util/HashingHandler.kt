/*
 * Hashes a string with SHA-1, SHA-256 or MD5 and returns the digest as lowercase hex.
 */
package com.selmemex.ats.util

import java.security.MessageDigest

internal object HashingHandler {

  private fun hashString(input: String, algorithm: MessageDigest): String {
    return algorithm
      .digest(input.trim().toByteArray())
      .toHex()
  }

  internal fun sha1(input: String) = hashString(input, MessageDigest.getInstance("SHA-1"))
  internal fun sha256(input: String) = hashString(input, MessageDigest.getInstance("SHA-256"))
  internal fun md5(input: String) = hashString(input, MessageDigest.getInstance("MD5"))

  /**
   * Each byte becomes two hex digits, so a SHA-256 digest yields 64 characters.
   */
  fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
