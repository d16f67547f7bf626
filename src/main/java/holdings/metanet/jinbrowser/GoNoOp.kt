package holdings.metanet.jinbrowser

/** An action that does nothing. */
object GoNoOp : () -> Unit { override fun invoke() {} }
