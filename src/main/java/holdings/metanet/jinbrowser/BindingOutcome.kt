package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * Exactly three results, so a when over it needs no else branch.
 */
sealed interface BindingOutcome {
    data class Bound(val binding: JSONObject) : BindingOutcome
    data class Failed(val reason: String) : BindingOutcome
    /** User authentication is required before the device key can be used. */
    data object AuthRequired : BindingOutcome
}
