package holdings.metanet.jincore

/** Design packs; a pack's art is R.drawable.ic_pack_<id with '-' as '_'>. */
object DesignPacks {
    data class Info(val id: String, val name: String, val blurb: String, val edition: String)
}
