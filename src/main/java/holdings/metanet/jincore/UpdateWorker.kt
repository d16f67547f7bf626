/*
 * Runs as a periodic WorkManager job that compares this app's installed version code with the
 * court's downloads listing, and posts a notification when the listed one is higher. doWork
 * resolves the release id from the package name, fetches the listing, picks the row with that id,
 * reads the local version code and compares the two. notifyNewer builds the channel, the tap
 * intent and the notification. schedule enqueues the job under one unique name, and nothing is
 * kept between runs.
 */
package holdings.metanet.jincore

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Checks twice a day whether the court lists a newer build of this app and, if so, posts a
 * notification that opens the downloads screen. Nothing is installed here.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // Every early exit returns success rather than failure or retry, so a missing release id,
        // listing, row or local version just waits for the next 12-hour run.
        val id = AppLinks.byPackage(ctx.packageName)?.releaseId ?: return Result.success()
        val items = Api(ctx).get("/v1/court/downloads").json?.optJSONArray("items") ?: return Result.success()
        val row = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.firstOrNull { it.optString("id") == id }
            ?: return Result.success()
        val mine = AppLinks.info(ctx, ctx.packageName)?.let(AppLinks::versionCode) ?: return Result.success()
        // A row without versionCode reads as 0, so it never notifies. A listed 50 against an
        // installed 49 posts the notice, while a listed 50 against 50 does not.
        if (row.optInt("versionCode", 0) > mine) notifyNewer(ctx, row.optString("name"), row.optString("version"))
        return Result.success()
    }

    private fun notifyNewer(ctx: Context, name: String, version: String) {
        // With no launcher intent nothing is posted; the intent carries route=downloads for the
        // screen it opens.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.putExtra("route", "downloads") ?: return
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Updates").build(),
        )
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 0.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle("$name $version is ready")
            .setContentText("Tap to update from the court's downloads.")
            .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        // Without the notification permission there is nothing to show.
        try { nm.notify(NOTIFICATION_ID, n) } catch (e: SecurityException) { }
    }

    companion object {
        private const val CHANNEL = "updates"
        /**
         * A single fixed id, so a later notice replaces the earlier one instead of stacking.
         */
        private const val NOTIFICATION_ID = 4901

        /** Every 12 h on any network; KEEP, so repeated calls never duplicate or reset it. */
        fun schedule(ctx: Context) {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "jin-update-check",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateWorker::class.java, 12, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
