package holdings.metanet.jinbrowser

import java.io.File
import org.json.JSONObject

/**
 * A [CellShard] served from a local newline-delimited JSON file, one cell per line.
 *
 * [search] delegates to [CellSearch.search] and yields an empty list on any failure.
 *
 * [cellCount] is a cheap peek (at most 200,000 lines read) that counts lines with a non-blank
 * `claim`, and returns `0` outright (never reads) if the file isn't on disk.
 */
class JsonlCellShard(
    private val cellsFile: File,
    private val id: String,
) : CellShard {

    override fun shardId(): String = id

    /**
     * Any exception from CellSearch.search becomes an empty list, so callers can't tell a failure
     * from a query with no matches.
     */
    override fun search(query: String, limit: Int): List<CellSearch.ScoredCell> {
        return try {
            CellSearch.search(cellsFile, query, limit)
        } catch (_: Exception) {
            emptyList()
        }
    }

    override fun cellCount(): Long {
        return try {
            if (!cellsFile.isFile) return 0
            var count = 0L
            var lines = 0
            // Non-blank claims, capped at 200,000 lines read — a rough,
            // peek-only count for the metadata read path, not a full file scan.
            cellsFile.bufferedReader().use { reader ->
                var line = reader.readLine()
                while (line != null && lines < CellSearch.MAX_SCAN_LINES) {
                    // The cap counts every line read, blank or malformed included, so claims after
                    // the first 200,000 lines are never counted.
                    lines++
                    if (line.isNotBlank()) {
                        // A line that isn't valid JSON counts as having no claim rather than
                        // ending the whole count.
                        val claim = try {
                            JSONObject(line).optString("claim", "")
                        } catch (_: Exception) {
                            ""
                        }
                        if (claim.isNotBlank()) count++
                    }
                    line = reader.readLine()
                }
            }
            count
        } catch (_: Exception) {
            // An I/O error partway through discards the partial count and reports 0.
            0
        }
    }
}
