/*
 * Lists stored tests that still hold entries imported on Android but not yet sent, lets the user
 * tick which to upload, and uploads each ticked test over FTP on its own background thread. The
 * click handler writes the test's data to a private per-test JSON file. The thread then sends each
 * pending frame image, then that JSON. Only when everything succeeds are the entries marked sent
 * and rewritten, with the marks rolled back if that step fails. sendList is rebuilt from the
 * shared tests by initialiseList and shown through updateList.
 */
package net.obrirel.escv

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.obrirel.escv.databinding.ActivitySendBinding

@ExperimentalSerializationApi
@Suppress("BlockingMethodInNonBlockingContext", "SENSELESS_COMPARISON")
class SendActivity : AppCompatActivity() {

    private lateinit var binding : ActivitySendBinding
    /**
     * Real rows carry their position in tests; the placeholder row carries -1, which the click and
     * send code use to tell them apart.
     */
    private var sendList : MutableList<SendItem> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivitySendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // title
        supportActionBar?.title = "${getString(R.string.app_name)} - ${getString(R.string.mnu_sendData)}"

        initialiseList()

        binding.lstSend.setOnItemClickListener { _, _, position, _ ->
            // update data only for real questionnaires
            if(sendList[position].indexInTests >= 0) sendList[position].send = !sendList[position].send
            updateList()
        }


        binding.btnSend.setOnClickListener {
            // update button
            binding.btnSend.text = getString(R.string.ui_sending)
            // The button stays disabled while uploads run. It comes back only when a thread
            // finishes and initialiseList recomputes the selection.
            binding.btnSend.isEnabled = false
            // save TestData.Android.json for each selected source, in a file of its own, since the threads upload it later
            for (sl in sendList) if(sl.send && sl.indexInTests >= 0) {
                // For a test at index 2 this is TestData.Android.2.json, the name the thread later
                // passes to ftpPutTestData.
                val localName = "TestData.Android.${sl.indexInTests}.json"
                try {
                    val ow = OutputStreamWriter(this.openFileOutput(localName, Context.MODE_PRIVATE))
                    ow.use { it.write(Json.encodeToString(tests[sl.indexInTests].testData)) }
                } catch (e : Exception) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "${sl.title}: ${getString(R.string.ui_errorFtpPut).replace("###", "TestData.Android.json")}$e", Toast.LENGTH_LONG).show()
                    binding.btnSend.text = getString(R.string.btn_sendSelectedTests)
                    binding.btnSend.isEnabled = true
                    // This leaves the whole handler. Remaining ticked tests are skipped and
                    // TestInfo.json is not written, while threads already started for earlier
                    // tests keep running.
                    return@setOnClickListener
                }
                // now send via FTP
                // do it in a thread
                Thread {
                    // start by field frames (if any)
                    var framesOK = true
                    // This holds the text returned by ftpPutFrame. Anything other than "OK" is
                    // shown to the user, with the token errorFTPSettings swapped for the localised
                    // settings message.
                    var resultFrame : String
                    for (tde in tests[sl.indexInTests].testData.contents) {
                        if(tde.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID) {
                            resultFrame = ftpPutFrame(tests[sl.indexInTests].path, tde.qID, tde.imageUri, applicationContext)
                            // One failed frame keeps framesOK false, but later frames are still
                            // tried, so every failing frame gets its own toast.
                            framesOK = framesOK && resultFrame == "OK"
                            // toast frame send error
                            if(resultFrame != "OK") runOnUiThread { Toast.makeText(applicationContext, "${sl.title}: ${getString(R.string.ui_errorFtpPut).replace("###", "Test${ tde.qID.toString().padStart(3, '0') }.jpg")}${resultFrame.replace("errorFTPSettings", getString(R.string.ui_errorFTPSettings))}", Toast.LENGTH_LONG).show() }
                        }
                    }
                    // then testData
                    val jsonOK = ftpPutTestData(tests[sl.indexInTests].path, localName)
                    // toast json send error
                    if(jsonOK != "OK") runOnUiThread { Toast.makeText(applicationContext, "${sl.title}: ${getString(R.string.ui_errorFtpPut).replace("###", "TestData.Android.json")}${jsonOK.replace("errorFTPSettings", getString(R.string.ui_errorFTPSettings))}", Toast.LENGTH_LONG).show() }
                    // mark frames as sent only if frames and json were all sent; unsent again if the json that marks them is not
                    if(framesOK && jsonOK == "OK") {
                        // This list is captured before the status change, so exactly these entries
                        // can be reverted if the rewrite or second upload fails.
                        val sent = tests[sl.indexInTests].testData.contents.filter { it.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID }
                        for (tde in sent) tde.status = DataStatus.NEW_DATA_SENT_TO_WINDOWS
                        try {
                            // The file written before the thread started still holds the old
                            // statuses, so it is rewritten and uploaded again to carry the sent
                            // marks.
                            val ow = OutputStreamWriter(this.openFileOutput(localName, Context.MODE_PRIVATE))
                            ow.use { it.write(Json.encodeToString(tests[sl.indexInTests].testData)) }
                            if (ftpPutTestData(tests[sl.indexInTests].path, localName) != "OK") for (tde in sent) tde.status = DataStatus.NEW_DATA_IMPORTED_BY_ANDROID
                        } catch (e: Exception) {
                            e.printStackTrace()
                            for (tde in sent) tde.status = DataStatus.NEW_DATA_IMPORTED_BY_ANDROID
                        }
                    }
                    // Rebuilding drops tests whose entries are all marked sent and re-ticks every
                    // test still pending. Its updateList re-enables the button, since the reset
                    // below only changes the text.
                    runOnUiThread {
                        // update UI
                        initialiseList()
                        // toast send result
                        val s = "${getString(R.string.txt_id)} ${ tests[sl.indexInTests].testData.id }: ${getString(when (jsonOK) {
                            "OK" -> if(framesOK) R.string.ui_sendJsonOKFramesOK else R.string.ui_sendJsonOKFramesNo
                            else -> if(framesOK) R.string.ui_sendJsonNoFramesOK else R.string.ui_sendJsonNoFramesNo
                        })}"
                        binding.btnSend.text = getString(R.string.btn_sendSelectedTests)
                        Toast.makeText(applicationContext, s, Toast.LENGTH_LONG).show()
                    }
                    // save TestInfo
                    val errorString = saveTestInfo()
                    // warning if impossible to save data
                    if(errorString != "OK") {
                        runOnUiThread { AlertDialog.Builder(this@SendActivity)
                            .setMessage("${getString(R.string.ui_errorSaveTests)}\n$errorString${ if(errorString.endsWith(".")) "" else "." }")
                            .setPositiveButton(getString(R.string.btn_ok)) { _, _ -> }
                            .create().show()
                        }
                    }

                }.start()
            }
            // save test info
            try {
                // This runs as soon as the threads are started, not after they finish, so it can
                // record statuses from before the uploads; each thread saves again through
                // saveTestInfo.
                val ow = OutputStreamWriter(this.openFileOutput("TestInfo.json", Context.MODE_PRIVATE))
                ow.use { it.write(Json.encodeToString(tests)) }
            } catch (e : Exception) {
                e.printStackTrace()
                var s = "${getString(R.string.ui_errorSaveTests)}\n${e.message}"
                if(!s.endsWith(".")) s += "."
                Toast.makeText(applicationContext, s, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
        }

    }

    /**
     * Each test with at least one entry still marked NEW_DATA_IMPORTED_BY_ANDROID becomes a ticked
     * row. For example, 3 such entries out of 5 show as "3/5".
     */
    private fun initialiseList() {
        // get unsent frames
        sendList = mutableListOf()
        for((i, t) in tests.withIndex()) {
            val unsentFrameNo : Int = t.testData.contents.count { it.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID }
            if(unsentFrameNo > 0) sendList.add(SendItem(true, t.courseName, t.testData.id, "$unsentFrameNo/${t.testData.contents.size}", t.testData.title, i))
        }
        // if none, display 'no tests or questionnaires to send'
        if(sendList.isEmpty()) sendList.add(SendItem(false, "", "", "", getString(R.string.ui_noTestsToSend), -1))
        // update UI
        updateList()
    }

    /**
     * A fresh adapter is set on every call, since initialiseList replaces sendList with a new list
     * object.
     */
    private fun updateList() {
        binding.lstSend.adapter = SendAdapter(this, sendList)
        // update button
        var anySelected = false
        // The button is enabled only while some row is ticked. The placeholder is created
        // unticked, so a list with nothing to send leaves the button disabled.
        for(sl in sendList) anySelected = anySelected || sl.send
        binding.btnSend.isEnabled = anySelected
    }
}
