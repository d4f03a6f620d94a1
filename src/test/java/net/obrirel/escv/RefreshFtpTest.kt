/*
 * Robolectric tests of refreshing the test list from a real FTP server on the loopback address,
 * whose tree holds course folders with ESCVtest folders inside. The refresh must list the tests
 * and save them together with each course's averages page. The averages screen must link every
 * course and lead back to its index. An empty server must leave the stored list in place, and
 * incomplete settings must open the settings screen. Each test starts its own server on a new
 * temporary folder and stops it afterwards, so no files carry over between tests.
 */
package net.obrirel.escv

import android.net.Uri
import android.Manifest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.ftpserver.FtpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshFtpTest {
    /**
     * TemporaryFolder deletes the server's home after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var home: File
    private lateinit var server: FtpServer

    @Before
    fun setUp() {
        freshStart()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        home = folder.newFolder("ftp")
        server = startFtpServer(home)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Four cases in one tree: a test with JSON data, an averages page for 3A only, an empty test
     * folder, and a test of another course with XML data.
     */
    private fun layOutSchool() {
        // The JSON is the same testData type the app reads, holding questionnaires 17 and 18,
        // which the list then counts as 2.
        val data = testInfo("3A", "1.01", "Fractions", questionnaire(17), questionnaire(18)).testData
        put(home, "school/3A/ESCVtest 1.01/TestData.json", Json.encodeToString(data))
        put(home, "school/3A/Averages.html", "<html><body>Averages of 3A</body></html>")
        File(home, "school/3A/ESCVtest 1.02").mkdirs()
        put(home, "school/3B/ESCVtest 2.01/TestData.xml", "<Test><Title>Old test</Title></Test>")
    }

    private fun startWithStored(vararg stored: TestInfo): AppCompatActivity {
        storeTests(*stored)
        return launchApp()
    }

    private fun refresh(main: AppCompatActivity) {
        // The refresh menu first asks for confirmation, which press accepts.
        shadowOf(main).clickMenuItem(R.id.mnuRefreshList)
        press()
    }

    private fun rows(main: AppCompatActivity): List<String> {
        val adapter = main.findViewById<ListView>(R.id.lstTests).adapter
        // Each row is condensed to course, test id, number of questionnaires and title, so one
        // string per test is enough to compare the whole list.
        return (0 until adapter.count).map { (adapter.getItem(it) as TestInfo).let { t ->
            "${t.courseName} ${t.testData.id} ${t.testData.contents.size} ${t.testData.title}" } }
    }

    @Test
    fun refreshListsTheServersTestsAndSavesThemWithTheAverages() {
        storeFtpSettings("school")
        layOutSchool()
        val main = startWithStored(testInfo("1C", "0.01", "Stored", questionnaire(1)))
        // The stored 1C test is replaced, not kept, so the list ends up with exactly the server's
        // three tests.
        refresh(main)
        waitUntil("the refreshed list") { rows(main).size == 3 }
        // The empty 1.02 folder shows 0 questionnaires and the title no data, and the title of the
        // XML test comes from its Title element.
        assertEquals(listOf("3A 1.01 2 Fractions", "3A 1.02 0 no data", "3B 2.01 0 Old test"), rows(main))
        assertEquals("/school/3A/ESCVtest 1.01", tests[0].path)
        // averages holds one course and page pair per Averages.html found, and 3B has none in this
        // tree.
        assertEquals("3A", averages.single().first)

        // freshStart clears the globals, so the list and the averages below can only come from
        // what the refresh saved to files.
        freshStart()
        val again = launchApp()
        assertEquals(3, rows(again).size)
        assertTrue(averages.single().second.contains("Averages of 3A"))
        assertTrue(again.findViewById<ImageButton>(R.id.btnShowAverages).isEnabled)
    }

    @Test
    fun averagesScreenShowsTheIndexEachCourseAndGoesBack() {
        storeFtpSettings("school")
        layOutSchool()
        // Adds a 3B page with a link back to index.html, so the index has a second course to list
        // and the back link can be followed.
        put(home, "school/3B/Averages.html", "<html><body>Averages of 3B <a href='index.html'>index</a></body></html>")
        val main = startWithStored(testInfo("1C", "0.01", "Stored", questionnaire(1)))
        refresh(main)
        waitUntil("the refreshed list") { rows(main).size == 3 }
        main.findViewById<ImageButton>(R.id.btnShowAverages).performClick()
        val web = follow(main, AveragesActivity::class.java).findViewById<WebView>(R.id.webView)
        // The index is loaded as data with a base URL rather than fetched, so the shadow keeps its
        // HTML for the checks.
        val index = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(index.contains("<a href=\"3A\">3A</a>") && index.contains("<a href=\"3B\">3B</a>"))
        assertTrue(!index.contains("Medie"))
        assertTrue(open(web, "3B").contains("Averages of 3B"))

        // from a selected test the screen opens on its course, and its htmlIndex goes back to the index
        main.findViewById<ListView>(R.id.lstTests).performItemClick(null, 0, 0)
        // Earlier started activities are cleared so that follow picks up only the one started by
        // the second click.
        shadowOf(main).clearNextStartedActivities()
        Thread.sleep(1000) // past the double-click guard
        main.findViewById<ImageButton>(R.id.btnShowAverages).performClick()
        val course = follow(main, AveragesActivity::class.java).findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(course).lastLoadDataWithBaseURL.data.contains("Averages of 3A"))
        // The course page's index link must reload exactly the HTML of the first index.
        assertEquals(index, open(course, "index.html"))
    }

    /** Follows a link of the page as the WebView would, and returns the page then shown. */
    private fun open(web: WebView, link: String): String {
        // The request carries the link under a fixed base URL, as a click on the loaded page would
        // resolve it.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://www.escv-home.example/$link")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // The client must claim the link itself by returning true and load the matching page as
        // data, instead of letting the WebView navigate.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    @Test
    fun refreshBranches() {
        // an empty server: the warning shows and the stored list stays
        storeFtpSettings()
        // Status 2 marks data not yet sent, which is what brings up the extra confirmation.
        val main = startWithStored(testInfo("1C", "0.01", "Stored", questionnaire(1, status = 2)))
        refresh(main)
        // unsent data: a second confirmation comes first
        val sure = latestDialog()
        assertEquals(app.getString(R.string.txt_reallySure), sure.findViewById<TextView>(R.id.txtMessage)!!.text)
        press()
        val header = main.findViewById<TextView>(R.id.txtTests)
        // Waiting for both conditions makes sure the header is read only once the refresh has
        // ended.
        waitUntil("the warning") { main.findViewById<ListView>(R.id.lstTests).isEnabled && header.text != app.getString(R.string.ui_refreshing) }
        assertEquals(app.getString(R.string.ui_warningNoTests), header.text)
        assertEquals(listOf("1C 0.01 1 Stored"), rows(main))

        // incomplete settings: the menu opens the settings screen
        settings.ftpPassword = ""
        // Clearing the password in the global settings is enough: the menu reads the settings when
        // clicked and, finding FTP incomplete, opens the settings screen instead of refreshing.
        shadowOf(main).clickMenuItem(R.id.mnuRefreshList)
        follow(main, FTPSettingsActivity::class.java)
    }
}
