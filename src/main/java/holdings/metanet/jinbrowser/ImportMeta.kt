package holdings.metanet.jinbrowser

/** Origin metadata attached to an imported cell. */
data class ImportMeta(
  val cellId: String,
  val provenance: String,
  val originNodeId: String,
  val originSeq: Long,
)
