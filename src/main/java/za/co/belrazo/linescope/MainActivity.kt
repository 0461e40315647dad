/*
 * One screen, built in code, runs a diagnosis on a background thread each time Run is pressed.
 * Each run reads the connection, times the entered site and passes the report to the engine. Back
 * on the UI thread it shows the diagnosed stage on the path view, then the summary, a comparison
 * with the previous run and the raw report.
 */
package za.co.belrazo.linescope

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.*
import lanvatia.Lanvatia
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Tests read and drive these views directly.
     */
    lateinit var versions: TextView
    lateinit var site: EditText
    lateinit var run: Button
    lateinit var path: DiagnosticPathView
    lateinit var result: TextView
    /**
     * Report from the last finished run. It is null until the first run ends, so the first result
     * has no comparison.
     */
    private var previousReport: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        versions = TextView(this).apply {
            text = "LineScope ${BuildConfig.VERSION_NAME} · engine ${Lanvatia.version()} · ${Lanvatia.algorithmVersion()}"
        }
        site = EditText(this).apply { setText(BuildConfig.PROBE_URL) }
        run = Button(this).apply { text = "Run"; setOnClickListener { runDiagnosis() } }
        path = DiagnosticPathView(this)
        result = TextView(this)
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.linescope_brand) })
            addView(versions)
            addView(site)
            addView(run)
            addView(path, MATCH_PARENT, 190)
            addView(result)
        }
        setContentView(ScrollView(this).apply { addView(screen) })
    }

    private fun runDiagnosis() {
        val url = site.text.toString()
        // Run stays disabled until the result is shown, which prevents overlapping runs. The test
        // helper press waits on this flag.
        run.isEnabled = false
        path.showStage(0)
        // Connection reads, the site timing and engine calls run off the main thread, and every
        // view change goes through runOnUiThread.
        Thread {
            val connection = ConnectionContext.read(this)
            runOnUiThread { path.showStage(1) }
            runOnUiThread { path.showStage(2) }
            val report = Diagnostics.report(connection, Diagnostics.website(url))
            val diagnosis = JSONObject(Lanvatia.diagnose(report))
            runOnUiThread {
                path.showStage(diagnosis.getInt("stage"), diagnosis.getBoolean("failed"))
                // The comparison is built before previousReport is replaced, so it sets the
                // previous run against this one.
                val comparison = previousReport?.let { "Compared with the run before: " + Lanvatia.compareConnections(it, report) }
                previousReport = report
                // listOfNotNull drops the missing comparison on the first run, and the parts are
                // separated by blank lines.
                result.text = listOfNotNull(diagnosis.getString("summary"), comparison, report).joinToString("\n\n")
                run.isEnabled = true
            }
        }.start()
    }
}
