package holdings.metanet.jinbrowser

/** A cell chain row. */
data class ShardRow(
    val seq: Long,
    val subject: String,
    val claim: String,
    val source: String = "fixture",
    val verifyMethod: String = "",
    val provenance: String = ""
)
