package holdings.metanet.jinbrowser

/**
 * Import options.
 *
 * [verifySignature]: whether a bundle is expected to be signature-verified.
 *
 * [expectedCorpusId]: the corpus namespace a bundle is expected to be on.
 */
data class ImportOpts(
  val verifySignature: Boolean = true,
  val expectedCorpusId: String? = "prek12-school",
)
