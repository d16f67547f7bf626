package holdings.metanet.jinbrowser

import java.util.Comparator
import org.json.JSONObject

class AndroidFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aAndroid = (a as JSONObject).optString("platform") == "android"
        val bAndroid = (b as JSONObject).optString("platform") == "android"
        // Arguments are reversed so true sorts before false, putting android entries first.
        return bAndroid.compareTo(aAndroid)
    }
}
