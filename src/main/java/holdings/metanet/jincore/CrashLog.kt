package holdings.metanet.jincore

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/** The last crash or caught failure, kept in filesDir/crash/last.txt. Nothing leaves the phone. */
object CrashLog {
    @Volatile private var file: File? = null

    /** Once per process: uncaught exceptions are recorded, then the previous handler runs. */
    @Synchronized fun install(ctx: Context) {
        if (file != null) return
        file = File(ctx.applicationContext.filesDir, "crash/last.txt")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, e -> record("uncaught in ${th.name}", e); prev?.uncaughtException(th, e) }
    }

    /** The record, or null when there is none (read where [install] put it, else in [ctx]'s files). */
    fun last(ctx: Context): String? = try {
        (file ?: File(ctx.applicationContext.filesDir, "crash/last.txt")).takeIf { it.isFile }?.readText()?.ifBlank { null }
    } catch (_: Exception) { null }

    /** Logs; once installed, also replaces the record. Never throws. */
    fun record(tag: String, t: Throwable) {
        try {
            Log.e("JinCrash", tag, t)
            val f = file ?: return
            synchronized(this) { f.parentFile?.mkdirs(); f.writeText("${Date()}  $tag\n${t.stackTraceToString()}") }
        } catch (_: Throwable) { }
    }
}
