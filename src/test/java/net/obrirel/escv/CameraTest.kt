/*
 * Robolectric tests of the camera screen, fed with synthetic frames from Sheet. One scan must show
 * the read answers, let a tap change an answer, import the result into the stored test and then
 * offer to overwrite it. A sheet with an unknown ID must never be taken up. The filter menu and
 * its dialogs must clamp their values and save them to ESCV.ini. Each test starts from freshStart
 * with camera permission granted, so the app's globals hold only what the test stores.
 */
package net.obrirel.escv

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertFalse
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * One entry per question of the ten-question sheet: letters are filled boxes, a '-' before a
     * letter cancels it, and an empty entry is a blank question.
     */
    private val marks = listOf("A", "C", "", "E", "BD", "-BB", "-AAC", "D", "B", "-CC")

    @Before
    fun setUp() {
        freshStart()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun openCamera(): CameraActivity {
        // Both questionnaires have the right answers ACBEDACBED; the scans carry ID 17, and 18
        // only fills the test.
        storeTests(testInfo("3A", "1.01", "Fractions", questionnaire(17, "ACBEDACBED"), questionnaire(18, "ACBEDACBED")))
        val main = launchApp()
        main.findViewById<ListView>(R.id.lstTests).performItemClick(null, 0, 0)
        main.findViewById<ImageButton>(R.id.btnStartCamera).performClick()
        // Robolectric starts no camera, so the frame size is passed by hand and matches the 1920 x
        // 1080 frames that Sheet draws.
        return follow(main, CameraActivity::class.java).also { it.onCameraViewStarted(1920, 1080) }
    }

    /** Feeds frames of [sheet] as the camera would, until the results show or [frames] have gone. */
    private fun scan(camera: CameraActivity, sheet: Sheet, frames: Int = 12): Boolean {
        val table = camera.findViewById<TableLayout>(R.id.tblCamera)
        // The loop stops as soon as the results table turns visible and reports false if it never
        // does within the given frames.
        repeat(frames) {
            camera.onCameraFrame(sheet.frame())
            if (table.visibility == View.VISIBLE) return true
        }
        return false
    }

    @Test
    fun scanReadsTheSheetCorrectsAndImportsIt() {
        val camera = openCamera()
        assertTrue(scan(camera, Sheet(17, marks)))
        val text = camera.findViewById<TextView>(R.id.txtCamera)
        assertTrue(text.text.toString(), text.text.contains("ID: 017 (Rossi, Anna)"))
        assertTrue(text.text.contains("AC_E×._CDB_"))
        assertTrue(text.text.contains("Points = 4/10"))
        val button = camera.findViewById<Button>(R.id.btnGetAnswers)
        // Before this sheet is imported, the button offers import; after the import the same sheet
        // shows overwrite instead, as checked further down.
        assertEquals(app.getString(R.string.btn_verticalImport), button.text)

        // a tap on answer B of question 3 gives that answer, and the points follow
        tap(camera.findViewById(R.id.imgRectified), 885f, 1078f)
        assertTrue(text.text.toString(), text.text.contains("ACBE×._CDB_") && text.text.contains("Points = 5/10"))

        // Importing stores the corrected answers in the first questionnaire, where the question
        // shown as × holds 0. It also saves the scan image, writes the list with its imageUri to
        // TestInfo.json and hides the results table so that scanning goes on.
        button.performClick()
        val imported = tests[0].testData.contents[0]
        assertEquals(DataStatus.NEW_DATA_IMPORTED_BY_ANDROID, imported.status)
        assertEquals("ACBE0_CDB_", imported.givenAnswers)
        assertTrue(uriExists(imported.imageUri, app))
        assertTrue(File(app.filesDir, "TestInfo.json").readText().contains("\"imageUri\":\"${imported.imageUri}\""))
        assertEquals(View.INVISIBLE, camera.findViewById<View>(R.id.tblCamera).visibility)

        // scanning resumes; the same sheet now offers to overwrite, and Cancel keeps the data
        assertTrue(scan(camera, Sheet(17, marks)))
        assertEquals(app.getString(R.string.btn_verticalOverwrite), button.text)
        camera.findViewById<Button>(R.id.btnCancel).performClick()
        assertEquals("ACBE0_CDB_", tests[0].testData.contents[0].givenAnswers)
    }

    @Test
    fun aSheetWhoseIdIsNotInTheTestIsNeverTakenUp() {
        // ID 99 matches no questionnaire of the test, so eight frames pass without the results
        // table ever showing.
        assertFalse(scan(openCamera(), Sheet(99, marks), 8))
    }

    @Test
    fun menuTogglesFiltersAndKeepsDialogValuesInBounds() {
        var camera = openCamera()
        val menu = shadowOf(camera).optionsMenu
        shadowOf(camera).clickMenuItem(R.id.mnuStretchHistogram)
        // The toggle reaches the menu only after the main looper has run, and onPrepareOptionsMenu
        // is called by hand because the test has no menu redraw to rely on.
        shadowOf(Looper.getMainLooper()).idle()
        camera.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.mnuStretchHistogram).isChecked && settings.cameraFilterStretchHistogram)
        // The letters in the bracket are positional, and a dash marks a filter that is off.
        assertEquals("Apply filters [AS-]", menu.findItem(R.id.mnuApplyFilters).title.toString())
        // Typed power values are kept to one decimal (3.14159 becomes 3.1); an empty field keeps
        // the last value, a comma is read as the decimal point, and 100 is capped at 42.
        for ((typed, kept) in listOf("3.14159" to 3.1, "" to 3.1, "2,5" to 2.5, "100" to 42.0)) {
            shadowOf(camera).clickMenuItem(R.id.mnuContrastAdjustment)
            latestDialog().findViewById<EditText>(R.id.txtPowerHistogram)!!.setText(typed)
            press()
            assertEquals(kept, settings.cameraFilterPowerHistogram, 0.0)
        }
        // Stability works the same way with whole numbers: 1 ends up as 2, empty keeps 2, and 100
        // is capped at 42.
        for ((typed, kept) in listOf("1" to 2, "" to 2, "100" to 42)) {
            shadowOf(camera).clickMenuItem(R.id.mnuStability)
            latestDialog().findViewById<EditText>(R.id.txtStability)!!.setText(typed)
            press()
            assertEquals(kept, settings.minIDStability)
        }
        // Autogamma is switched off last, so the settings read back below show it as false.
        shadowOf(camera).clickMenuItem(R.id.mnuAutogamma)

        // saved to ESCV.ini and read back on the next start
        freshStart()
        camera = openCamera()
        // Comparing with a PermanentSettings that sets only these four values shows that every
        // other field still holds its default after the reload.
        assertEquals(PermanentSettings(cameraFilterAutogamma = false, cameraFilterPowerHistogram = 42.0,
            cameraFilterStretchHistogram = true, minIDStability = 42), settings)
        camera.onPrepareOptionsMenu(shadowOf(camera).optionsMenu)
        assertEquals("Apply filters [-SC]", shadowOf(camera).optionsMenu.findItem(R.id.mnuApplyFilters).title.toString())
    }
}
