/*
 * Runs an hourly background sweep that checks a social feed for posts concerning this device's
 * paymail and posts at most one notification per sweep. WorkManager starts doWork only after
 * schedule has enqueued the unique periodic request, and only while a network connection is up.
 * doWork calls check, which reads the on/off flag and the stored paymail, fetches up to 100 posts,
 * and moves a sequence-number watermark forward. relevant then picks the posts past the old
 * watermark, and post shows the result. The "notify" preferences hold both the flag and the
 * watermark ("lastSeq") between runs.
 */
package holdings.metanet.jinbrowser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import holdings.metanet.jincore.JinResolver
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * A periodic sweep pulls the Square feed and notifies on posts that mention
 * this device's paymail or reply to the user's own posts.
 */
class ActivityWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Every exception is reported as success, so WorkManager never retries with backoff and only
     * the periodic schedule runs the sweep again.
     */
    override fun doWork(): Result {
        return try {
            check(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.success()   // the next hourly run tries again
        }
    }

    companion object {
        /**
         * When the flag has never been written it reads as true, so notifications stay on until
         * setEnabled(false) is called.
         */
        fun enabled(ctx: Context): Boolean =
            ctx.getSharedPreferences("notify", Context.MODE_PRIVATE).getBoolean("on", true)

        fun setEnabled(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
        }

        /**
         * With KEEP, calling this again while the work is already enqueued leaves the existing
         * request and its period unchanged.
         */
        fun schedule(ctx: Context): Operation {
            val req = PeriodicWorkRequest.Builder(ActivityWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build()
            return WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "jin-activity-1h", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** Posts past the watermark that reply to this user's posts or mention this user. */
        fun relevant(posts: List<JSONObject>, me: String, after: Int): List<JSONObject> {
            // This holds only the seq numbers of the user's own posts in this same fetched page,
            // so a reply to an older post outside the page does not match.
            val mine = posts.filter { it.optString("paymail") == me }.map { it.optInt("seq") }.toSet()
            // For example, "alice@host" gives "alice.bsv".
            val handle = me.substringBefore('@') + ".bsv"
            // A post counts if it is newer than the watermark and not the user's own, and it
            // either replies to one of the user's posts, names the paymail in any letter case, or
            // names the short handle.
            return posts.filter { o ->
                o.optInt("seq") > after && o.optString("paymail") != me &&
                    ((!o.isNull("replyTo") && mine.contains(o.optInt("replyTo"))) ||
                        o.optString("text").contains(me, ignoreCase = true) ||
                        // users of this domain are also addressed by their short handle
                        (me.endsWith("@wallet.example") &&
                            o.optString("text").contains(handle, ignoreCase = true)))
            }
        }

        /** One sweep: what in the feed past our watermark concerns this user. */
        fun check(ctx: Context) {
            // While disabled the watermark does not move, so posts from the gap can notify once
            // sweeps are enabled again.
            if (!enabled(ctx)) return
            val dev = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
            val me = dev.getString("paymail", null) ?: return
            val prefs = ctx.getSharedPreferences("notify", Context.MODE_PRIVATE)

            val (st, body) = JinResolver.get("https://api.example/v1/social/square?limit=100")
            // A failed fetch leaves the watermark where it was, so the next sweep covers the same
            // range.
            if (st != 200) return

            val posts = JSONObject(body).optJSONArray("posts") ?: return
            val feed = (0 until posts.length()).map { posts.getJSONObject(it) }
            val newestSeq = feed.maxOfOrNull { it.optInt("seq") } ?: 0
            val last = prefs.getInt("lastSeq", -1)
            // The watermark is saved before filtering or notifying, so these posts are never
            // reported twice, even if posting fails.
            prefs.edit().putInt("lastSeq", newestSeq).apply()
            // On the first run "lastSeq" is -1; the newest seq is stored and nothing is shown.
            if (last < 0) return   // first sweep: watermark only

            // For example, with last=40, a post with seq 41 that replies to the user's seq 12 is
            // included.
            val fresh = relevant(feed, me, last)
            if (fresh.isEmpty()) return

            // Only the first relevant post in feed order supplies the text, cut to 200 characters;
            // its author is named only when it is the sole match.
            val first = fresh.first()
            val title = if (fresh.size == 1) "${first.optString("paymail")} replied"
                        else "${fresh.size} new replies in the Square"
            post(ctx, title, first.optString("text").take(200))
        }

        private fun post(ctx: Context, title: String, text: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From API 26 on, the channel must exist before a notification can be posted on it.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel("square", "Square replies", NotificationManager.IMPORTANCE_DEFAULT)
                )
                Notification.Builder(ctx, "square")
            } else {
                @Suppress("DEPRECATION") Notification.Builder(ctx)
            }
            // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, one PendingIntent
            // is reused and its extras are replaced.
            val intent = PendingIntent.getActivity(
                ctx, 1,
                Intent(ctx, MainActivity::class.java)
                    .putExtra("route", "social?square")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setSmallIcon(R.drawable.ic_jin)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(intent)
            try {
                // The fixed id makes each new notification replace the previous one instead of
                // stacking.
                nm.notify(7302, builder.build())
            } catch (_: SecurityException) { /* notification permission missing — silent */ }
        }
    }
}
