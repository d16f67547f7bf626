package holdings.metanet.jinbrowser

/** No-op action for skipped rows (informational). */
internal object NoAction : () -> Unit { override fun invoke() {} }
