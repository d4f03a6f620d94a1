/*
 * Robolectric tests of the about screen, reached through the main screen's menu. One test checks
 * the title, version and thanks texts. The other follows the ReadMe button to the PDF viewer and
 * then reads the same asset back through the content provider, comparing it byte for byte with the
 * bundled asset.
 */
package net.obrirel.escv

import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Each test launches the main screen first, so the about screen is built from the intent that
     * the menu click actually fired.
     */
    private fun about(): AboutActivity {
        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.mnuAbout)
        return follow(main, AboutActivity::class.java)
    }

    @Test
    fun aboutShowsVersionAndThanks() {
        val about = about()
        assertEquals("About ESCV 1.6.0 for Android", about.supportActionBar!!.title)
        assertEquals("Version 1.6.0", about.findViewById<TextView>(R.id.txtVersion).text)
        assertEquals("Thanks to: n/a", about.findViewById<TextView>(R.id.txtThanks).text)
    }

    @Test
    fun readMeOpensInPdfViewActivityAndTheProviderServesIt() {
        val about = about()
        about.findViewById<Button>(R.id.cmdReadMe).performClick()
        // The click only records the intent, so the test resolves it against the manifest itself
        // to show that the app's own viewer claims the PDF type.
        val intent = shadowOf(about).nextStartedActivity
        assertEquals("application/pdf", intent.type)
        val viewer = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(PdfViewActivity::class.java.name, viewer.name)
        val pdf = Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup().get()
        assertNotNull(pdf.findViewById<PDFView>(R.id.pdfView))

        val readMe = app.getString(R.string.ass_readMe)
        // The uri's last segment is the asset name taken from resources, which the provider copies
        // to cache before opening it; the leading %PDF bytes show that a real PDF came through.
        val served = app.contentResolver.openInputStream(Uri.parse("content://net.obrirel.escv.provider/$readMe"))!!.use { it.readBytes() }
        assertArrayEquals(app.assets.open(readMe).use { it.readBytes() }, served)
        assertTrue(String(served).startsWith("%PDF"))
    }
}
