package holdings.metanet.jinbrowser

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File

object CellQuarantine {

    private const val PREFS = "jin_cell_sync"
    private const val KEY_DONE = "web_quarantine_done_v1"
    private const val KEY_COUNT = "web_quarantined_count"

    // Web-derived kinds; matched case-insensitively.
    private val WEB_KINDS = setOf("web", "scrape", "webscout")
    private const val QUARANTINED_KIND = "web-quarantined"
    private const val PROTECTED_KIND = "server-brain"

    fun isDone(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

    /** Count of web records quarantined by the migration (0 until it runs, or no old file exists). */
    fun quarantinedCount(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0)

    /**
     * One-time migration. Idempotent (guarded by [KEY_DONE]). Returns 0 on failure.
     * Returns the number of web records quarantined.
     *
     * Steps:
     *   1. If already done -> return stored count.
     *   2. Locate old cells.jsonl (filesDir, then up to two directory levels below it). If not found -> mark done, return 0.
     *   3. Backup the ORIGINAL once (".bak-pre-0.16.7") BEFORE any rewrite. Keep the backup.
     *   4. Stream line-by-line to a temp file: drop blank lines; keep unparseable and server-origin lines as-is;
     *      rewrite web -> kind "web-quarantined" (+ quarantinedAt); pass everything else through unchanged.
     *   5. If anything was quarantined, rename the temp over the original (copy over it if rename fails).
     *   6. Mark done + write count. A failed rewrite is marked done with a count of 0.
     */
    fun migrateIfNeeded(ctx: Context): Int {
        return try {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Returns the stored count, so repeat calls only read prefs.
            if (sp.getBoolean(KEY_DONE, false)) return sp.getInt(KEY_COUNT, 0)

            // Marking done here means a cells.jsonl created later is never migrated.
            val src = findCellsFile(ctx) ?: run {
                // No old cells file anywhere -> nothing to migrate. Mark done so we never re-scan.
                sp.edit().putBoolean(KEY_DONE, true).apply()
                return 0
            }

            // Backup the ORIGINAL once, before rewriting.
            val backup = File(src.parentFile, src.name + ".bak-pre-0.16.7")
            // An existing backup is never overwritten. A failed copy still lets the rewrite go
            // ahead without one.
            if (!backup.exists()) {
                try { src.copyTo(backup) } catch (_: Exception) { /* best effort; rewrite still proceeds */ }
            }

            val tmp = File(src.parentFile, src.name + ".tmp-quarantine")
            var quarantined = 0
            // This stays true only if the file had no lines at all. A blank line clears it.
            var firstLine = true
            var changed = false
            try {
                src.bufferedReader().use { reader ->
                    tmp.bufferedWriter().use { writer ->
                        while (true) {
                            val line = reader.readLine() ?: break
                            val trimmed = line.trim()
                            if (trimmed.isEmpty()) {
                                // Blank lines are dropped.
                                firstLine = false
                                continue
                            }
                            val obj = try { JSONObject(trimmed) } catch (e: Exception) { null }
                            if (obj == null) {
                                // Unparseable line: keep it as-is (don't drop data we can't read).
                                writer.write(line); writer.write("\n"); firstLine = false
                                continue
                            }
                            // Protection is checked first, so a "web" record with serverCellId or
                            // a "server:" source stays as it is.
                            if (shouldProtect(obj)) {
                                // Server-brain: keep the original line as-is.
                                writer.write(line); writer.write("\n"); firstLine = false
                                continue
                            }
                            if (shouldQuarantine(obj)) {
                                // Only quarantined lines are reserialised by toString(), so their
                                // key order and spacing may differ from the original.
                                obj.put("kind", QUARANTINED_KIND)
                                obj.put("quarantinedAt", System.currentTimeMillis())
                                quarantined++
                                writer.write(obj.toString()); writer.write("\n"); firstLine = false
                                changed = true
                            } else {
                                // Unknown / non-web kind: pass through unchanged (don't silently reclassify).
                                writer.write(line); writer.write("\n"); firstLine = false
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                try { tmp.delete() } catch (_: Exception) {}
                // The source is untouched and marked done with 0, so the migration is not retried.
                return markDone(sp, 0)
            }
            if (firstLine) {
                // Empty source file: nothing to rewrite.
                try { tmp.delete() } catch (_: Exception) {}
                return markDone(sp, 0)
            }
            // If nothing was quarantined, the temp file is discarded and the original keeps its
            // blank lines.
            if (changed) {
                try {
                    // Replace: rename temp over original, or copy over it if the rename fails.
                    if (!tmp.renameTo(src)) {
                        tmp.inputStream().use { input ->
                            src.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                } catch (_: Exception) {
                    try { tmp.delete() } catch (_: Exception) {}
                    return markDone(sp, 0)
                }
            }
            // After a successful rename this delete does nothing.
            try { tmp.delete() } catch (_: Exception) {}
            markDone(sp, quarantined)
        } catch (_: Exception) {
            // This path does not mark done, so the next call tries again.
            0
        }
    }

    /** Marks the migration done and stores [count]; returns [count]. */
    private fun markDone(prefs: SharedPreferences, count: Int): Int {
        try {
            // apply() writes asynchronously, and the returned count does not wait for it.
            prefs.edit().putBoolean(KEY_DONE, true).putInt(KEY_COUNT, count).apply()
        } catch (_: Exception) {}
        return count
    }

    /** True if this record MUST be kept as-is (not quarantined). Cheap, inspects the parsed object. */
    private fun shouldProtect(rec: JSONObject): Boolean {
        // Compared case-sensitively, unlike the web kinds.
        if (rec.optString("kind", "") == PROTECTED_KIND) return true
        if (rec.has("serverCellId")) return true
        val src = rec.optString("source", "")
        if (src.startsWith("server:")) return true
        return false
    }

    /** True if this record is a web-derived kind that should be relabelled as quarantined. */
    private fun shouldQuarantine(rec: JSONObject): Boolean {
        // Lowercasing lets "Web" and "WEBSCOUT" match.
        val kind = rec.optString("kind", "").lowercase()
        return kind in WEB_KINDS
    }

    /** Locate the old cells.jsonl. filesDir first; otherwise search up to two directory levels below it. */
    private fun findCellsFile(ctx: Context): File? {
        return try {
            val direct = File(ctx.filesDir, "cells.jsonl")
            if (direct.exists()) return direct
            // Breadth-first walk, two levels deep, in case the file lives in a subdir.
            val queue = ArrayDeque<File>()
            queue.add(ctx.filesDir)
            var depth = 0
            // Pass 0 lists filesDir and pass 1 lists its direct subdirectories. So
            // filesDir/a/cells.jsonl is found, but filesDir/a/b/cells.jsonl is not.
            while (queue.isNotEmpty() && depth < 2) {
                val size = queue.size
                for (i in 0 until size) {
                    val dir = queue.removeFirst()
                    // Unreadable directories are skipped.
                    val children = try { dir.listFiles() } catch (_: Exception) { null } ?: continue
                    for (c in children) {
                        // The first match wins, and listFiles() order is unspecified.
                        if (c.isFile && c.name == "cells.jsonl") return c
                        if (c.isDirectory) queue.add(c)
                    }
                }
                depth++
            }
            null
        } catch (_: Exception) {
            null
        }
    }
}
