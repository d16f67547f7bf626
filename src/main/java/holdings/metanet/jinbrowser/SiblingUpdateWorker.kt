package holdings.metanet.jinbrowser

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import holdings.metanet.jincore.Api
import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp
import holdings.metanet.jincore.SiblingInstall

import java.util.concurrent.TimeUnit

/**
 * Periodic, unattended updates for the sibling apps. The browser's own release is skipped; every other
 * listed release is handed to [SiblingInstall.runOnce] when the background policy allows it. Runs on an
 * UNMETERED network with battery and storage not low.
 */
class SiblingUpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Shared by the periodic and the immediate request, so both wait for the same network, battery
     * and storage conditions.
     */
    companion object {
        private val net = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()

        /** Every 6 h, KEEP (an existing schedule is never duplicated), plus one immediate kick. */
        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            wm.enqueueUniquePeriodicWork(
                "jin-sibling-update-6h",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SiblingUpdateWorker::class.java, 6, TimeUnit.HOURS).setConstraints(net).build(),
            )
            // KEEP leaves an already pending kick in place, and that kick may run alongside the
            // periodic work.
            wm.enqueueUniqueWork(
                "jin-sibling-update-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(SiblingUpdateWorker::class.java).setConstraints(net).build(),
            )
        }

        /** Checks each listed sibling release and hands the eligible ones to the installer. */
        fun runAll(ctx: Context) {
            // Without permission to install packages there is nothing to do.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) return
            val api = Api(ctx)
            for (rel in HomeReleases.parse(api.get("/v1/court/downloads").json)) {
                // Releases marked unavailable and the browser's own release id are never installed
                // from here.
                if (HomeReleases.unavailable(rel) || rel.id == HomeReleases.BROWSER_ID) continue
                // Only releases that resolve to an app entry continue; other kinds are skipped.
                val app = (HomeReleases.resolve(rel) as? HomeReleases.Resolved.App)?.app ?: continue
                // An entry with no expected package is skipped.
                val pinnedPkg = HomeReleases.expectedPkg(rel) ?: continue
                // The approval check sees rel.url joined to a fixed origin, while runOnce is given
                // rel.url itself.
                if (!ApkHandoff.approvedUrl("https://downloads.example${rel.url}")) continue
                val installed = AppLinks.installedVersion(ctx, app)
                // A negative installedVersion is passed as not installed; the decision also weighs
                // the installer of record and the SDK level.
                val allowUnattended = SiblingInstall.backgroundUpdateAllowed(
                    installedPresent = installed >= 0,
                    installerPkg = SiblingInstall.installerOfRecord(ctx, pinnedPkg),
                    sdkInt = Build.VERSION.SDK_INT,
                    courtVersionCode = rel.versionCode,
                    installedVersionCode = installed,
                )
                if (!allowUnattended) continue
                // Skip a build that is on the deny list.
                if (SiblingInstall.Deny.isDenied(ctx, pinnedPkg, rel.versionCode, rel.sha256.lowercase())) continue
                // Only this call is guarded; an exception in the checks above ends the whole run.
                try {
                    SiblingInstall.runOnce(
                        ctx,
                        SiblingInstall.Target(
                            releaseId = rel.id,
                            label = rel.name,
                            versionCode = rel.versionCode,
                            apkUrl = rel.url,
                            pin = rel.sha256,
                            expectedPkg = pinnedPkg,
                            expectedCourtBytes = rel.bytes,
                        ),
                    ).let { Log.i("JinUpdate", it) }
                } catch (e: SecurityException) {
                    // Logged, never rethrown: one refused sibling must not stop the others.
                    Log.w("JinUpdate", "refused ${rel.name}: ${e.message}")
                } catch (e: Exception) {
                    Log.w("JinUpdate", "${rel.name} update failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Reports success even when single siblings fail, since those failures are caught inside
     * runAll. An exception that escapes, such as from the listing fetch, asks WorkManager to retry
     * later.
     */
    override fun doWork(): Result =
        try {
            runAll(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.w("JinUpdate", "sibling check failed: ${e.message}")
            Result.retry()
        }
}
