package holdings.metanet.jinbrowser

/** The result of an import — what landed, what was deduped, what to read. */
data class ImportReport(
  val ok: Boolean,
  /** Non-null on rejection. */
  val error: String? = null,
  val bundleId: String = "",
  /** Cells read from the bundle. */
  val cellCount: Int = 0,
  /** Net-new cells written into the shard. */
  val imported: Int = 0,
  /** Cells skipped as duplicates. */
  val duplicates: Int = 0,
  val bytesRead: Long = 0L,
  /** Soft warnings. */
  val warnings: List<String> = emptyList(),
)
