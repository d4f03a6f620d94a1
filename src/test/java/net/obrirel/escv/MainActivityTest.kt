/*
 * Robolectric test of the main screen: both stored tests are listed, and the camera and view-data
 * buttons are enabled only while the test with a questionnaire is selected.
 */
package net.obrirel.escv

import android.Manifest
import android.widget.ImageButton
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        freshStart()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun startListsStoredTestsAndButtonsFollowTheSelection() {
        // The first test holds one questionnaire and the second none, so only the first gives the
        // buttons something to work on.
        storeTests(testInfo("3A", "1.01", "Fractions", questionnaire(5)), testInfo("3B", "1.02", ""))
        val main = launchApp()
        val list = main.findViewById<ListView>(R.id.lstTests)
        assertEquals(2, list.adapter.count)
        val camera = main.findViewById<ImageButton>(R.id.btnStartCamera)
        val viewData = main.findViewById<ImageButton>(R.id.btnViewData)
        assertFalse(camera.isEnabled)

        list.performItemClick(null, 0, 0)
        assertTrue(camera.isEnabled && viewData.isEnabled)
        assertEquals(0, options.selectedTestIndex)

        list.performItemClick(null, 1, 1)
        assertFalse(camera.isEnabled || viewData.isEnabled)
        // Selecting the test without questionnaires sets the index to -1 rather than 1, so no test
        // counts as selected.
        assertEquals(-1, options.selectedTestIndex)
    }
}
