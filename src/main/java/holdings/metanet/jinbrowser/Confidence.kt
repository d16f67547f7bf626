package holdings.metanet.jinbrowser

/**
 * Confidence tags for what Jin can answer with: **CONFIDENT** or **HEDGED**.
 */
enum class Confidence { CONFIDENT, HEDGED }
