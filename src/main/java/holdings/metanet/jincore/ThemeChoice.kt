package holdings.metanet.jincore

import org.json.JSONException
import org.json.JSONObject

/**
 * The chosen theme and any layers that pick their own. Shared with sibling apps as
 * `{"theme":"jin","layers":{"SCENERY":"porcelain"}}`.
 */
data class ThemeChoice(val theme: String, val layers: Map<ThemeLayer, String> = emptyMap()) {

    fun idFor(layer: ThemeLayer): String = layers[layer] ?: theme

    fun toJson(): String =
        JSONObject().put("theme", theme).put("layers", JSONObject(layers.mapKeys { it.key.name })).toString()

    companion object {
        /** Never throws: unknown theme ids and layers are dropped, bad JSON gives the default choice. */
        fun parse(raw: String): ThemeChoice {
            val o = try { JSONObject(raw) } catch (e: JSONException) { return ThemeChoice("jin") }
            val ids = ThemeCatalog.all().map { it.id }
            val l = o.optJSONObject("layers")
            val layers = ThemeLayer.entries.mapNotNull { layer ->
                l?.optString(layer.name)?.takeIf { it in ids }?.let { layer to it }
            }.toMap()
            return ThemeChoice(o.optString("theme").takeIf { it in ids } ?: "jin", layers)
        }
    }
}
