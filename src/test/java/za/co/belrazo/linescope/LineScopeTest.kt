/*
 * Robolectric tests drive MainActivity against a local HTTPS server and check
 * ConnectionContext.read against shadowed connectivity and Wi-Fi services. They also call the
 * engine's diagnose and compare functions directly. The shared helpers work in sequence: started
 * builds the activity, press clicks Run and advances the main looper until Run is enabled again,
 * and shown reads the path view's state. Launch runs the same flow against the site given in the
 * "site" system property and prints what the screen shows.
 */
package za.co.belrazo.linescope

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiManager
import android.os.*
import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.*
import lanvatia.Lanvatia
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class LineScopeTest {
    // Created on first use, so a test that never touches it builds no activity.
    private val activity by lazy { started() }

    // Starts a server on a free port that answers every path with the given status and no body
    // after a 100 ms sleep, and returns its URL. The default SSL socket factory is replaced for
    // the whole process so HttpsURLConnection accepts this key store's certificate.
    private fun localSite(status: Int = 200): String {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(LineScopeTest::class.java.getResourceAsStream("/localhost.p12"), password) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system choose a free port, which address.port reads back.
        return HttpsServer.create(InetSocketAddress("localhost", 0), 0).run {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { SystemClock.sleep(100); it.sendResponseHeaders(status, -1); it.close() }
            start()
            "https://localhost:${address.port}/"
        }
    }

    @Test
    fun runsTheSiteToTheDiagnosis() {
        assertEquals("LineScope 0.3.5-rc3-private · engine 0.3.5-rc3-private · linescope-v0.3", activity.versions.text)
        activity.site.setText(localSite())
        press(activity)
        // A reachable site is expected to end at the JHB SERVER stage, not failed.
        assertEquals("JHB SERVER" to false, shown(activity.path))
        val text = activity.result.text.toString()
        assertTrue(text.startsWith("reached JHB SERVER in ") && "\"available_capabilities\": [\n" in text)
        // The second press has a previous report, so the comparison line must appear.
        press(activity)
        assertTrue("Compared with the run before: {" in activity.result.text)
        // A 404 from the same server still produces these timings rather than an error.
        assertEquals(Timing(0.0, 0.0, 0.0, 100.0, 100.0), Diagnostics.website(localSite(404)))
    }

    @Test
    fun aSiteThatIsNotHttpsFailsAtTheIsp() {
        // An empty URL cannot be parsed, so the run is diagnosed as failing at the ISP stage with
        // the parse error first in the result.
        activity.site.setText("")
        press(activity)
        assertEquals("ISP" to true, shown(activity.path))
        assertTrue(activity.result.text.startsWith("no protocol: \n"))
        // A plain http URL fails a require check, so its error is Kotlin's default "Failed
        // requirement." message.
        assertEquals("Failed requirement.", Diagnostics.website("http://localhost/").error)
    }

    @Test
    fun readsTheConnection() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the Wi-Fi transport is set, so read takes the Wi-Fi branch. The unset tx speed is
        // expected as null.
        val caps = shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        val wifi = ShadowWifiInfo.newInstance().apply { rxLinkSpeedMbps = 866 }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        // One frequency from each band range, each checked against its label.
        for ((frequency, band) in listOf(2412 to "2.4 GHz", 5180 to "5 GHz", 5955 to "6 GHz")) {
            shadowOf(wifi).setFrequency(frequency)
            assertEquals(ConnectionContext("WIFI", 866, null, frequency, band, "HALF"), ConnectionContext.read(app))
        }
        // With no active default network, read must return the bare NONE context.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        assertEquals(ConnectionContext("NONE"), ConnectionContext.read(app))
    }

    @Test
    fun diagnosesAndComparesReports() {
        assertEquals("""{"failed":true,"stage":0,"summary":"no network connection"}""", Lanvatia.diagnose("""{"connection_type":"NONE"}"""))
        assertTrue("\"timed out 📡\"" in Lanvatia.diagnose("""{"http_tls_measurement":{"error":"timed out 📡"}}"""))
        assertEquals("unexpected end of JSON input", assertThrows(Exception::class.java) { Lanvatia.diagnose("{") }.message)
        val first = """{"http_tls_measurement":{"dns_ms":1,"tls_handshake_ms":3,"total_ms":10}}"""
        val second = """{"http_tls_measurement":{"dns_ms":1.5,"tls_handshake_ms":5,"total_ms":12}}"""
        // Each field is the second value minus the first, and fields missing from both reports
        // give 0. For example, dns 1 against 1.5 gives 0.5, and total 10 against 12 gives 2 with
        // faster set to first.
        assertEquals("""{"dns_ms":0.5,"faster":"first","tcp_connect_ms":0,"tls_handshake_ms":2,"total_ms":2,"ttfb_ms":0}""",
            Lanvatia.compareConnections(first, second))
        assertTrue(""""faster":"second"""" in Lanvatia.compareConnections(second, first))
        assertTrue(""""faster":"same"""" in Lanvatia.compareConnections(first, first))
    }
}

/** The README's start command. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = started()
        activity.site.setText(System.getProperty("site", ""))
        press(activity)
        listOf(activity.versions, activity.site, activity.result).forEach { println(it.text) }
        println("Path: " + shown(activity.path))
    }
}

/**
 * setup takes the activity through create, start and resume so onCreate has built its views.
 */
fun started() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Presses Run and waits, moving the clock on with real time. */
fun press(activity: MainActivity) {
    // The loop sleeps in real time so the background thread can progress. idleFor then runs the
    // runOnUiThread posts waiting on the main looper, including the one that re-enables Run.
    activity.run.performClick()
    while (!activity.run.isEnabled) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * Returns the active stage's label and the failed flag, read by reflection from the private fields
 * labels, active and failed, so it depends on those names.
 */
fun shown(path: DiagnosticPathView): Pair<String, Boolean> {
    fun field(name: String) = path.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(path)
    return (field("labels") as Array<*>)[field("active") as Int] as String to (field("failed") as Boolean)
}
