package holdings.metanet.jincore

/**
 * The Jin apps this browser knows by release id and package. Sibling package names follow the
 * browser's own `holdings.metanet.jin<name>` form.
 */
enum class JinApp(val pkg: String, val releaseId: String, val label: String) {
    BROWSER("holdings.metanet.jinbrowser", "jin-browser-android", "Jin Browser"),
    CAPSA("holdings.metanet.jincapsa", "jin-capsa-android", "Capsa"),
    DESIGN("holdings.metanet.jindesign", "jin-design-android", "Jin Design"),
}
