/*
 * Drives the app under Robolectric through two screens: the questionnaire list with its rectified
 * sheet image, where a tap on the image changes an answer, and the send screen, which uploads
 * images and data to a folder on an FTP server. Three tests build their state with start, which
 * stores one test holding a scanned questionnaire 17 with a white JPEG in the media store and an
 * unscanned 18, then launches the app. The send tests that expect success run an FTP server over a
 * temporary folder, which tearDown stops.
 */
package net.obrirel.escv

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ortiz.touchview.TouchImageView
import java.io.File
import org.apache.ftpserver.FtpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewDataAndSendTest {
    /**
     * The annotation goes on the getter so JUnit finds the rule; the folder is deleted after each
     * test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Stays null in tests that start no server, so tearDown's safe call skips them.
     */
    private var server: FtpServer? = null

    @Before
    fun setUp() {
        freshStart()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /** A rectified sheet image in the media store, as CameraActivity saves it. */
    private fun scannedImage(): String {
        // The successful send test later looks for ID017.jpg in the uploaded folder.
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "ID017.jpg") }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // A white page this large holds every pixel the view test checks, so any coloured pixel
        // there comes from the marks the view draws.
        val bitmap = Bitmap.createBitmap(1846, 2716, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        app.contentResolver.openOutputStream(uri, "wt")!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 42, it) }
        return uri.toString()
    }

    /** Starts the app with a test whose questionnaire 17 was scanned (status [status]) and 18 was not. */
    private fun start(status: Int): AppCompatActivity {
        // With key ACBEDACBED and answers AC_E0_CDB_, only questions 1, 2, 4 and 7 match, the 4/10
        // the first list row shows.
        val scanned = questionnaire(17, "ACBEDACBED", status, "AC_E0_CDB_").copy(imageUri = scannedImage())
        assessPoints(scanned.givenAnswers, scanned, testInfo("3A", "1.01", "Fractions", scanned))
        // Questionnaire 18 keeps its defaults and has no image, which makes the send row show 1/2.
        storeTests(testInfo("3A", "1.01", "Fractions", scanned, questionnaire(18, "ACBEDACBED")))
        return launchApp()
    }

    /**
     * Builds a fresh row with no view to reuse, so each call reads the adapter's current data;
     * after the answer change the same call shows the new status and points.
     */
    private fun rowText(list: ListView, i: Int) =
        (list.adapter.getView(i, null, list).findViewById<TextView>(R.id.txtData)).text.toString()

    /**
     * Coordinates are bitmap pixels of the drawable the view shows now.
     */
    private fun shownPixel(image: TouchImageView, x: Int, y: Int) = (image.drawable as BitmapDrawable).bitmap.getPixel(x, y)

    @Test
    fun viewDataShowsQuestionnairesAndAnAnswerChangeIsSaved() {
        val main = start(DataStatus.RECEIVED_FROM_WINDOWS_WITH_DATA)
        // A test must be selected before View Data opens it.
        main.findViewById<ListView>(R.id.lstTests).performItemClick(null, 0, 0)
        main.findViewById<ImageButton>(R.id.btnViewData).performClick()
        val view = follow(main, ViewDataActivity::class.java)
        assertEquals("ESCV - 3A 1.01 (10 questions): Fractions", view.supportActionBar!!.title)
        val list = view.findViewById<ListView>(R.id.lstQuestionnaires)
        // ☑ marks a scanned questionnaire and ⦸ an unscanned one, each followed by a no-break
        // space.
        assertTrue(rowText(list, 0).startsWith("☑\u00a0ID:017 Rossi, Anna"))
        assertTrue(rowText(list, 0).contains("[ACBED.ACBED]") && rowText(list, 0).contains("Points = 4/10"))
        assertTrue(rowText(list, 1).startsWith("⦸\u00a0ID:018"))
        val image = view.findViewById<TouchImageView>(R.id.imgRectified)

        // Row 1 is questionnaire 18, which has no image, so a placeholder picture is shown.
        list.performItemClick(null, 1, 1)
        assertEquals(0xFFE57373.toInt(), shownPixel(image, 5, 5)) // NoImage.png

        list.performItemClick(null, 0, 0)
        // boxes 30 px around the centres: q1 right (green), q3 empty (blue), q5 two marks (red)
        assertEquals(Color.GREEN, shownPixel(image, 780, 836))
        assertEquals(Color.BLUE, shownPixel(image, 780, 1078))
        assertEquals(Color.RED, shownPixel(image, 780, 1317))

        // a tap on answer B of question 3
        tap(image, 885f, 1078f)
        // The tap lies on question 3's row (y 1078), right of the boxes at x 780, where answer B
        // is read.
        val changed = tests[0].testData.contents[0]
        // Question 3 changes from _ to B and the questionnaire counts as newly imported again.
        assertEquals("ACBE0_CDB_" to DataStatus.NEW_DATA_IMPORTED_BY_ANDROID, changed.givenAnswers to changed.status)
        // B matches the key's third letter, adding question 3 to the four matches: 5 points.
        assertEquals(5, changed.points)
        // The change is written to TestInfo.json at once, not only kept in memory.
        assertTrue(File(app.filesDir, "TestInfo.json").readText().contains("ACBE0_CDB_"))
        assertTrue(rowText(list, 0).contains(app.getString(R.string.ui_status2)) && rowText(list, 0).contains("Points = 5/10"))
        // Question 3's green mark now sits at x 855 on the same row.
        assertEquals(Color.GREEN, shownPixel(image, 855, 1078))
    }

    private fun openSend(): AppCompatActivity {
        // The FTP folder and a questionnaire in NEW_DATA_IMPORTED_BY_ANDROID are set up before
        // launch, which is when the test expects Send Data to be enabled.
        storeFtpSettings("school")
        val main = start(DataStatus.NEW_DATA_IMPORTED_BY_ANDROID)
        assertTrue(shadowOf(main).optionsMenu.findItem(R.id.mnuSendData).isEnabled)
        shadowOf(main).clickMenuItem(R.id.mnuSendData)
        return follow(main, SendActivity::class.java)
    }

    /**
     * Gives course, ID, questionnaires count, title and the checkbox state as text; index 3
     * becomes ui_noTestsToSend once nothing is left to send.
     */
    private fun row(send: AppCompatActivity): List<String> {
        val list = send.findViewById<ListView>(R.id.lstSend)
        val row = list.adapter.getView(0, null, list)
        return listOf(R.id.txtCourse, R.id.txtID, R.id.txtQuestionnaires, R.id.txtTitle).map { row.findViewById<TextView>(it).text.toString() } +
            row.findViewById<CheckBox>(R.id.chkSend).isChecked.toString()
    }

    @Test
    fun sendUploadsImagesAndDataAndMarksThemSent() {
        val home = folder.newFolder("ftp")
        // The course and test folder must exist under the server's school folder before sending.
        val testDir = File(home, "school/3A/ESCVtest 1.01").apply { mkdirs() }
        server = startFtpServer(home)
        val send = openSend()
        val button = send.findViewById<Button>(R.id.btnSend)
        assertEquals(listOf("3A", "1.01", "1/2", "Fractions", "true"), row(send))
        val list = send.findViewById<ListView>(R.id.lstSend)
        // Each click toggles the tick; with none ticked the send button is disabled, and the
        // second click ticks it again.
        list.performItemClick(null, 0, 0)
        assertEquals("false", row(send)[4])
        assertFalse(button.isEnabled)
        list.performItemClick(null, 0, 0)

        button.performClick()
        // Sending runs in the background, so the test polls until the list is empty.
        waitUntil("the sending") { row(send)[3] == app.getString(R.string.ui_noTestsToSend) }
        assertFalse(button.isEnabled)
        assertTrue(File(testDir, "ID017.jpg").length() > 0)
        assertTrue(File(testDir, "TestData.Android.json").readText().contains("\"status\":3"))
        assertEquals(DataStatus.NEW_DATA_SENT_TO_WINDOWS, tests[0].testData.contents[0].status)
        // TestInfo.json can be written after the in-memory status changes, so it is awaited on its
        // own.
        waitUntil("TestInfo.json") { File(app.filesDir, "TestInfo.json").readText().contains("\"status\":3") }
    }

    @Test
    fun testsSentTogetherEachUploadTheirOwnData() {
        val home = folder.newFolder("ftp")
        server = startFtpServer(home)
        storeFtpSettings("school")
        val scanned = questionnaire(17, status = DataStatus.NEW_DATA_IMPORTED_BY_ANDROID).copy(imageUri = scannedImage())
        // Two tests in different courses, each with one questionnaire to send.
        storeTests(testInfo("3A", "1.01", "Fractions", scanned), testInfo("3B", "2.01", "Decimals", scanned.copy(qID = 18)))
        val dirs = listOf("3A/ESCVtest 1.01", "3B/ESCVtest 2.01").map { File(home, "school/$it").apply { mkdirs() } }
        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.mnuSendData)
        val send = follow(main, SendActivity::class.java)
        send.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil("the sending") { row(send)[3] == app.getString(R.string.ui_noTestsToSend) }
        // Each folder holds its own test's title, so the two data files are not mixed.
        assertTrue(File(dirs[0], "TestData.Android.json").readText().contains("\"title\":\"Fractions\""))
        assertTrue(File(dirs[1], "TestData.Android.json").readText().contains("\"title\":\"Decimals\""))
    }

    @Test
    fun aFailedSendKeepsTheQuestionnairesUnsent() {
        // Nothing listens, so the connection fails.
        val send = openSend() // no FTP server runs
        send.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil("the result") { ShadowToast.getTextOfLatestToast()?.contains(app.getString(R.string.ui_sendJsonNoFramesNo)) == true }
        assertEquals(DataStatus.NEW_DATA_IMPORTED_BY_ANDROID, tests[0].testData.contents[0].status)
        // The questionnaire is still counted as waiting to be sent.
        assertEquals("1/2", row(send)[2])
    }
}
