package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject

/**
 * Starts the native GitHub claim for this device. A 503 with a setup URL opens
 * the one-time setup page; success keeps the ticket and opens the authorize
 * URL; anything else shows the court's spoken line or error. Results hop to
 * the main thread.
 */
class BeginNativeClaimTask(private val host: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            val devicePub = DeviceKey.publicKeyB64()
            val deviceId = DeviceSignin.fingerprint(devicePub)
            val body = JSONObject()
                .put("devicePub", devicePub)
                .put("deviceId", deviceId)
                .put("platform", "android")
            val (code, json) = DeviceSignin.postTo(
                "https://api.example/v1/court/owner/github/native/start", body)
            host.ui.post {
                // setupUrl is appended to the API host as is, so it is treated as a path.
                if (code == 503 && json.optString("setupUrl").isNotEmpty()) {
                    host.openOutside("https://api.example" + json.optString("setupUrl"))
                    host.snack("One-time setup: create the court's GitHub App, then tap Claim again.")
                } else if (code == 200 && json.optBoolean("ok")) {
                    // The ticket is stored before the app hands off to the authorize page.
                    host.claimTicket = json.optString("ticket"); host.rerender()
                    host.openOutside(json.optString("authorizeUrl"))
                } else {
                    // Fallback order: spoken, then error, then the fixed line.
                    host.snack(json.optString("spoken", json.optString("error", "The court didn't answer - try again.")))
                }
            }
        } catch (_: Exception) {
            host.ui.post { host.snack("The court didn't answer - try again.") }
        }
    }
}
