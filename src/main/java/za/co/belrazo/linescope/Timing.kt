/*
 * Phase durations in milliseconds, with an optional failure message.
 */
package za.co.belrazo.linescope

data class Timing(
    val dnsMs: Double,
    val tcpMs: Double,
    val tlsMs: Double,
    val ttfbMs: Double,
    val totalMs: Double,
    val error: String? = null
)
