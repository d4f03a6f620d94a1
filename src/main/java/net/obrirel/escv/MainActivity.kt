/*
 * The main screen loads stored averages, settings and the test list from JSON files in app
 * storage, shows the tests in a list, and opens the camera, data-view or averages screen for the
 * chosen test. State is shared through the top-level vars below, which any code in the package can
 * read or replace. onCreate asks for missing permissions and sets up the click handlers. onResume
 * reloads the three files and calls refreshList, which may fetch tests over TCP or FTP on a
 * background thread and then rebuilds the list on the UI thread. Buttons and menu items follow the
 * chosen index and whether the list is enabled.
 */
package net.obrirel.escv

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.obrirel.escv.databinding.ActivityMainBinding
import java.io.File

/**
 * Pairs of strings decoded from the Averages file. onCreate and onResume replace the whole list,
 * and setButtons enables the averages button only while it is non-empty.
 */
var averages = mutableListOf<Pair<String, String>>()

/**
 * In-memory state kept between screens: pending permissions, the local storage path, the selected
 * test index and the flag for unsent data. This class never writes it to a file.
 */
var options = TemporaryOptions()

/**
 * Decoded as JSON from ESCV.ini. useTCP and the TCP or FTP fields decide how refreshList fetches
 * tests and whether the refresh menu opens the settings screen instead.
 */
var settings = PermanentSettings()

/**
 * list of available tests
 */
var tests = mutableListOf<TestInfo>()

/**
 * Every handler here reads and writes the top-level state. The list and the buttons therefore show
 * whatever tests, averages and options hold when they are last refreshed.
 */
@ExperimentalSerializationApi
class MainActivity : AppCompatActivity() {
    private lateinit var binding : ActivityMainBinding
    // Time of the last accepted button press, shared by all three buttons, so a tap on one also
    // blocks the others. It starts at -1 so the first tap always passes. If the long-press timeout
    // were 400 ms, a second tap within 800 ms would be ignored.
    private var lastClick = -1L
    // refreshList rebuilds this adapter, so it must stay a field rather than a local value.
    private lateinit var testAdapter: TestAdapter

    /******************************************************************************
     * Activity overrides                                                         *
     ******************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  // keep the screen on
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.title = "${getString(R.string.app_name)} ${getString(R.string.app_by)}"
        // permissions
        if (ContextCompat.checkSelfPermission(this, CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            options.listOfPermissions.add(CAMERA)
        }
        // WRITE_EXTERNAL_STORAGE is only requested on API 32 and below.
        if (Build.VERSION.SDK_INT <= 32) {
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                options.listOfPermissions.add(WRITE_EXTERNAL_STORAGE)
            }
        }
        if (options.listOfPermissions.isNotEmpty()) {
            // The result is not awaited and loading goes on at once. The list click handler checks
            // the camera permission again later.
            requestPermissions(options.listOfPermissions.toTypedArray(), 0)
        }
        // This must be set before the reads below and before onResume, because every file path is
        // built from it.
        options.localDir = filesDir.toString()
        // read stored averages
        try {
            // Each file is read on its own. A missing or malformed file only prints a stack trace
            // and keeps the earlier value, either the default or what a previous load set.
            averages = Json.decodeFromString<ArrayList<Pair<String, String>>>(
                        File("${options.localDir}/Averages")
                            .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // read stored settings
        try {
            settings = Json.decodeFromString<PermanentSettings>(
                        File("${options.localDir}/ESCV.ini")
                            .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // read stored tests
        try {
            tests = Json.decodeFromString<ArrayList<TestInfo>>(
                        File("${options.localDir}/TestInfo.json")
                            .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // make the list
        testAdapter = TestAdapter(this@MainActivity, tests)
        binding.lstTests.adapter = testAdapter
        // A row whose text contains the no-data string, an index outside tests, or a test with no
        // contents clears the selection to -1. A test with an empty title leaves the selection as
        // it was. If the camera permission is missing, it is requested and nothing is selected, so
        // the user has to tap again.
        binding.lstTests.setOnItemClickListener { parent, _, position, _ ->
            // if selected item contains "no data" or if here are no tests or if the test
            // contents are absent
            if (parent.getItemAtPosition(position).toString().contains(getString(R.string.ui_noData)) ||
                (position !in tests.indices) || tests[position].testData.contents.isEmpty()) {
                setButtons(-1,true)
            } else {
                // an empty title is just useless
                if (tests[position].testData.title.isNotEmpty()) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(CAMERA), 0)
                    } else {
                        setButtons(position, true)
                    }
                }
            }
            // The rows are redrawn after every tap, whatever branch was taken.
            testAdapter.notifyDataSetChanged()
        }
        binding.btnShowAverages.setOnClickListener {
            // avoid double clics
            if (System.currentTimeMillis()-lastClick >
                ViewConfiguration.getLongPressTimeout()*2) {
                lastClick = System.currentTimeMillis()
                // The averages button can be enabled with no test selected, so TestIndex may be -1
                // here.
                Intent(applicationContext, AveragesActivity::class.java).let {
                    it.putExtra("TestIndex", options.selectedTestIndex)
                    startActivity(it)
                }
            }
        }
        binding.btnStartCamera.setOnClickListener {
            // avoid double clics
            if (System.currentTimeMillis()-lastClick >
                ViewConfiguration.getLongPressTimeout()*2) {
                lastClick = System.currentTimeMillis()
                // The camera and data buttons are only enabled for a valid index, so this extra is
                // normally within tests.indices.
                Intent(applicationContext, CameraActivity::class.java).let {
                    it.putExtra("TestIndex", options.selectedTestIndex)
                    startActivity(it)
                }
            }
        }
        binding.btnViewData.setOnClickListener {
            // avoid double clics
            if (System.currentTimeMillis()-lastClick >
                ViewConfiguration.getLongPressTimeout()*2) {
                lastClick = System.currentTimeMillis()
                Intent(applicationContext, ViewDataActivity::class.java).let {
                    it.putExtra("TestIndex", options.selectedTestIndex)
                    startActivity(it)
                }
            }
        }
        // options outlives the activity, so an index chosen earlier in the same process restores
        // the buttons after the activity is recreated.
        setButtons(options.selectedTestIndex)
    }

    // Rereads the same files as onCreate so that changes written by other screens appear here. On
    // first launch the files are therefore read twice. refreshList(false) only contacts the remote
    // source when no tests are stored.
    override fun onResume() {
        // read stored averages
        try {
            averages = Json.decodeFromString<ArrayList<Pair<String, String>>>(
                    File("${options.localDir}/Averages")
                        .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // read stored settings
        try {
            settings = Json.decodeFromString<PermanentSettings>(
                    File("${options.localDir}/ESCV.ini")
                        .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // read stored tests
        try {
            tests = Json.decodeFromString<ArrayList<TestInfo>>(
                    File("${options.localDir}/TestInfo.json")
                        .readText(Charsets.UTF_8))
        } catch (e: Exception) { e.printStackTrace() }
        // refresh from remote source
        refreshList(false)
        // super.onResume runs only after refreshList has started its thread.
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // The refresh item first checks the connection settings: TCP needs an address, and FTP needs a
    // host, a user and a password. When unsent data exists, a second confirmation is shown,
    // because refreshList(true) replaces the local tests with the remote list.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle item selection
        when (item.itemId) {
            // refresh test list
            R.id.mnuRefreshList -> {
                // try to avoid calling when FTP is not yet configured
                if ((settings.useTCP && settings.tcpAddress.isEmpty()) ||
                        (!settings.useTCP && (settings.ftpHost.isEmpty() ||
                        settings.ftpUsername.isEmpty() || settings.ftpPassword.isEmpty()))) {
                    startActivity(Intent(this, FTPSettingsActivity::class.java))
                    return true
                }
                val builder = AlertDialog.Builder(this@MainActivity)
                val editLayout = this.layoutInflater.inflate(
                        R.layout.alert_dialog_refresh_list,
                        null,
                        false)
                editLayout.findViewById<AppCompatTextView>(R.id.txtMessage)
                        .text = getString(R.string.txt_refreshList)
                builder.setTitle(getString(R.string.mnu_refreshList))
                builder.setView(editLayout)
                builder.setPositiveButton(getString(R.string.btn_ok)) { _, _ ->
                    if (options.newDataToSend) {
                        val eBuilder = AlertDialog.Builder(this@MainActivity)
                        val eLayout = this.layoutInflater.inflate(
                                R.layout.alert_dialog_refresh_list,
                                null,
                                false)
                        eLayout.findViewById<AppCompatTextView>(R.id.txtMessage)
                            .text = getString(R.string.txt_reallySure)
                        eBuilder.setTitle(getString(R.string.ui_warning))
                        eBuilder.setView(eLayout)
                        eBuilder.setPositiveButton(getString(R.string.btn_ok)) { _, _ ->
                            refreshList(true)
                        }
                        eBuilder.setNeutralButton(getString(R.string.btn_cancel)) { _, _ -> }
                        eBuilder.show()
                    } else
                        refreshList(true)
                }
                builder.setNeutralButton(getString(R.string.btn_cancel)) { _, _ -> }
                builder.show()
            }
            // start sending data
            R.id.mnuSendData -> {
                startActivity(Intent(this, SendActivity::class.java))
            }
            // show about dialog
            R.id.mnuAbout -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            // show FTP settings
            R.id.mnuFTPSettings -> {
                startActivity(Intent(this, FTPSettingsActivity::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        MenuCompat.setGroupDividerEnabled(menu, true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // All items depend on lstTests.isEnabled, which refreshList clears while it runs. The
        // refresh item is also off while the header shows the refreshing text. Send data needs FTP
        // mode and new data to send.
        menu.findItem(R.id.mnuAbout).isEnabled = binding.lstTests.isEnabled
        menu.findItem(R.id.mnuFTPSettings).isEnabled = binding.lstTests.isEnabled
        menu.findItem(R.id.mnuRefreshList).isEnabled = binding.txtTests.text != getString(R.string.ui_refreshing)
                && binding.lstTests.isEnabled
        /* disable send data if user selected TCP */
        menu.findItem(R.id.mnuSendData).isEnabled = !settings.useTCP
                && options.newDataToSend
                && binding.lstTests.isEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    /******************************************************************************
     * Utility functions                                                          *
     ******************************************************************************/

    private fun refreshList(loadFromRemote: Boolean) {
        // Marks a refresh in progress: warning colors on the header, the list disabled and the
        // buttons off. invalidateOptionsMenu makes onPrepareOptionsMenu disable the items.
        binding.txtTests.setBackgroundColor(Color.YELLOW)
        binding.txtTests.setTextColor(Color.RED)
        binding.txtTests.typeface = Typeface.DEFAULT_BOLD
        binding.txtTests.text = getString(R.string.ui_refreshing)
        binding.lstTests.isEnabled = false
        // Without forceIndexUpdate the saved selectedTestIndex is kept, so the end of the refresh
        // can restore it.
        setButtons(-1)
        invalidateOptionsMenu()
        Thread {
            var warning = false
            // The remote source is contacted on an explicit refresh, or when no tests are stored
            // yet.
            if (loadFromRemote || tests.isEmpty()) {
                // if we get here OR we've just installed or updated ESCV
                // while maintaining a previous data folder
                val oldFolder = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                    getString(R.string.app_name))
                // The app's old folder under public Pictures is moved aside before fetching. If
                // the fetch yields nothing it is moved back; if it succeeds it is deleted.
                // renameTo just returns false when the folder does not exist.
                oldFolder.renameTo(File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), getString(R.string.app_name)
                            + " [superseded]"))
                val tempTests = if (settings.useTCP) {
                    tcpListOfTests()
                } else {
                    ftpListOfTests()
                }
                // An empty result counts as a failure, so the stored tests are kept unchanged.
                if (tempTests.isEmpty()) {
                    File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), getString(R.string.app_name)
                        + " [superseded]")
                        .renameTo(File(
                            Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), getString(R.string.app_name)))
                    runOnUiThread {
                        binding.txtTests.text = getString(R.string.ui_warningNoTests)
                    }
                    // keep the warning visible instead of the usual header
                    warning = true
                } else {
                    // everything worked ok so delete any previously superseded test folder
                    try {
                        File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            getString(R.string.app_name) + " [superseded]").deleteRecursively()
                    } catch (e: Exception) { e.printStackTrace() }
                    // Encoding and then decoding gives tests a fresh copy that does not share
                    // objects with tempTests. The target type is inferred from tests.
                    tests = Json.decodeFromString(Json.encodeToString(tempTests))
                    val whySave = saveTestInfo()
                    // saveTestInfo returns "OK" on success and otherwise a reason, which is shown
                    // with a period added if it lacks one. For example, "disk full" is shown as
                    // "disk full.".
                    if (whySave != "OK") {
                        runOnUiThread {
                            AlertDialog.Builder(this@MainActivity)
                                .setMessage(getString(R.string.ui_errorSaveTests) +
                                        "\n$whySave" +
                                        if (whySave.endsWith(".")) "" else ".")
                                .setPositiveButton(getString(R.string.btn_ok)) { _, _ -> }
                                .create().show()
                        }
                    }
                }
            }
            // This is computed again from all tests on every refresh, including ones that do not
            // fetch. The flag becomes true if any content has the status
            // NEW_DATA_IMPORTED_BY_ANDROID.
            options.newDataToSend = false
            tests.forEach { test ->
                test.testData.contents.forEach { content ->
                    if (content.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID) {
                        options.newDataToSend = true
                    }
                }
            }
            runOnUiThread {
                if (!warning) {
                    binding.txtTests.setBackgroundColor(Color.TRANSPARENT)
                    binding.txtTests.setTextColor(getColor(R.color.colorText))
                    binding.txtTests.typeface = Typeface.DEFAULT
                    binding.txtTests.text = getString(R.string.txt_tests)
                }
                binding.lstTests.isEnabled = true
                invalidateOptionsMenu()
                // A new adapter is needed because tests may now be a different list object, and
                // the old adapter would still hold the previous list.
                testAdapter = TestAdapter(this@MainActivity, tests)
                binding.lstTests.adapter = testAdapter
                // a list freshly loaded from remote has no selection yet
                if (loadFromRemote) options.selectedTestIndex = -1
                setButtons(options.selectedTestIndex)
            }
        }.start()
    }

    // The camera and data buttons are enabled only for an index inside tests. The averages button
    // depends only on the list being enabled and on averages not being empty. When
    // forceIndexUpdate is set, the index is stored as the selection, and -1 clears it.
    private fun setButtons(listIndex: Int, forceIndexUpdate: Boolean = false) {
        binding.btnStartCamera.isEnabled = listIndex in tests.indices
        // Disabled buttons are dimmed to 71 of 255, about 28% opacity.
        binding.btnStartCamera.imageAlpha = if (binding.btnStartCamera.isEnabled) 255 else 71
        binding.btnViewData.isEnabled = binding.btnStartCamera.isEnabled
        binding.btnViewData.imageAlpha = if (binding.btnStartCamera.isEnabled) 255 else 71
        binding.btnShowAverages.isEnabled = binding.lstTests.isEnabled && averages.isNotEmpty()
        binding.btnShowAverages.imageAlpha = if (binding.btnShowAverages.isEnabled) 255 else 71
        if (forceIndexUpdate) options.selectedTestIndex = listIndex
    }

}
