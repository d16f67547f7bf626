/*
 * Advertises this device's TCP port as a DNS-SD service on the local network and browses for other
 * services of the same type. Each service found is resolved, and its host, port and TXT node id
 * are handed to the caller. Volatile fields hold the current registration listener, discovery
 * listener and discovering manager, so a new register or discover call first tears down the
 * previous one. Every public method swallows exceptions, and most listener callbacks are empty, so
 * failures give no signal to the caller.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

/**
 * Zeroconf/DNS-SD on the local network (typically Wi‑Fi/LAN) using Android [android.net.nsd.NsdManager].
 * Registers this phone as a service and discovers peers advertising the same service.
 */
object P2pLanDiscovery {

    /**
     * register and discover both use this type, so only services advertised under it are ever
     * seen.
     */
    const val SERVICE_TYPE = "_jin-hive._tcp."
    const val PROTOCOL_VERSION = 1

    /**
     * The TXT record carries the full node id, while the service name carries only a filtered copy
     * of it.
     */
    private const val TXT_NODE_ID = "nodeId"
    private const val TXT_PROTOCOL = "pv"

    /**
     * Kept so unregister can pass NsdManager the same listener object that registered the service.
     */
    @Volatile
    private var registrationListener: NsdManager.RegistrationListener? = null

    @Volatile
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Kept so stopDiscovery stops discovery on the same manager instance that started it.
     */
    @Volatile
    private var nsdForDiscovery: NsdManager? = null

    /**
     * Returns null when the service is missing or the lookup throws, and callers then return
     * without doing anything.
     */
    private fun nsdManager(ctx: Context): NsdManager? =
        try {
            ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
        } catch (_: Exception) {
            null
        }

    fun register(ctx: Context, port: Int, nodeId: String) {
        try {
            // Only one registration is tracked at a time. Without this call the stored listener
            // would be overwritten, and the earlier registration could no longer be stopped.
            unregister(ctx)
            val nsd = nsdManager(ctx) ?: return
            // Keeps letters, digits, '-' and '_', then up to 32 characters, so a node id of
            // "ab:cd/12" gives "jin-hive-abcd12".
            val safeName =
                nodeId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(32).let {
                    "jin-hive-${it}"
                }
            val info = NsdServiceInfo().apply {
                serviceName = safeName.ifEmpty { "jin-hive-node" }
                serviceType = SERVICE_TYPE
                this.port = port
                setAttribute(TXT_NODE_ID, nodeId)
                setAttribute(TXT_PROTOCOL, PROTOCOL_VERSION.toString())
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            }
            // Stored before registerService, so an unregister call that comes right after can
            // still find it.
            registrationListener = listener
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
        }
    }

    fun unregister(ctx: Context) {
        try {
            val nsd = nsdManager(ctx)
            val l = registrationListener
            // Cleared before unregisterService is called, so a second unregister call is a no-op
            // even if this one throws.
            registrationListener = null
            if (nsd != null && l != null) {
                nsd.unregisterService(l)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * @param onPeer called with discovered host, port, nodeId (TXT).
     */
    fun discover(ctx: Context, onPeer: (host: String, port: Int, nodeId: String) -> Unit) {
        try {
            stopDiscovery(ctx)
            val nsd = nsdManager(ctx) ?: return
            nsdForDiscovery = nsd
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    try {
                        nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                            // Android resolves one service at a time: one found while another
                            // resolves is tried again shortly.
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE)
                                    // Retries on the main looper after 200 ms with the same
                                    // service info, and keeps doing so as long as the failure code
                                    // is already-active. Any other failure code drops the service.
                                    Handler(Looper.getMainLooper()).postDelayed({ onServiceFound(serviceInfo) }, 200)
                            }
                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                try {
                                    // Services without a resolved host or a node id TXT entry are
                                    // skipped.
                                    val host = resolved.host?.hostAddress ?: return
                                    val port = resolved.port
                                    val bytes = resolved.attributes[TXT_NODE_ID] ?: return
                                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                                    val nodeIdStr = String(bytes)
                                    // A port of 0 or an empty node id means the service is not
                                    // reported.
                                    if (port > 0 && nodeIdStr.isNotEmpty()) {
                                        onPeer(host, port, nodeIdStr)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                        })
                    } catch (_: Exception) {
                    }
                }

                // Lost services are not passed on, so the caller gets no signal when a peer goes
                // away.
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            }
            discoveryListener = listener
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
        }
    }

    fun stopDiscovery(ctx: Context) {
        try {
            val l = discoveryListener
            discoveryListener = null
            // Falls back to a fresh manager lookup if none was stored by discover.
            val nsd = nsdForDiscovery ?: nsdManager(ctx)
            nsdForDiscovery = null
            if (nsd != null && l != null) {
                nsd.stopServiceDiscovery(l)
            }
        } catch (_: Exception) {
        }
    }
}
