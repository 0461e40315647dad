/*
 * Times DNS lookup, TCP connect, connection opening and first response for an HTTPS URL, returning
 * them as a Timing. It also serialises a Timing together with a ConnectionContext into an indented
 * JSON report with fixed version and capability fields. The two functions share no state, and a
 * caller passes the result of website into report.
 */
package za.co.belrazo.linescope

import android.os.SystemClock
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the versioned diagnostic report and measures HTTPS timings for a site.
 */
object Diagnostics {
    /**
     * Converts the nanoseconds elapsed since start into fractional milliseconds.
     */
    private fun ms(start: Long) = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0

    /**
     * toString(2) indents with two spaces, and org.json drops any key whose value is null, such as
     * a null error.
     */
    fun report(context: ConnectionContext, t: Timing): String = JSONObject()
        .put("schema_version", 3)
        .put("measurement_schema_version", "0.3.2")
        .put("diagnostic_algorithm_version", "linescope-v0.3")
        .put("agent_version", BuildConfig.VERSION_NAME)
        .put("platform", "ANDROID")
        .put("release_channel", BuildConfig.RELEASE_CHANNEL)
        .put("connection_type", context.type)
        .put("local_link", JSONObject()
            .put("rx_mbps", context.localLinkRxMbps)
            .put("tx_mbps", context.localLinkTxMbps)
            .put("wifi_frequency_mhz", context.wifiFrequencyMHz)
            .put("wifi_band", context.wifiBand)
            .put("duplex", context.duplex)
            .put("android_estimated_downstream_kbps", context.downstreamKbps)
            .put("android_estimated_upstream_kbps", context.upstreamKbps))
        .put("available_capabilities", JSONArray(listOf("DNS", "TCP", "TLS", "HTTPS", "TTFB", "REPORT")))
        .put("unavailable_capabilities", JSONArray(listOf("ICMP_PLATFORM_DEPENDENT", "TRACEROUTE_PLATFORM_DEPENDENT")))
        .put("http_tls_measurement", JSONObject()
            .put("dns_ms", t.dnsMs)
            .put("tcp_connect_ms", t.tcpMs)
            .put("tls_handshake_ms", t.tlsMs)
            .put("ttfb_ms", t.ttfbMs)
            .put("total_ms", t.totalMs)
            .put("error", t.error))
        .toString(2)

    fun website(raw: String): Timing {
        // DNS, TCP and TLS are timed per phase; TTFB and total are timed from the start of the run.
        val origin = SystemClock.elapsedRealtimeNanos()
        try {
            // require throws for a non-https URL, and the catch below turns that into a zero
            // timing.
            val u = URL(raw); require(u.protocol == "https")
            // The addresses are discarded, because only the time the lookup takes matters.
            val dns = SystemClock.elapsedRealtimeNanos(); InetAddress.getAllByName(u.host)
            val dnsMs = ms(dns)
            // This probe socket is closed at once. getPort gives -1 when the URL has no port, so
            // 443 is used instead.
            val tcp = SystemClock.elapsedRealtimeNanos(); Socket().use { it.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 443), 5000) }
            val tcpMs = ms(tcp)
            // With redirects off, the measurement covers the given URL and not a redirect target.
            val conn = u.openConnection() as HttpsURLConnection; conn.connectTimeout=5000; conn.readTimeout=10000; conn.instanceFollowRedirects=false
            // connect() opens its own connection, so this span includes that setup along with the
            // TLS handshake.
            val tls = SystemClock.elapsedRealtimeNanos(); conn.connect()
            val tlsMs = ms(tls)
            // responseCode blocks until the status line arrives, and because timing runs from
            // origin, TTFB also includes the separate DNS and TCP probes.
            val code = conn.responseCode; val ttfbMs = ms(origin)
            // Reading one byte waits for the body, so the total includes it.
            (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.read() }
            return Timing(dnsMs, tcpMs, tlsMs, ttfbMs, ms(origin))
        } catch (e: Exception) { return Timing(0.0, 0.0, 0.0, 0.0, ms(origin), e.message) }
    }
}
