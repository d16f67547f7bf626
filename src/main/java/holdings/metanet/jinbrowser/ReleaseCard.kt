/*
 * Builds one card for a JSON release entry inside the given layout: a title row with the name and
 * a platform pill, then the summary, then a line with version, size and signer. After that the
 * entry takes one of three paths. The browser's own entry compares its versionCode with the
 * running build and offers a re-check or an update through UpdateToggle. Other android entries
 * become a HomeReleases.Release whose computed action picks the main button, shown next to a
 * copy-link button. Entries for any other platform show install text with send and copy buttons.
 */
package holdings.metanet.jinbrowser

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

class ReleaseCard(
    private val item: JSONObject,
    private val activity: MainActivity,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        // Only the exact lowercase value android counts; it picks the green pill and the install
        // path below.
        val android = item.optString("platform") == "android"
        val titleRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        titleRow.gravity = Gravity.CENTER_VERTICAL
        titleRow.addView(
            activity.text(item.optString("name"), 18f, activity.cream, true, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // Known platforms get fixed labels, and any other value is shown uppercased, so a missing
        // platform gives an empty pill label.
        val where = when (item.optString("platform")) {
            "android" -> "THIS PHONE"
            "windows" -> "WINDOWS PC"
            else -> item.optString("platform").uppercase()
        }
        titleRow.addView(
            activity.pill(
                where,
                if (android) {
                    activity.green
                } else {
                    activity.gold
                },
            ),
        )
        c.addView(titleRow)
        c.addView(activity.text(item.optString("summary"), 14f, activity.cream))
        // A missing bytes field reads as 0.
        val bytes = item.optLong("bytes")
        // Sizes of at least 1 MiB show one decimal in the default locale, so 1,572,864 bytes gives
        // 1.5 MB. Smaller sizes show whole KB rounded down with a floor of 1, so 500 bytes and 0
        // bytes both show 1 KB.
        val size = if (bytes >= 1_048_576) {
            String.format("%.1f MB", bytes / 1_048_576.0)
        } else {
            "${maxOf(1L, bytes / 1024)} KB"
        }
        // A missing version prints as a dash, and a missing signedBy leaves the text after the
        // check mark empty.
        c.addView(
            activity.text(
                "Version ${item.optString("version", "—")} · " +
                    "$size · ✓ ${item.optString("signedBy")}",
                12f, activity.muted,
            ),
        )
        // The entry's url is appended as a path to a fixed host. This absolute form is used only
        // for copying and sharing, while the Release below keeps the raw value.
        val absoluteUrl = "https://downloads.example" + item.optString("url")
        if (item.optString("id") == HomeReleases.BROWSER_ID) {
            // have is true when the listed versionCode is not above the running build's, so a
            // missing versionCode (0) also counts as installed. It picks the text colour, the
            // button label and which branch UpdateToggle runs.
            val have = item.optInt("versionCode") <= BuildConfig.VERSION_CODE
            c.addView(
                activity.text(
                    if (have) {
                        "Installed: you have 5.0.9."
                    } else {
                        "Newer than yours (5.0.9)."
                    },
                    13f,
                    if (have) {
                        activity.green
                    } else {
                        activity.gold
                    },
                ),
            )
            activity.buttons(
                c,
                activity.button(
                    if (have) {
                        "Check again"
                    } else {
                        "Update Jin Browser and apps"
                    },
                    run = UpdateToggle(have, activity),
                ),
            )
        } else {
            if (android) {
                // Platform is fixed to android because only android entries reach this branch. pkg
                // is trimmed of surrounding whitespace, and a missing version or versionCode falls
                // back to a dash or 0.
                val release = HomeReleases.Release(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    platform = "android",
                    version = item.optString("version", "—"),
                    versionCode = item.optInt("versionCode", 0),
                    url = item.optString("url"),
                    sha256 = item.optString("sha256"),
                    pkg = item.optString("pkg").trim(),
                    bytes = item.optLong("bytes"),
                )
                // The action is chosen from the release, this build's VERSION_CODE and three
                // lookups bound to the activity: presence, installed version and package state.
                val action = HomeReleases.action(
                    release,
                    BuildConfig.VERSION_CODE,
                    presentOf = IsPresentCheck(activity),
                    installedOf = InstalledVersionLookup(activity),
                    shellOf = PkgStateLookup(activity),
                )
                // launch is the JinApp only when resolve yields Resolved.App; otherwise it is
                // null, and OpenReleaseAction passes that null on.
                val launch = (
                    HomeReleases.resolve(release) as? HomeReleases.Resolved.App
                ) ?.app
                activity.buttons(
                    c,
                    when (action) {
                        // Every main button takes its text from HomeReleases.label for the chosen
                        // action.
                        HomeReleases.Action.OPEN_APP -> activity.button(
                            HomeReleases.label(action),
                            run = OpenReleaseAction(activity, release, launch),
                        )
                        // Installed but not signed with the Jin key: only
                        // explain why it is left alone.
                        HomeReleases.Action.NOT_JIN_SIGNED -> activity.button(
                            HomeReleases.label(action),
                            primary = false,
                            run = NotSignedNotice(activity, release),
                        )
                        // Like the unsigned case, a package mismatch only shows an explanation.
                        // Any action not matched above falls through to the verified install.
                        HomeReleases.Action.PKG_MISMATCH -> activity.button(
                            HomeReleases.label(action),
                            primary = false,
                            run = PkgMismatchNotice(activity, release),
                        )
                        else -> activity.button(
                            HomeReleases.label(action),
                            run = InstallVerifiedAction(activity, release),
                        )
                    },
                    activity.button(
                        "Copy link",
                        primary = false,
                        run = CopyLinkAction(activity, absoluteUrl),
                    ),
                )
            } else {
                // Entries for other platforms show their install text instead of an action-driven
                // button, and a missing install field gives an empty line.
                c.addView(
                    activity.text(item.optString("install"), 13f, activity.muted),
                )
                // ShareLinkAction already falls back to copying when sharing fails, and the
                // separate copy button hands the same absolute URL to the copy action.
                activity.buttons(
                    c,
                    activity.button("Send to my PC", run = ShareLinkAction(activity, absoluteUrl)),
                    activity.button(
                        "Copy link",
                        primary = false,
                        run = CopyLinkFallbackAction(activity, absoluteUrl),
                    ),
                )
            }
        }
    }
}
