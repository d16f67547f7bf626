package holdings.metanet.jinbrowser

/** Thrown when the device key needs a recent screen unlock. */
class BindingAuthRequired(message: String = "device key requires recent screen unlock", cause: Throwable? = null) : Exception(message, cause)
