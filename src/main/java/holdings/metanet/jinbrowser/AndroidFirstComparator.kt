/*
 * Sorts JSON entries whose platform is exactly android ahead of all others; two android or two
 * non-android entries compare equal.
 */
package holdings.metanet.jinbrowser

import java.util.Comparator
import org.json.JSONObject

class AndroidFirstComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val aAndroid = a.optString("platform") == "android"
        val bAndroid = b.optString("platform") == "android"
        return bAndroid.compareTo(aAndroid)
    }
}
