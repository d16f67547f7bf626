package holdings.metanet.jinbrowser

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.IDN
import java.net.InetAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * Names: decides whether typed text is a paymail or a .bsv name, shows rejected names in
 * Punycode, and looks names up over https only, refusing non-public addresses, oversized
 * answers and unsafe redirects.
 */
object NameLookup {
  // the paymail domain of bare .bsv names; Parsed.BsvName.handle ends in it
  const val NAME_DOMAIN = "capsa.bsv"
  // the host that answers for bare .bsv names
  const val PAYMAIL_HOST = "https://names.example"
  const val PROFILE_CAP = ""
  private val ALIAS = Regex("")
  private val LABEL = Regex("")
  private val TLD = Regex("")
  private val INVISIBLE = Regex("")
  private val HEXNUM = Regex("")
  const val MAX_BYTES = 65_536
  const val MAX_REDIRECTS = 2
  const val TIMEOUT_MS = 8_000
  // avatars declaring a larger side than this are refused before decoding
  const val AVATAR_MAX_PX = 1024
  // avatars are sampled down to at most this many pixels a side
  const val AVATAR_SHOW_PX = 256
  // avatar size cap, in bytes
  const val AVATAR_MAX_BYTES = 256 * 1024

  const val UNAVAILABLE = "Name lookup not available yet"

  sealed class Parsed {
    data class Paymail(val alias: String, val domain: String) : Parsed() { val handle get() = "$alias@$domain" }
    data class BsvName(val name: String) : Parsed() { val handle get() = "$name@$NAME_DOMAIN" }
    data class Rejected(val reason: Reason, val shown: String) : Parsed()
    object NotAName : Parsed() // a bare word: search, don't look up
  }

  enum class Reason(val text: String) {
    NON_ASCII("Names here use plain a\u2013z, 0\u20139 and . _ + - only. This one has other characters, so it was not looked up."),
    MIXED_SCRIPT("This name mixes letters from different alphabets, which is how lookalike names trick people. It was not looked up."),
    TOO_LONG("That is too long to be a paymail or .bsv name, so it was not looked up."),
    SHAPE("That isn't a valid paymail (name@domain) or .bsv name, so it was not looked up.")
  }
  data class Resp(val code: Int, val body: String, val location: String? = null)
  data class Caps(val pki: String, val profile: String?, val count: Int)
  sealed class CapsResult { data class Ok(val caps: Caps) : CapsResult(); data class Bad(val why: String) : CapsResult() }

  sealed class Outcome {
    data class Found(val handle: String, val name: String?, val avatarUrl: String?, val pubkey: String?,
                     val host: String, val capCount: Int, val profileNote: String) : Outcome()
    data class NotFound(val handle: String) : Outcome()
    data class Error(val handle: String, val why: String) : Outcome()
    data class Unavailable(val name: String, val why: String) : Outcome()
  }

  // Whether the input is to be treated as a name rather than a search or a URL.
  fun looksLikeName(raw: String): Boolean {
    val s = raw.trim()
    if (s.isEmpty() || s.any { it.isWhitespace() }) return false
    if (s.contains("://") || s.contains('/')) return false // a URL, not an identity
    val normalized = try { Normalizer.normalize(s, Normalizer.Form.NFKC) } catch (_: Exception) { s }
    val folded = INVISIBLE.replace(normalized, "").lowercase(Locale.ROOT)
    return folded.contains('@') || folded.endsWith("")
  }

  fun parse(raw: String): Parsed {
    val s = raw.trim().removePrefix("$")
    if (!looksLikeName(s)) return Parsed.NotAName
    if (s.length > 254) return Parsed.Rejected(Reason.TOO_LONG, "")
    if (s.any { it.code > 0x7E || it.code < 0x21 }) { // only printable ASCII names are looked up
      return Parsed.Rejected(if (mixedScript(s)) Reason.MIXED_SCRIPT else Reason.NON_ASCII, punycode(s))
    }
    val lower = s.lowercase(Locale.ROOT)
    val at = lower.indexOf('@')
    if (at >= 0) {
      if (lower.count { it == '@' } != 1) return Parsed.Rejected(Reason.SHAPE, lower)
      val a = lower.substring(0, at); val d = lower.substring(at + 1)
      if (ALIAS.matches(a) && validDomain(d)) return Parsed.Paymail(a, d)
      return Parsed.Rejected(Reason.SHAPE, lower)
    }
    val bare = lower.removeSuffix("")
    if (lower != NAME_DOMAIN && ALIAS.matches(bare) && '+' !in bare) return Parsed.BsvName(bare)
    return Parsed.Rejected(Reason.SHAPE, lower)
  }

  fun validDomain(d: String): Boolean {
    if (d.length > 253) return false
    val p = d.split(*charArrayOf()); if (p.size < 2) return false
    return p.dropLast(1).all { LABEL.matches(it) } && TLD.matches(p.last())
  }

  // true when the letters come from more than one script; Common and Inherited
  // code points (digits, punctuation, combining marks) don't count.
  fun mixedScript(s: String): Boolean {
    val scripts = HashSet<Character.UnicodeScript>(); var i = 0
    while (i < s.length) { val c = s.codePointAt(i); i += Character.charCount(c)
      if (Character.isLetter(c)) { val sc = Character.UnicodeScript.of(c)
        if (sc != Character.UnicodeScript.COMMON && sc != Character.UnicodeScript.INHERITED) scripts.add(sc)
      } }
    return scripts.size > 1
  }

  // Shows each label in its ASCII (Punycode) form; where that fails or still isn't ASCII,
  // every character outside printable ASCII is replaced by its formatted char code.
  private fun punycodeEsc(s: String) = s.map { c -> if (c.code in 0x21..0x7E) "$c" else "".format(c.code) }.joinToString("")
  private fun punycodeIdn(s: String): String = try {
    val ace = IDN.toASCII(s, 0).lowercase(Locale.ROOT)
    if (ace.all { it.code <= 0x7E }) ace else punycodeEsc(s)
  } catch (_: Exception) { punycodeEsc(s) }
  fun punycode(s: String): String {
    val at = s.indexOf('@')
    return if (at >= 0) punycodeIdn(s.substring(0, at)) + "@" + s.substring(at + 1).split(*charArrayOf()).joinToString(".") { punycodeIdn(it) }
    else s.split(*charArrayOf()).joinToString(".") { punycodeIdn(it) }
  }

  fun parseCapabilities(body: String): CapsResult {
    val j = try { JSONObject(body) } catch (_: Exception) { return CapsResult.Bad("The host's capability document isn't valid JSON.") }
    if (!j.has("bsvalias")) return CapsResult.Bad("The host's answer isn't a paymail capability document.")
    val c = j.optJSONObject("capabilities") ?: return CapsResult.Bad("The host lists no capabilities.")
    val pki = c.optString("", "")
    if (!httpsTemplate(pki)) return CapsResult.Bad("The host has no secure (https) identity lookup.")
    val prof = c.optString("", "")
    return CapsResult.Ok(Caps(pki, if (httpsTemplate(prof)) prof else null, c.length()))
  }

  // https only, judged by the template itself with its placeholders removed: it must
  // parse as an https URI with a host.
  fun httpsTemplate(t: String): Boolean = t.startsWith("https://") && t.length < 2048 &&
    try {
      val probe = t.replace("{alias}", "").replace("{domain.tld}", "")
      URI(probe).scheme == "https" && URI(probe).host.isNullOrEmpty().not()
    } catch (_: Exception) { false }

  fun fill(template: String, alias: String, domain: String): String =
    template.replace("{alias}@{domain.tld}", "$alias@$domain").replace("{alias}", alias).replace("{domain.tld}", domain)

  // Follows redirects by hand so every hop is https-only and the number of hops is
  // bounded; the connect-time address guard lives in HttpsFetch.
  fun follow(url: String, fetch: Fetch): Resp {
    var u = url
    repeat(MAX_REDIRECTS + 1) { _ ->
      if (!u.startsWith("https://")) throw SecurityException("refused non-https URL")
      val r = fetch.get(u)
      if (r.code !in 300..399) return r
      val loc = r.location ?: throw SecurityException("redirect without a target")
      u = try { URL(URL(u), loc).toString() } catch (_: Exception) { throw SecurityException("bad redirect") }
      if (!u.startsWith("https://")) throw SecurityException("host redirected to a non-https address")
    }
    throw SecurityException("too many redirects")
  }

  // Looks a paymail up through its host's capability document, then its identity answer
  // and, if offered, its public profile.
  fun lookupPaymail(p: Parsed.Paymail, fetch: Fetch, discoveryBase: String = "https://${p.domain}"): Outcome {
    val handle = p.handle
    return try {
      val disc = follow("$discoveryBase/.well-known/bsvalias", fetch)
      if (disc.code != 200) return Outcome.Error(handle, "${p.domain} doesn't run a paymail service (HTTP ${disc.code}).")
      val caps = parseCapabilities(disc.body)
      val c = when (caps) { is CapsResult.Ok -> caps.caps; is CapsResult.Bad -> return Outcome.Error(handle, caps.why) }
      val ident = follow(fill(c.pki, p.alias, p.domain), fetch)
      if (ident.code == 404) return Outcome.NotFound(handle)
      if (ident.code != 200) return Outcome.Error(handle, "The identity lookup answered HTTP ${ident.code}.")
      val j = try { JSONObject(ident.body) } catch (_: Exception) { return Outcome.Error(handle, "The identity answer isn't valid JSON.") }
      // the answer must name exactly the handle that was asked for
      val who = j.optString("handle", "").trim().lowercase(Locale.ROOT)
      if (who.isEmpty()) return Outcome.Error(handle, "The host's answer names no one, so nothing is shown.")
      if (who != handle) return Outcome.Error(handle, "The host answered for a different name, so nothing is shown.")
      val pb = j.optString("pubkey"); val pubkey = if (pb.matches(Regex(""))) pb else null
      var profileNote = "No public profile offered."
      var name: String? = null
      var avatarUrl: String? = null
      if (c.profile != null) {
        profileNote = "Profile could not be read."
        try {
          val pr = follow(fill(c.profile, p.alias, p.domain), fetch); if (pr.code != 200) profileNote = "Profile answered HTTP ${pr.code}."
          else { val pj = JSONObject(pr.body); name = cleanName(pj.optString("name"))
            try { pj.optString("avatar").let { if (it.startsWith("https://") && it.length < 2048) avatarUrl = it }; profileNote = "Public profile" } catch (_: Exception) {}
          }
        } catch (_: Exception) {}
      }
      Outcome.Found(handle, name, avatarUrl, pubkey, URI(discoveryBase).host ?: p.domain, c.count, profileNote)
    } catch (e: SecurityException) { Outcome.Error(handle, "Stopped: ${e.message ?: "unsafe answer"}.") }
      catch (_: Exception) { Outcome.Error(handle, "The host could not be reached.") }
  }

  // Resolves a bare .bsv name; the default service looks it up as a paymail at the name host.
  interface BsvNameService { fun resolve(n: Parsed.BsvName, fetch: Fetch): Outcome }
  object CourtPaymailNames : BsvNameService {
    override fun resolve(n: Parsed.BsvName, fetch: Fetch): Outcome {
      val r = lookupPaymail(Parsed.Paymail(n.name, NAME_DOMAIN), fetch, PAYMAIL_HOST)
      return when (r) {
        is Outcome.Found -> r
        is Outcome.Error -> Outcome.Unavailable(n.name, r.why) // can't-show-it is not can't-exist
        else -> r
      }
    }
  }

  // Names are public, attacker-controlled text: drop control/format marks and cap the length
  // before they're drawn; null when nothing is left.
  fun cleanName(raw: String): String? {
    val seen = StringBuilder()
    var i = 0
    while (i < raw.length) { val c = raw.codePointAt(i); i += Character.charCount(c)
      if (Character.getType(c) != Character.FORMAT.toInt() && !Character.isISOControl(c)) seen.appendCodePoint(c) }
    val s = seen.toString()
    return s.trim().take(80).trim().ifEmpty { null }
  }

  // Smallest power-of-two sample size that brings both sides down to at most AVATAR_SHOW_PX;
  // null for sizes outside 1..AVATAR_MAX_PX, which are refused before decoding.
  fun avatarSampleSize(w: Int, h: Int): Int? {
    if (w <= 0 || h <= 0 || w > AVATAR_MAX_PX || h > AVATAR_MAX_PX) return null
    var inSample = 1
    while (w / inSample > AVATAR_SHOW_PX || h / inSample > AVATAR_SHOW_PX) inSample *= 2
    return inSample
  }

  // ── helpers ───────────────────────────────────────────────────────────────

  interface Fetch { fun get(url: String): Resp }

  // Whether a host is given as a bare IP address (IPv6 or an all-numeric form)
  // rather than as a name.
  fun isIpLiteral(host: String): Boolean {
    val h = host.trim().lowercase(Locale.ROOT).trimEnd(*charArrayOf())
    if (h.isEmpty() || ':' in h || h.startsWith("[")) return true
    val l = h.split(*charArrayOf())
    if (HEXNUM.matches(l.last())) return true
    return l.all { HEXNUM.matches(it) }
  }

  // Whether an address is publicly routable: on top of java.net's checks, refuses private,
  // shared, reserved and documentation ranges, and judges IPv4 carried inside IPv6 by
  // that IPv4 address.
  fun isPublic(a: InetAddress): Boolean {
    if (a.isLoopbackAddress || a.isAnyLocalAddress || a.isLinkLocalAddress ||
        a.isSiteLocalAddress || a.isMulticastAddress) return false
    val b = a.address.map { it.toInt() and 0xFF }
    if (b.size == 4) {
      val (x, y, z) = b
      return !(x == 0 || x == 10 || x == 127 ||
        (x == 100 && y in 64..127) || (x == 169 && y == 254) ||
        (x == 172 && y in 16..31) || (x == 192 && y == 168) ||
        x >= 224 ||                                  // multicast 224/4, reserved 240/4, broadcast
        (x == 198 && y in 18..19) ||                 // 198.18/15 benchmarking
        (x == 192 && y == 0 && (z == 0 || z == 2)) ||// IETF 192.0.0.0/24, TEST-NET-1
        (x == 198 && y == 51 && z == 100) ||         // TEST-NET-2
        (x == 203 && y == 0 && z == 113))            // TEST-NET-3
    }
    if (b[0] and 0xFE == 0xFC) return false                      // fc00::/7 ULA
    if (b[0] == 0xFE && b[1] and 0xC0 == 0x80) return false      // fe80::/10 (belt to isLinkLocal)
    if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0 && b[3] == 0) return false // 2001::/32 (Teredo)
    if (b.take(10).all { it == 0 } && b[10] == 0xFF && b[11] == 0xFF)        // ::ffff:x.y.z.w
      return isPublic(InetAddress.getByAddress(a.address.copyOfRange(12, 16)))
    if (b.take(12).any { it != 0 }) {
      // NAT64 64:ff9b::/96 and 64:ff9b:1::/48: judged by the embedded IPv4
      if (b[0] == 0x00 && b[1] == 0x64 && b[2] == 0xFF && b[3] == 0x9B) {
        if (b.subList(4, 12).any { it != 0 }) {
          if (b[4] == 0x00 && b[5] == 0x01) return isPublic(InetAddress.getByAddress(a.address.copyOfRange(12, 16)))
          return true
        }
        return isPublic(InetAddress.getByAddress(a.address.copyOfRange(12, 16)))
      }
      // 6to4 2002::/16: judged by the embedded IPv4
      if (b[0] == 0x20 && b[1] == 0x02)
        return isPublic(InetAddress.getByAddress(a.address.copyOfRange(2, 6)))
      return true // any other IPv6 address
    }
    return isPublic(InetAddress.getByAddress(a.address.copyOfRange(12, 16))) // ::x.y.z.w
  }

  // Resolves every address of a host and refuses the host unless all of them are public;
  // the resolver is injectable. Refusals are SecurityException, resolver failures IOException.
  fun vetHost(host: String, resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) }): List<InetAddress> {
    if (isIpLiteral(host)) throw SecurityException("refused an IP-address host")
    val addrs = try { resolve(host).toList() }
      catch (e: SecurityException) { throw e }
      catch (_: Exception) { throw IOException("could not resolve host") }
    if (addrs.isEmpty() || !addrs.all { isPublic(it) }) throw SecurityException("host resolved to a non-public address")
    return addrs
  }

  // bounded body read: refuse past `cap` rather than eat memory
  fun readCapped(input: InputStream, cap: Int): ByteArray {
    val buf = ByteArrayOutputStream(); val chunk = ByteArray(8192)
    while (true) { val n = input.read(chunk); if (n < 0) break; buf.write(chunk, 0, n); if (buf.size() > cap) throw SecurityException("answer too large") }
    return buf.toByteArray()
  }

  // ── network access ────────────────────────────────────────────────────────

  // The real Fetch: https only, no proxy, vetted host and peer address, no automatic
  // redirects, timeouts and a size cap on the answer.
  class HttpsFetch(private val cap: Int = MAX_BYTES) : Fetch {
    override fun get(url: String): Resp {
      val (code, body, location) = raw(url, cap)
      return Resp(code, String(body, Charsets.UTF_8), location)
    }

    companion object {
      // status code, body bytes and, for redirects, the Location header
      fun raw(url: String, cap: Int): Triple<Int, ByteArray, String?> {
        val u = URL(url)
        if (u.protocol != "https") throw SecurityException("refused non-https URL")
        // resolving and vetting the host here is only a pre-flight; VettedSslFactory checks
        // the address each socket actually connects to
        vetHost(u.host)
        val conn = (u.openConnection(Proxy.NO_PROXY) as HttpsURLConnection).apply {
          sslSocketFactory = VettedSslFactory(sslSocketFactory)}
        conn.instanceFollowRedirects = false
        conn.connectTimeout = TIMEOUT_MS; conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "JinBrowser (Android)")
        try {
          val code = conn.responseCode
          if (code in 300..399) return Triple(code, ByteArray(0), conn.getHeaderField("Location"))
          if (conn.contentLengthLong > cap) throw SecurityException("answer too large")
          val raw = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { readCapped(it, cap) } ?: ByteArray(0)
          return Triple(code, raw, null)
        } finally { conn.disconnect() }
      }
    }
  }

  // Refuses any socket whose peer address isn't public.
  private class VettedSslFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
      checkPublicHost(s)
      return checkPublicHost(delegate.createSocket(s, host, port, autoClose))
    }

    private fun <T : Socket> checkPublicHost(s: T): T {
      val a = s.inetAddress
      if (a != null && !isPublic(a)) { try { s.close() } catch (_: Exception) {}; throw SecurityException("host resolved to a non-public address") }; return s
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(host: String?, port: Int): Socket = checkPublicHost(delegate.createSocket(host, port))
    override fun createSocket(host: String?, port: Int, la: InetAddress?, lp: Int): Socket = checkPublicHost(delegate.createSocket(host, port, la, lp))
    override fun createSocket(a: InetAddress?, port: Int): Socket = checkPublicHost(delegate.createSocket(a, port))
    override fun createSocket(a: InetAddress?, port: Int, la: InetAddress?, lp: Int): Socket = checkPublicHost(delegate.createSocket(a, port, la, lp))
  }
}
