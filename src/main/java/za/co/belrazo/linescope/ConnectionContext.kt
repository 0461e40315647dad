/*
 * Builds a snapshot of the active network from the platform's connectivity and Wi-Fi services.
 * read takes the active network's capabilities and picks a transport name, and for Wi-Fi only it
 * also reads link speeds, frequency and a band label. Values of zero or below become null through
 * known.
 */
package za.co.belrazo.linescope

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/** The active connection; what the platform doesn't give stays null. */
data class ConnectionContext(
    val type: String,
    val localLinkRxMbps: Int? = null,
    val localLinkTxMbps: Int? = null,
    val wifiFrequencyMHz: Int? = null,
    val wifiBand: String? = null,
    val duplex: String? = null,
    val downstreamKbps: Int? = null,
    val upstreamKbps: Int? = null
) {
    companion object {
        // At the values of NetworkCapabilities.TRANSPORT_*.
        private val transports = listOf("CELLULAR", "WIFI", "BLUETOOTH", "ETHERNET", "VPN")

        /**
         * Zero or negative readings become null, so a link speed of 0 or -1 reads as unknown.
         */
        private fun known(value: Int?) = value?.takeIf { it > 0 }

        fun read(context: Context): ConnectionContext {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no capabilities, the type is NONE and every other field is
            // null.
            val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return ConnectionContext("NONE")
            val type = transports.indices.firstOrNull(caps::hasTransport)?.let { transports[it] } ?: "OTHER"
            @Suppress("DEPRECATION")
            val wifi = if (type == "WIFI") (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo else null
            // Frequencies in MHz map to bands: 2412 gives 2.4 GHz, 5180 gives 5 GHz and 5955 gives
            // 6 GHz. Values between the ranges, such as 5910, or no Wi-Fi at all give null.
            val band = when (wifi?.frequency) {
                in 2400..2500 -> "2.4 GHz"
                in 4900..5900 -> "5 GHz"
                in 5925..7125 -> "6 GHz"
                else -> null
            }
            return ConnectionContext(type, known(wifi?.rxLinkSpeedMbps), known(wifi?.txLinkSpeedMbps), known(wifi?.frequency), band,
                wifi?.let { "HALF" }, known(caps.linkDownstreamBandwidthKbps), known(caps.linkUpstreamBandwidthKbps))
        }
    }
}
