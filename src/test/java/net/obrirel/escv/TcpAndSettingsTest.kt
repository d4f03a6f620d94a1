/*
 * Robolectric tests of refreshing over TCP and of the FTP/TCP settings screen. A loopback server
 * socket plays the desktop program: a daemon thread answers every connection with the current
 * answer string and closes it. Each test therefore only sets answer and the TCP settings before
 * starting the app. The settings test switches between the FTP and TCP sides, checks which fields
 * are faded, clamps the port and runs both connection checks. It then reopens the screen after a
 * fresh start to see the saved values.
 */
package net.obrirel.escv

import android.Manifest
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TcpAndSettingsTest {
    /** The desktop program's side: answers each connection with [answer] and closes. */
    private val desktop = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * JUnit builds a new instance for each test, so every test gets its own socket on a free port
     * chosen by the system (port 0), which localPort reads back. The default answer is an empty
     * JSON list of tests.
     */
    private var answer = "[]"

    @Before
    fun setUp() {
        freshStart()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        thread(isDaemon = true) {
            // Once the socket is closed, accept throws; runCatching swallows that exception and
            // the isClosed check ends the loop. Writing the answer and closing is all the app sees
            // of the connection.
            while (!desktop.isClosed) runCatching { desktop.accept().use { it.getOutputStream().write(answer.toByteArray()) } }
        }
    }

    @After
    fun tearDown() = desktop.close()

    /**
     * Only the address and port are set here; every other setting keeps its PermanentSettings
     * default.
     */
    private fun storeTcpSettings(address: String, port: Int = desktop.localPort) =
        File(app.filesDir, "ESCV.ini").writeText(Json.encodeToString(PermanentSettings(tcpAddress = address, tcpPort = port)))

    private fun start(): AppCompatActivity {
        // Status 2 marks unsent data, which adds the second confirmation that refreshed presses
        // through.
        storeTests(testInfo("1C", "0.01", "Stored", questionnaire(1, status = 2)))
        return launchApp()
    }

    private fun refreshed(main: AppCompatActivity): List<String> {
        shadowOf(main).clickMenuItem(R.id.mnuRefreshList)
        press()
        press() // unsent data: really sure
        val list = main.findViewById<ListView>(R.id.lstTests)
        waitUntil("the refresh") { list.isEnabled && main.findViewById<TextView>(R.id.txtTests).text != app.getString(R.string.ui_refreshing) }
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as TestInfo).testData.title }
    }

    @Test
    fun refreshOverTcpListsTheDesktopsTests() {
        answer = Json.encodeToString(listOf(testInfo("3A", "1.01", "Fractions", questionnaire(17)), testInfo("3B", "2.01", "Decimals", questionnaire(21))))
        storeTcpSettings("127.0.0.1")
        val main = start()
        assertFalse(shadowOf(main).optionsMenu.findItem(R.id.mnuSendData).isEnabled)
        // The refresh replaces the stored test with the two tests the desktop sent, in the order
        // sent, and saves them to TestInfo.json.
        assertEquals(listOf("Fractions", "Decimals"), refreshed(main))
        assertTrue(File(app.filesDir, "TestInfo.json").readText().contains("Decimals"))
    }

    @Test
    fun refreshOverTcpBranches() {
        // the desktop program is down: the warning shows and the stored list stays
        storeTcpSettings("127.0.0.1")
        // The socket is closed before the app starts, so the connection is refused and the stored
        // list must stay as it was.
        desktop.close()
        val main = start()
        assertEquals(listOf("Stored"), refreshed(main))
        assertEquals(app.getString(R.string.ui_warningNoTests), main.findViewById<TextView>(R.id.txtTests).text)
        // no address: the menu opens the settings screen
        settings.tcpAddress = ""
        // With an empty address, the refresh menu opens the settings screen instead of connecting.
        shadowOf(main).clickMenuItem(R.id.mnuRefreshList)
        follow(main, FTPSettingsActivity::class.java)
    }

    /**
     * Being disabled is not enough: the view must also carry the DISABLED_ALPHA value of T.
     */
    private fun faded(v: View) = !v.isEnabled && v.alpha == T.DISABLED_ALPHA

    @Test
    fun settingsScreenSwitchesSidesSavesFieldsAndChecks() {
        val main = start()
        shadowOf(main).clickMenuItem(R.id.mnuFTPSettings)
        var screen = follow(main, FTPSettingsActivity::class.java)
        // With default settings, the screen opens on the TCP side, with the FTP fields faded.
        assertTrue(faded(screen.findViewById(R.id.txtFTPHost)) && screen.findViewById<View>(R.id.txtTCPHost).isEnabled)
        screen.findViewById<RadioButton>(R.id.chkFTPEnable).performClick()
        // The radio button writes useTCP into the global settings at once.
        assertFalse(settings.useTCP)
        assertTrue(screen.findViewById<View>(R.id.cmdFTPCheck).isEnabled && faded(screen.findViewById(R.id.cmdTCPCheck)))
        screen.findViewById<EditText>(R.id.txtFTPHost).setText("127.0.0.1")
        screen.findViewById<EditText>(R.id.txtFTPUsername).setText("teacher")
        screen.findViewById<EditText>(R.id.txtFTPPassword).setText("secret")
        val show = screen.findViewById<Button>(R.id.cmdShowFTPPassword)
        show.performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, screen.findViewById<EditText>(R.id.txtFTPPassword).inputType)
        assertTrue(faded(show))
        // nothing listens on FTP's port here
        val ftpCheck = screen.findViewById<Button>(R.id.cmdFTPCheck)
        // No FTP server runs in this test, so the check fails; its button is re-enabled when the
        // check ends and then shows the FTP error text.
        ftpCheck.performClick()
        waitUntil("the FTP check") { ftpCheck.isEnabled }
        assertTrue(ftpCheck.text.startsWith(app.getString(R.string.ui_errorFTP)))

        screen.findViewById<RadioButton>(R.id.chkTCPEnable).performClick()
        assertTrue(settings.useTCP && faded(screen.findViewById(R.id.lblFTPHost)))
        val port = screen.findViewById<EditText>(R.id.txtTCPPort)
        // The port is clamped on every change: 70000 drops to 65535, 1024 is raised to 49152, and
        // an empty field gives 60622.
        port.setText("70000")
        assertEquals(65535, settings.tcpPort)
        port.setText("1024")
        assertEquals(49152, settings.tcpPort)
        port.setText("")
        assertEquals(60622, settings.tcpPort)
        val tcpCheck = screen.findViewById<Button>(R.id.cmdTCPCheck)
        // The loopback address reaches the daemon thread and passes, while the .invalid domain
        // never resolves, so the second check fails.
        for ((address, expected) in listOf("127.0.0.1" to app.getString(R.string.ui_tcpOK), "no-such-host.invalid" to app.getString(R.string.ui_errorTCP))) {
            screen.findViewById<EditText>(R.id.txtTCPHost).setText(address)
            // The port field was last left empty, so the server's actual port is put straight into
            // settings before each check.
            settings.tcpPort = desktop.localPort
            tcpCheck.performClick()
            waitUntil("the TCP check") { tcpCheck.isEnabled }
            assertTrue(tcpCheck.text.toString(), tcpCheck.text.startsWith(expected))
        }

        // saved to ESCV.ini and shown again when the app and the screen reopen
        freshStart()
        // After a fresh start, the screen must show the values from ESCV.ini: the FTP username,
        // the host of the last TCP check and the TCP side as chosen.
        val again = launchApp()
        shadowOf(again).clickMenuItem(R.id.mnuFTPSettings)
        screen = follow(again, FTPSettingsActivity::class.java)
        assertEquals("teacher", screen.findViewById<EditText>(R.id.txtFTPUsername).text.toString())
        assertEquals("no-such-host.invalid", screen.findViewById<EditText>(R.id.txtTCPHost).text.toString())
        assertTrue(screen.findViewById<RadioButton>(R.id.chkTCPEnable).isChecked)
    }
}
