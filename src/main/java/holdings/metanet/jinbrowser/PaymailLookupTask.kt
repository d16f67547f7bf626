package holdings.metanet.jinbrowser

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal class PaymailLookupTask(
    private val p: NameLookup.Parsed,
    private val shown: String,
    private val activity: MainActivity,
    private val my: Int,
) : () -> Unit {
    override fun invoke() {
        val fetch = NameLookup.HttpsFetch()
        val outcome: NameLookup.Outcome = try {
            // BsvName goes through CourtPaymailNames; anything else is cast to Paymail, and any
            // throw, a failed cast included, becomes an Error outcome.
            if (p is NameLookup.Parsed.BsvName)
                NameLookup.CourtPaymailNames.resolve(p, fetch)
            else
                NameLookup.lookupPaymail(p as NameLookup.Parsed.Paymail, fetch)
        } catch (_: Exception) {
            NameLookup.Outcome.Error(shown, "The lookup failed.")
        }
        // If the identity published an avatar, fetch its bytes (size-capped) and decode a small
        // bitmap on THIS background thread — decoding needs no UI, and sub-sampling keeps a
        // 256 KiB image from landing in memory full-size. The UI thread only ever shows the
        // already-decoded bitmap.
        val avatar: Bitmap? = (outcome as? NameLookup.Outcome.Found)?.avatarUrl?.let { url ->
            try {
                val (code, bytes) = NameLookup.HttpsFetch.raw(url, NameLookup.AVATAR_MAX_BYTES)
                if (code == 200) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // A null sample size from avatarSampleSize skips the second decode, leaving no
                    // avatar.
                    NameLookup.avatarSampleSize(bounds.outWidth, bounds.outHeight)?.let { sample ->
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                            BitmapFactory.Options().apply { inSampleSize = sample })
                    }
                } else null
            } catch (_: Exception) { null }   // any failure ⇒ no avatar
        }
        activity.ui.post {
            // A newer page changes token; a stale result is dropped rather than drawn over it.
            if (my != activity.token) return@post
            activity.content.removeAllViews()
            activity.lookupCard(shown, outcome, avatar)
        }
    }
}
