package holdings.metanet.jinbrowser

import org.json.JSONObject

/** This node's id and its own hello JSON. */
data class SelfInfo(val nodeId: String, val helloJson: JSONObject)
