package holdings.metanet.jinbrowser

/** Narrow write surface for cells delivered from another node. */
interface CellSink {
    /**
     * Returns a SinkResult describing the outcome, unlike the Boolean from CellStore.
     */
    fun storePeerCell(body: Map<String, Any?>, provenance: String, originNodeId: String, originSeq: Long): SinkResult
}
