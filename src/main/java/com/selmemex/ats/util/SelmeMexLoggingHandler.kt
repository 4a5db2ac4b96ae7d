/*
 * Sends java.util.logging records to Android logcat and, when enabled, appends them to one log
 * file per day. setup() puts a single handler on the root logger, and the logD/logI/logW/logE
 * helpers log through a Logger named after the caller's class, so their records reach that
 * handler. publish() finds the caller's stack frame and builds two strings: a logcat message and a
 * file line that also names the thread. It then writes them according to the companion's shared
 * flags. logFilePath and the flags should be set before logging, since every publish reads them.
 */
package com.selmemex.ats.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

internal class SelmeMexLoggingHandler : Handler() {

    // Skips the first frames and this handler's own frames to find the caller
    private fun getElementIndex(stackTrace: Array<StackTraceElement>?): Int {
        // A result of 0 means no caller was found, and publish() drops the record.
        if (stackTrace == null) {
            return 0;
        }
        var i = 7
        // With too few frames the range is empty and 0 is returned; if frames 7 and 8 belong to
        // this handler and frame 9 does not, the result is 9.
        for (ste in stackTrace.slice(7..stackTrace.size-1)) {
            if ((ste.className ?: "").contains(SelmeMexLoggingHandler::class.java.simpleName)) {
                i++
                continue
            }
            return i
        }
        return 0
    }

    private fun getAndroidLevel(level : Level) : Int {
        // Any other level, such as CONFIG, is mapped to DEBUG.
        return when (level.intValue()) {
            Level.SEVERE.intValue() -> Log.ERROR
            Level.WARNING.intValue() -> Log.WARN
            Level.INFO.intValue() -> Log.INFO
            Level.FINE.intValue() -> Log.DEBUG
            else -> Log.DEBUG
        }
    }

    private fun formatMessage(record: LogRecord?, element: StackTraceElement, time: String): String {
        // Only these four levels get the time, level and caller prefix; any other level prints the
        // bare message, and a null record gives "".
        return when (record?.level?.intValue()) {
            Level.SEVERE.intValue() -> time + "ERROR com.selmemex.ats 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${record.message}"
            Level.WARNING.intValue() -> time + "WARNING com.selmemex.ats 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${record.message}"
            Level.INFO.intValue() -> time + "INFO com.selmemex.ats 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${record.message}"
            Level.FINE.intValue() -> time + "DEBUG com.selmemex.ats 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${record.message}"
            else -> record?.message ?: ""
        }
    }

    /**
     * Same layout as formatMessage but without the package name and with the thread name; every
     * case ends in a newline, so each append adds one line.
     */
    private fun formatLogFileEntry(record: LogRecord?, element: StackTraceElement, time: String): String {
        return when (record?.level?.intValue()) {
            Level.SEVERE.intValue() -> time + "ERROR 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${getThreadId()}${record.message}\n"
            Level.WARNING.intValue() -> time + "WARNING 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${getThreadId()}${record.message}\n"
            Level.INFO.intValue() -> time + "INFO 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${getThreadId()}${record.message}\n"
            Level.FINE.intValue() -> time + "DEBUG 2.4.0 ${getClassName(element)}${getMethodName(element)}" + "${getThreadId()}${record.message}\n"
            else -> "${record?.message ?: ""}\n"
        }
    }

    /**
     * Despite the name, this gives the source file and line, for example "(Foo.kt:42) ".
     */
    private fun getClassName(element: StackTraceElement): String {
        return "(${element.fileName}:${element.lineNumber}) "
    }

    private fun getMethodName(element: StackTraceElement): String {
        return when {
            // For a lambda's invoke frame, the text between the first and second '$' of the class
            // name is used, so "com.x.Foo$load$1" gives "load() ".
            element.methodName.startsWith("invoke") -> "${element.className.substringAfter("$").substringBefore("$")}() "
            element.methodName.contains("$") -> "${element.methodName.substringBefore("$")}() "  // This will happen in case of generated class with lambdas
            else ->  "${element.methodName}() "
        }
    }

    private fun getTime(): String {
        return "${DateTimeHandler.calendarToDate(Calendar.getInstance(),"yyyy-MM-dd'T'HH:mm:ss.SSSZ")} "
    }

    private fun getThreadId(): String {
        return "${Thread.currentThread().name}: "
    }

    override fun publish(record: LogRecord?) {
        // Null and filtered records stop here, so record is non-null below.
        if (!isLoggable(record))
            return
        val TAG = "SelmeMexLogger"
        val stackTrace = Thread.currentThread().stackTrace
        val index = getElementIndex(stackTrace)
        if (index == 0)
            return
        val element = stackTrace[index]

        val level = (record?.level?: Level.FINE)
        val androidLevel = getAndroidLevel(level)
        val time = getTime()
        var message = formatMessage(record, element, time)
        var logFileEntry = formatLogFileEntry(record, element, time)
        record?.thrown?.let { message += ": ${Log.getStackTraceString(it)}" }
        record?.thrown?.let { logFileEntry += ": ${Log.getStackTraceString(it)}" }

        // Failures while printing or writing the file are reported on logcat and are not thrown
        // back to the code that logged.
        try {
            // Only an exact false limits logcat to WARN and ERROR; a null flag prints every level.
            if (isLoggingEnabled == false) {
                if (androidLevel == Log.WARN || androidLevel == Log.ERROR) {
                    Log.println(androidLevel, TAG, message)
                }
            } else {
                Log.println(androidLevel, TAG, message)
            }
            // Each file write first checks today's file, which is how a new day's file gets
            // created; with no logFilePath, any earlier logFile is still appended to.
            if (isLoggingToFileEnabled == true) {
                logFilePath?.let{ generateTodayDebugLog(it) }
                logFile?.appendText(logFileEntry)
            }
        } catch (exception: Exception) {
            Log.e(SelmeMexLoggingHandler::class.java.simpleName, "Error logging message", exception)
        }
    }

    override fun isLoggable(record: LogRecord?): Boolean {
        val loggerName = record?.loggerName
        // super checks the handler level and filter; records with no logger name, or from loggers
        // whose name contains okhttp3, are dropped.
        return super.isLoggable(record) &&
                loggerName != null &&
                !loggerName.contains("okhttp3")
    }

    override fun flush() {
    }

    override fun close() {
    }

    companion object {
        /**
         * These are shared by all handler instances and read on every publish.
         */
        var logFilePath: File? = null
        var logFile: File? = null
        var isLoggingEnabled: Boolean? = false
        var isLoggingToFileEnabled: Boolean? = false

        /**
         * Synchronized on the companion so concurrent publishes cannot both zip and create today's
         * file. The file is named by the current date in yyyy-MM-dd format. Only when that file is
         * missing, as on the first write of a day, are older .log files archived. mkdir creates
         * only the last folder level.
         */
        @Synchronized
        fun generateTodayDebugLog(file: File) {
            logFile = File("${file.absoluteFile}/${DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd")}.log")
            if (!file.exists()) {
                file.mkdir()
            }
            logFile?.let { logFile ->
                if (!logFile.exists()) {
                    zipOldFiles(file)
                    logFile.createNewFile()
                }
            }
        }

        private fun zipOldFiles(fileFolder: File?) {
            // Each file with a log extension, in any letter case, is zipped next to itself and
            // deleted only when packToZip reports success.
            fileFolder?.listFiles()?.filter {file -> println(file.extension.lowercase()); ".${file.extension.lowercase()}" == ".log" }?.map {file -> if (packToZip(file)) {file.delete()}}
        }

        private fun packToZip(path: File): Boolean {
            // "a.log" becomes "a.zip", which holds one entry named after the source file.
            val zippedPath = File(path.absolutePath.replace(".log",".zip"))
            return try {
                ZipOutputStream(FileOutputStream(zippedPath)).use { output ->
                    val entry = ZipEntry(path.name)
                    output.putNextEntry(entry)

                    output.write(path.readBytes())
                    output.closeEntry()
                }
                // True lets the caller delete the source; on false the .log file stays.
                true
            } catch (zipException: ZipException) {
                // Straight to logcat: a record through the handler would try this zip again.
                Log.w(SelmeMexLoggingHandler::class.java.simpleName, "Log file exception: ${zipException.message}")
                false
            } catch (exception: Exception) {
                Log.w(SelmeMexLoggingHandler::class.java.simpleName, "Log file exception: ${exception.message}")
                false
            }
        }

        fun setup() {
            // The empty name selects the root logger.
            val rootLogger = LogManager.getLogManager().getLogger("")
            val handlers = rootLogger.handlers
            // Removing every existing root handler sends records only through this handler, and
            // repeated setup calls do not stack handlers.
            for (h in handlers.indices) {
                rootLogger.removeHandler(handlers[h])
            }
            rootLogger.addHandler(SelmeMexLoggingHandler())
            // Loggers that inherit this level pass FINE and above, so FINER and FINEST records are
            // not created.
            rootLogger.level = Level.FINE
        }
    }
}

/**
 * The logger is named by the receiver's simple class name, so inside class Foo the record's
 * loggerName is "Foo"; a null message is logged as "".
 */
internal fun Any.logD(message: String?) {
    this.getLogger().log(Level.FINE, message ?: "")
}

internal fun Any.logI(message: String?) {
    this.getLogger().log(Level.INFO, message ?: "")
}

internal fun Any.logW(message: String?) {
    this.getLogger().log(Level.WARNING, message ?: "")
}

internal fun Any.logE(message: String?) {
    this.getLogger().log(Level.SEVERE, message ?: "")
}

private fun Any.getLogger(): Logger {
    return Logger.getLogger(this::class.java.simpleName)
}

/**
 * JvmName is needed because the extension compiles to a static logD(Object, String), the same JVM
 * signature as this function.
 */
@JvmName("logDFrom")
internal fun logD(source: Any, message: String?) = source.logD(message)

@JvmName("logIFrom")
internal fun logI(source: Any, message: String?) = source.logI(message)

@JvmName("logWFrom")
internal fun logW(source: Any, message: String?) = source.logW(message)

@JvmName("logEFrom")
internal fun logE(source: Any, message: String?) = source.logE(message)
