/*
 * Copies a stream into this file and logs any exception instead of throwing it; a null stream
 * still creates or empties the file.
 */
package com.selmemex.ats.util

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal fun File.copyTo(inputStream: InputStream?) {
  try {
    inputStream.use {
      FileOutputStream(this)
        .use {
          inputStream?.copyTo(it)
        }
    }
  } catch (e: Exception) {
    logW("Error while copying file: ${e.localizedMessage}")
  } finally {
    inputStream?.close()
  }
}
