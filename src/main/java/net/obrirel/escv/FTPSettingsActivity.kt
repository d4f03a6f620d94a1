/*
 * Provides the settings screen that switches between FTP and TCP transfer modes and edits each
 * mode's host, credentials, path, port and image option. onCreate copies the current values from
 * the shared settings object into the widgets, then attaches the listeners. Every later edit
 * writes straight back into settings and persists it through savePermanentSettings, which returns
 * "OK" or error text that is shown as a toast. The two check buttons test the stored values on a
 * worker thread and report the result in the button label. enablerDisabler enables only the
 * widgets of the active mode.
 */
package net.obrirel.escv

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import it.sauronsoftware.ftp4j.FTPClient
import net.obrirel.escv.databinding.ActivityFtpSettingsBinding
import kotlin.math.max
import kotlin.math.min

class FTPSettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener or enablerDisabler can touch it.
     */
    private lateinit var binding: ActivityFtpSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFtpSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = "${getString(R.string.app_name)} - ${getString(R.string.mnu_ftpSettings)}"
        //FTP
        binding.chkFTPEnable.isChecked = !settings.useTCP
        // The fields are filled before their TextWatchers are attached, so loading these values
        // does not trigger a save or reset the check-button labels.
        binding.txtFTPHost.setText(settings.ftpHost)
        binding.txtFTPUsername.setText(settings.ftpUsername)
        binding.txtFTPPassword.setText(settings.ftpPassword)
        // Reveals the password once and for good: the button is disabled afterwards, and
        // enablerDisabler keeps it disabled while the field's input type stays visible.
        binding.cmdShowFTPPassword.setOnClickListener {
            // The selection is read before the input type changes and restored after it, so the
            // cursor or highlighted range stays where the user left it.
            val startPos = binding.txtFTPPassword.selectionStart
            val endPos = binding.txtFTPPassword.selectionEnd
            binding.txtFTPPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            binding.txtFTPPassword.setSelection(startPos, endPos)
            setEnabledDisabled(binding.cmdShowFTPPassword, false)
        }
        binding.txtFTPPath.setText(settings.ftpPath)
        // The test uses the values in settings rather than the fields, but those match because
        // every field edit is copied into settings at once.
        binding.cmdFTPCheck.setOnClickListener {
            binding.cmdFTPCheck.isEnabled = false
            binding.cmdFTPCheck.text = getString(R.string.ui_checkingFTP)
            // Network I/O runs on a separate thread, and every change to the button goes back
            // through runOnUiThread because views may only be touched from the UI thread.
            Thread {
                val testFTPClient = FTPClient()
                try {
                    testFTPClient.connect(settings.ftpHost)
                    testFTPClient.login(settings.ftpUsername,
                        settings.ftpPassword)
                    // An empty path skips the directory change and tests only the connection and
                    // login.
                    if (settings.ftpPath != "") {
                        testFTPClient.changeDirectory(settings.ftpPath)
                    }
                    // Each step throws on failure, so reaching this disconnect means connect,
                    // login and the optional directory change all succeeded.
                    testFTPClient.disconnect(true)
                    runOnUiThread { binding.cmdFTPCheck.text = getString(R.string.ui_ftpOK) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed step may leave the connection open. In that case it is dropped
                    // without the polite quit used on success.
                    if (testFTPClient.isConnected) testFTPClient.disconnect(false)
                    // A period is added unless the message already ends with one, so "Login
                    // incorrect" becomes "Login incorrect." under the error heading.
                    val errText = getString(R.string.ui_errorFTP) + "\n" + e.message +
                            if (e.message?.endsWith(".") != true) "." else ""
                    runOnUiThread { binding.cmdFTPCheck.text = errText }
                }
                // Runs after both the success and the failure branch, so the button always becomes
                // usable again.
                runOnUiThread { binding.cmdFTPCheck.isEnabled = true }
            }.start()
        }
        //TCP
        binding.chkTCPEnable.isChecked = settings.useTCP
        binding.txtTCPHost.setText(settings.tcpAddress)
        binding.txtTCPPort.setText(settings.tcpPort.toString())
        // Disables itself while the test runs, which prevents overlapping checks from the same
        // button.
        binding.cmdTCPCheck.setOnClickListener {
            binding.cmdTCPCheck.isEnabled = false
            binding.cmdTCPCheck.text = getString(R.string.ui_checkingTCP)
            Thread {
                val check = tcpCheck()
                // tcpCheck reports success only by returning exactly "OK". Any other text is error
                // text: each "Error: " in it is removed and a final period is added if it is
                // missing.
                val result = if (check == "OK") {
                    getString(R.string.ui_tcpOK)
                } else {
                    getString(R.string.ui_errorTCP) + "\n" +
                            check.replace("Error: ", "") +
                            if (! check.endsWith(".")) "." else ""
                }
                runOnUiThread { binding.cmdTCPCheck.text = result }
                runOnUiThread { binding.cmdTCPCheck.isEnabled = true }
            }.start()
        }
        //Misc
        binding.chkGetImages.isChecked = settings.getImages
        //work
        binding.chkFTPEnable.setOnCheckedChangeListener { _, isChecked ->
            settings.useTCP = ! isChecked
            // enablerDisabler runs before the save, so the widgets reflect the new mode even when
            // the save fails.
            enablerDisabler()
            // Each listener uses the same pattern: "OK" means the save worked, and anything else
            // is appended to the error toast with a final period ensured.
            val permanentSave = savePermanentSettings()
            if (permanentSave != "OK") {
                runOnUiThread {
                    Toast.makeText(applicationContext,
                        getString(R.string.ui_errorSaveSettings) + "\n" +
                                permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
        // This watcher and the other field watchers store the field's whole text on each
        // keystroke, so every character typed triggers a save.
        binding.txtFTPHost.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                settings.ftpHost = binding.txtFTPHost.text.toString()
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) +
                                    "\n" + permanentSave +
                                    if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                // Resets the label so an earlier OK or error result is not shown for settings that
                // have since changed.
                binding.cmdFTPCheck.text = getString(R.string.btn_checkFTPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        binding.txtFTPUsername.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                settings.ftpUsername = binding.txtFTPUsername.text.toString()
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) + "\n" +
                                    permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                binding.cmdFTPCheck.text = getString(R.string.btn_checkFTPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        binding.txtFTPPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                settings.ftpPassword = binding.txtFTPPassword.text.toString()
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) + "\n" + permanentSave +
                                    if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                binding.cmdFTPCheck.text = getString(R.string.btn_checkFTPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        binding.txtFTPPath.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                settings.ftpPath = binding.txtFTPPath.text.toString()
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) + "\n" +
                                    permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                binding.cmdFTPCheck.text = getString(R.string.btn_checkFTPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        binding.chkTCPEnable.setOnCheckedChangeListener { _, isChecked ->
            settings.useTCP = isChecked
            enablerDisabler()
            val permanentSave = savePermanentSettings()
            if (permanentSave != "OK") {
                runOnUiThread {
                    Toast.makeText(applicationContext,
                        getString(R.string.ui_errorSaveSettings) + "\n" +
                                permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
        binding.txtTCPHost.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only the TCP host is trimmed. The FTP fields are stored exactly as typed.
                settings.tcpAddress = binding.txtTCPHost.text.toString().trim()
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) + "\n" +
                                    permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                binding.cmdTCPCheck.text = getString(R.string.btn_checkTCPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        binding.txtTCPPort.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // An empty field stores the default port 60622 instead of failing to parse.
                settings.tcpPort = if (binding.txtTCPPort.text.toString() == "") {
                    60622
                } else {
                    // Clamps the value to 49152..65535 while the text stays as typed. For example,
                    // "80" stores 49152, "70000" stores 65535 and "60000" stores 60000. Partial
                    // input such as "6" is therefore saved as 49152 until more digits arrive.
                    max(49152, min(binding.txtTCPPort.text.toString().toInt(), 65535))
                }
                val permanentSave = savePermanentSettings()
                if (permanentSave != "OK") {
                    runOnUiThread {
                        Toast.makeText(applicationContext,
                            getString(R.string.ui_errorSaveSettings) + "\n" +
                                    permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                            Toast.LENGTH_LONG).show()
                    }
                }
                binding.cmdTCPCheck.text = getString(R.string.btn_checkTCPSettings)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // When the port field loses focus, the text is brought in line with what was stored. An
        // empty or out-of-range value is replaced by the default instead of remaining next to a
        // silently clamped port.
        binding.txtTCPPort.setOnFocusChangeListener { _, hasFocus ->
            if (! hasFocus && (binding.txtTCPPort.text.toString() == "" ||
                    binding.txtTCPPort.text.toString().toInt() !in 49152..65535)) {
                // Setting the text fires the watcher above, which stores and saves 60622.
                binding.txtTCPPort.setText("60622")
            }
        }
        binding.chkGetImages.setOnCheckedChangeListener { _, isChecked ->
            settings.getImages = isChecked
            val permanentSave = savePermanentSettings()
            if (permanentSave != "OK") {
                runOnUiThread {
                    Toast.makeText(applicationContext,
                        getString(R.string.ui_errorSaveSettings) + "\n" +
                                permanentSave + if (! permanentSave.endsWith(".")) "." else "",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
        // Runs once after the checkboxes are loaded, since setting isChecked before the listeners
        // existed did not apply the mode to the widgets.
        enablerDisabler()
    }

    /**
     * Enables the FTP group when useTCP is false and the TCP group when it is true, so only one
     * mode's fields and check button are usable at a time.
     */
    private fun enablerDisabler() {
        setEnabledDisabled(binding.lblFTPHost, !settings.useTCP)
        setEnabledDisabled(binding.txtFTPHost, !settings.useTCP)
        setEnabledDisabled(binding.lblFTPUsername, !settings.useTCP)
        setEnabledDisabled(binding.txtFTPUsername, !settings.useTCP)
        setEnabledDisabled(binding.lblFTPPassword, !settings.useTCP)
        setEnabledDisabled(binding.txtFTPPassword, !settings.useTCP)
        // The show-password button also stays disabled once the password is visible, matching the
        // click handler, which disables it after revealing the text.
        setEnabledDisabled(binding.cmdShowFTPPassword, !settings.useTCP &&
                binding.txtFTPPassword.inputType != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        )
        setEnabledDisabled(binding.lblFTPPath, !settings.useTCP)
        setEnabledDisabled(binding.txtFTPPath, !settings.useTCP)
        setEnabledDisabled(binding.cmdFTPCheck, !settings.useTCP)
        setEnabledDisabled(binding.lblTCPHost, settings.useTCP)
        setEnabledDisabled(binding.txtTCPHost, settings.useTCP)
        setEnabledDisabled(binding.lblTCPPort, settings.useTCP)
        setEnabledDisabled(binding.txtTCPPort, settings.useTCP)
        setEnabledDisabled(binding.cmdTCPCheck, settings.useTCP)
    }
}
