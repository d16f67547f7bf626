package holdings.metanet.jinbrowser

/** Narrow write surface for peer import. */
interface CellStore {
    /** True if a cell with this content hash is already present locally. */
    fun hasContentHash(h: String): Boolean
    /** Stores an imported cell body together with its [ImportMeta]. */
    fun storeImported(body: Map<String, Any?>, meta: ImportMeta): Boolean
}
