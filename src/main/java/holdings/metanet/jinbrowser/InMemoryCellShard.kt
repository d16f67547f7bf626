/*
 * Builds a CellShard test fixture from ShardRow values: each row becomes one JSON object per line
 * in a temporary file, which JsonlCellShard then serves, and the wrapper forwards cellCount and
 * search to it while reporting its own id.
 */
package holdings.metanet.jinbrowser

import java.io.File

import org.json.JSONObject

/**
 * Test double — a [CellShard] over in-memory rows, written to a temporary JSONL
 * file and served by [JsonlCellShard]; falls back to [EmptyShard] if that fails.
 */
class InMemoryCellShard private constructor(
    private val delegate: CellShard,
    private val id: String,
) : CellShard {
    override fun shardId() = id
    override fun cellCount() = delegate.cellCount()
    override fun search(query: String, limit: Int) = delegate.search(query, limit)

    companion object {
        fun of(rows: List<ShardRow>, id: String = "fixture"): CellShard {
            val delegate: CellShard = try {
                val tmp = File.createTempFile("mem-shard", ".jsonl")
                // The file is removed only at JVM exit, so the delegate can keep reading it for
                // the whole test run.
                tmp.deleteOnExit()
                tmp.bufferedWriter().use { w ->
                    for (r in rows) {
                        w.write(
                            JSONObject()
                                .put("seq", r.seq).put("subject", r.subject)
                                .put("claim", r.claim).put("source", r.source)
                                .put("verifyMethod", r.verifyMethod).put("provenance", r.provenance)
                                .toString(),
                        )
                        w.write("\n")
                    }
                }
                JsonlCellShard(tmp, id)
            } catch (e: Exception) {
                // Any exception while writing or opening the file yields an empty shard with the
                // same id instead of propagating.
                EmptyShard(id)
            }
            return InMemoryCellShard(delegate, id)
        }
    }
}
