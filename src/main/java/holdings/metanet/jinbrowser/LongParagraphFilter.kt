package holdings.metanet.jinbrowser

/** Keeps only paragraphs longer than 40 characters. */
object LongParagraphFilter : (String) -> Boolean { override fun invoke(it: String) = it.length > 40 }
