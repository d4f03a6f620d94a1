/*
 * Shows course averages in a WebView. It finds the course of the test passed in the intent; if
 * averages hold a page for that course, it opens directly on that page. Otherwise it opens an
 * index page built from an HTML asset template. A WebViewClient intercepts every link. The test's
 * index file returns to the built index, and a course name loads that course's stored HTML and
 * records the matching test. Any other URL goes to an external app. The shared lists tests and
 * averages are only read here; each averages entry pairs a course name with its HTML.
 */
package net.obrirel.escv

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.util.Scanner
import net.obrirel.escv.databinding.ActivityAveragesBinding

class AveragesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAveragesBinding
    /**
     * Index into tests of the test whose course page is showing, or -1 for none; the link handler
     * both reads and resets it.
     */
    private var testShown = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAveragesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title =
            "${getString(R.string.app_name)} - ${getString(R.string.btn_showAverages)}"
        val sourceTestIndex = intent.getIntExtra("TestIndex", -1)
        var startingLine = -1
        testShown = sourceTestIndex
        if (tests.indices.contains(sourceTestIndex)) {
            if (averages.isNotEmpty()) {
                var index = 0
                // There is no break, so if several entries share the course name, the last one
                // becomes the starting page.
                for (averageLine in averages) {
                    if (averageLine.first == tests[sourceTestIndex].courseName) {
                        startingLine = index
                    }
                    index++
                }
            }
        }
        // The language is inferred from which read-me asset name the string resources supply.
        val readMeItalian: Boolean = (getString(R.string.ass_readMe) == "ReadMe.IT.pdf")
        // An empty averages list selects the not-available template instead of the course index.
        val assetIndex = application.assets.open(
            if (averages.isEmpty()) "AveragesNotAvailable.template.html"
            else "AveragesIndex.template.html"
        ).bufferedReader().use { it.readText() }
        var htmlList = ""
        // Build the index page: keep the lines of the current language and expand the course line template
        val assetScanner = Scanner(assetIndex)
        // A line tagged EN or IT is kept, with its tag removed, only for the matching language. A
        // line holding the course template marker is emitted once per averages entry with the
        // course name filled in, so with two courses it yields two list lines. Untagged lines pass
        // through unchanged.
        while (assetScanner.hasNextLine()) {
            var eol = false
            val currentLine = assetScanner.nextLine()
            if (currentLine.contains("<!-- ESCV EN -->")) {
                eol = true
                if (!readMeItalian) htmlList += "${currentLine}\n".replace("<!-- ESCV EN -->", "")
            }
            if (currentLine.contains("<!-- ESCV IT -->")) {
                eol = true
                if (readMeItalian) htmlList += "${currentLine}\n".replace("<!-- ESCV IT -->", "")
            }
            if (currentLine.contains("<!-- ESCV List of Courses LineTemplate -->")) {
                eol = true
                for (averageLine in averages) {
                    val lineTemplate =
                        currentLine.replace("<!-- ESCV List of Courses LineTemplate -->", "")
                            .replace("<!-- ESCV Course -->", averageLine.first)
                    htmlList += "${lineTemplate}\n"
                }
            }
            if (!eol) htmlList += "${currentLine}\n"
        }
        assetScanner.close()
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // The base prefix is removed so that links inside the loaded pages compare as bare
                // file names.
                val requestFileName: String =
                    request.url.toString().replace("https://www.escv-home.example/", "")
                if (tests.indices.contains(testShown)) {
                    // A link to the shown test's index page returns to the built list and clears
                    // testShown.
                    if (requestFileName == tests[testShown].testData.htmlIndex) {
                        view.loadDataWithBaseURL(
                            "Https://www.escv-home.example", htmlList, "text/html", "UTF-8", null
                        )
                        testShown = -1
                        return true
                    }
                    // A link to the current course's own page is consumed without loading
                    // anything.
                    if (requestFileName == "${tests[testShown].courseName}.html")
                        return true
                }
                // The course name is matched against the whole request name. testShown is set to
                // the last test with that course name; if none matches, it keeps its previous
                // value.
                for (averageLine in averages) {
                    if (requestFileName == averageLine.first) {
                        for (index in tests.indices) {
                            if (tests[index].courseName == requestFileName) {
                                testShown = index
                            }
                        }
                        view.loadDataWithBaseURL(
                            "Https://www.escv-home.example", averageLine.second, "text/html", "UTF-8", null
                        )
                        return true
                    }
                }
                // Any other link opens in an external app, and returning true stops the WebView
                // from loading it itself.
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
        }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.setDisplayZoomControls(false)
        binding.webView.loadDataWithBaseURL(
            "Https://www.escv-home.example",
            if (startingLine >= 0) averages[startingLine].second else htmlList,
            "text/html", "UTF-8", null
        )
    }
}
