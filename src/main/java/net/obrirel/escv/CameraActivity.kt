/*
 * Runs the camera screen that finds a questionnaire sheet in the live OpenCV preview, grades it
 * against the test chosen by the caller and lets the operator correct and store the answers.
 * onCameraViewStarted allocates every buffer in a FrameData. onCameraFrame then feeds each grey
 * frame through prepareFrameData and getQuestionnaireID until qID.stability reaches
 * settings.minIDStability. At that point the stored record is copied into tempQC and graded, the
 * result panel is shown, and later frames return the frozen output. Taps on the rectified image
 * edit tempQC through prepareSqShow, btnGetAnswers writes tempQC and a JPEG of the sheet back into
 * the shared tests list, and btnCancel clears the found state so scanning resumes.
 */
package net.obrirel.escv

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ActivityManager.MemoryInfo
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri
import androidx.core.view.MenuCompat

import com.ortiz.touchview.OnTouchCoordinatesListener

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Date

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import net.obrirel.escv.databinding.ActivityCameraBinding

import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType.CV_8UC1
import org.opencv.core.CvType.CV_8UC4
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Acts as its own OpenCV camera listener and touch listener: onCameraViewStarted and onCameraFrame
 * receive the frame callbacks, and onTouch gets touches on the camera view.
 */
@ExperimentalSerializationApi
class CameraActivity : AppCompatActivity(),
    View.OnTouchListener,
    CvCameraViewListener2 {
    /**
     * Found in onCreate; onResume assumes it is present, while onPause and onDestroy check it for
     * null.
     */
    private var mOpenCvCameraView: CameraBridgeViewBase? = null
    private lateinit var binding: ActivityCameraBinding
    /**
     * Holds every per-frame buffer, the qID tracking and the questionnaireFound flag; it is
     * created in onCameraViewStarted and must not be read before that has run.
     */
    private lateinit var frame: FrameData
    /**
     * JSON round-trip copy of tests[TestIndex]; it stays null when the extra is missing or out of
     * range, and each test!! use then throws.
     */
    private var test: TestInfo? = null
    /**
     * Working copy of the recognised questionnaire's record, first assigned in onCameraFrame when
     * a sheet is accepted; the tap handler, showTextData and btnGetAnswers may read it only after
     * that.
     */
    private lateinit var tempQC: QuestionnaireContentsJson
    /**
     * Position in bitmap coordinates and time in milliseconds of the last ACTION_DOWN; (-1, -1)
     * and -1 mean no gesture in progress.
     */
    private var initialTouch = Pair(PointF(-1f, -1f), -1L)
    /**
     * Action codes of the current gesture, each followed by '|', e.g. "0|2|2|1|" for down, two
     * moves, up.
     */
    private var touchHistory = ""


    //--------------------------------------------------------------------------------------------------------------------------------//
    // OpenCV (frames management)
    //--------------------------------------------------------------------------------------------------------------------------------//


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display on while this window is visible, so the screen timeout does not
        // interrupt scanning.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mOpenCvCameraView = findViewById<CameraBridgeViewBase>(R.id.activity_camera)
        mOpenCvCameraView!!.visibility = SurfaceView.VISIBLE
        mOpenCvCameraView!!.setCvCameraViewListener(this)

        // Defaults to -1 when the extra is absent, which fails the range check below and leaves
        // test null.
        val testIndex = intent.getIntExtra("TestIndex", -1)
        if (testIndex in 0..tests.lastIndex) {
            // Encoding and then decoding gives an independent copy, so edits reach the shared
            // tests list only when btnGetAnswers writes them back.
            test = Json.decodeFromString(Json.encodeToString(tests[testIndex]))
            supportActionBar?.run {
                title = "${getString(R.string.app_name)} - ${tests[testIndex].testData.title}"
            }
        }

        // Limits pinch zoom on the rectified sheet to four times; the tap tolerance below shrinks
        // as the zoom grows.
        binding.imgRectified.maxZoom = 4f
        binding.imgRectified.setOnTouchCoordinatesListener(object : OnTouchCoordinatesListener {
            override fun onTouchCoordinate(view: View, event: MotionEvent, bitmapPoint: PointF) {
                // Touches are ignored while the result panel is hidden, that is, while scanning.
                if (binding.tblCamera.visibility == SurfaceView.INVISIBLE)
                    return
                touchHistory += "${event.action}|"
                // Allowed drift in bitmap pixels: 10 at zoom 1 and 2.5 at zoom 4, so the tolerance
                // stays about the same on screen.
                val maxError = 10f / binding.imgRectified.currentZoom
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> initialTouch = Pair(bitmapPoint, System.currentTimeMillis())
                    MotionEvent.ACTION_UP -> {
                        // A gesture counts as a tap only if it moved less than maxError on both
                        // axes and lasted at most 250 ms. It must also have had fewer than 16
                        // ACTION_MOVE events, counted as the length removed by dropping every "2|"
                        // halved. With moves removed it must be exactly one down (0) then one up
                        // (1), so a second finger fails. Example: "0|2|2|1|" loses four
                        // characters, giving 2 moves, and reduces to "0|1|".
                        if (abs(initialTouch.first.x - bitmapPoint.x) < maxError
                            && abs(initialTouch.first.y - bitmapPoint.y) < maxError
                            && System.currentTimeMillis() - initialTouch.second <= 250
                            && (touchHistory.length - touchHistory.replace("2|", "").length) / 2 < 16
                            && touchHistory.replace("2|", "") == "0|1|"
                        ) {
                            val sqFiltrX = bitmapPoint.x.roundToInt()
                            val sqFiltrY = bitmapPoint.y.roundToInt()
                            // prepareSqShow gets the tapped pixel and returns an answer string; it
                            // is used only if it is non-empty and as long as the current
                            // givenAnswers.
                            val newGivenAnswers =
                                prepareSqShow(sqFiltrX, sqFiltrY, tempQC, frame)
                            if (newGivenAnswers.isNotEmpty() && newGivenAnswers.length == tempQC.givenAnswers.length) {
                                tempQC.givenAnswers = newGivenAnswers
                                showTextData()
                                // After the new answers are accepted, showTextData regrades and
                                // rewrites the text, and this call with (-1, -1) renders sqShow
                                // again without a tapped pixel.
                                prepareSqShow(-1, -1, tempQC, frame)
                            }
                            // Runs for every accepted tap, whether or not the answers changed.
                            binding.imgRectified.setImageBitmap(bitmapFromMat(frame.sqShow))
                        }
                        // Reset after every ACTION_UP, tap or not, so the next gesture starts from
                        // an empty history.
                        initialTouch = Pair(PointF(-1f, -1f), -1L)
                        touchHistory = ""
                    }
                }
            }
        })

        binding.btnCancel.setOnClickListener {
            // Returns to scanning: the stability count starts again from zero, so the sheet must
            // be recognised again, and clearing questionnaireFound lets onCameraFrame process
            // frames once more.
            frame.qID.stability = 0
            runOnUiThread {
                binding.tblCamera.visibility = SurfaceView.INVISIBLE
                binding.btnGetAnswers.text = getString(R.string.btn_verticalImport)
                frame.questionnaireFound = false
            }
        }
        // Saves only when a valid test was selected; in every case it ends by cancelling, so
        // scanning restarts.
        binding.btnGetAnswers.setOnClickListener {
            if (testIndex in 0..tests.lastIndex) {
                try {//cancellare l'eventuale precedente immagine salvata.
                    if (tempQC.imageUri.isNotEmpty()) {
                        val contentResolver = applicationContext.contentResolver
                        contentResolver.delete(tempQC.imageUri.toUri(), null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Stores the rectified, filtered sheet as a JPEG; a null result is kept as an
                // empty imageUri.
                val imageUri = saveFrame(
                    frame.sqFiltered,
                    frame.qID.lastID,
                    test!!.testData.title
                )
                tempQC.imageUri = imageUri?.toString() ?: ""
                tempQC.status = DataStatus.NEW_DATA_IMPORTED_BY_ANDROID
                // indexFromID maps the scanned ID to its slot in contents. Both that record and
                // the whole test are written as JSON copies, so later edits to tempQC do not reach
                // the saved data.
                test!!.testData.contents[indexFromID(
                    frame.qID.lastID,
                    test!!
                )] =
                    Json.decodeFromString(Json.encodeToString(tempQC))
                tests[testIndex] = Json.decodeFromString(Json.encodeToString(test!!))
                // saveTestInfo returns "OK" on success and an error text otherwise; the text is
                // shown with a full stop added if it lacks one.
                val errorMsg = saveTestInfo()
                if (errorMsg != "OK") {
                    runOnUiThread {
                        AlertDialog.Builder(this@CameraActivity)
                            .setMessage(getString(R.string.ui_errorSaveTests) + "\n$errorMsg" + if (errorMsg.endsWith(".")) {
                                ""
                            } else {
                                "."
                            }).setPositiveButton(getString(R.string.btn_ok)) { _, _ -> }
                            .create().show()
                    }
                }
            }
            // Runs whether or not the save succeeded.
            binding.btnCancel.performClick()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_camera, menu)
        MenuCompat.setGroupDividerEnabled(menu, true)
        return super.onCreateOptionsMenu(menu)
    }

    @SuppressLint("InflateParams")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item falls through to the shared save and invalidateOptionsMenu below;
        // unhandled ids go to the superclass instead.
        when (item.itemId) {
            R.id.mnuAutogamma -> {
                settings.cameraFilterAutogamma = !settings.cameraFilterAutogamma
            }

            R.id.mnuStretchHistogram -> {
                settings.cameraFilterStretchHistogram = !settings.cameraFilterStretchHistogram
            }

            R.id.mnuContrastAdjustment -> {
                AlertDialog.Builder(this).run {
                    val view = layoutInflater.inflate(R.layout.alert_dialog_contrast_adjustment, null, false)
                    val txtPowerHistogram = view.findViewById<EditText>(R.id.txtPowerHistogram)
                    txtPowerHistogram.hint = String.format("%.1f", settings.cameraFilterPowerHistogram)
                    setTitle(getString(R.string.mnu_contrastAdjustment))
                    setView(view)
                    // Accepts a decimal comma, rounds to one decimal and clamps to 0..42; empty or
                    // unparsable input keeps the current value. Example: "3,46" becomes 3.46, then
                    // 34.6 rounds to 35, giving 3.5.
                    setPositiveButton(getString(R.string.btn_ok)) { _, _ ->
                        settings.cameraFilterPowerHistogram = max(
                            0.0,
                            min(
                                (10.0 * (txtPowerHistogram.text.toString().replace(',', '.')
                                    .toDoubleOrNull() ?: settings.cameraFilterPowerHistogram)).roundToInt() / 10.0, 42.0
                            )
                        )
                        val errorMsg = savePermanentSettings()
                        if (errorMsg != "OK") {
                            runOnUiThread {
                                Toast.makeText(applicationContext, getString(R.string.ui_errorSaveSettings) + "\n$errorMsg" + if (errorMsg.endsWith(".")) {
                                    ""
                                } else {
                                    "."
                                }, Toast.LENGTH_LONG).show()
                            }
                        }
                        invalidateOptionsMenu()
                    }

                    setNeutralButton(getString(R.string.btn_cancel)) { _, _ ->
                        //Ignora le modifiche.
                    }
                    show()
                }
            }

            R.id.mnuStability -> {
                AlertDialog.Builder(this).run {
                    val view = layoutInflater.inflate(R.layout.alert_dialog_stability, null, false)
                    val txtStability = view.findViewById<EditText>(R.id.txtStability)
                    txtStability.hint = settings.minIDStability.toString()
                    setTitle(getString(R.string.mnu_stability))
                    setView(view)
                    // Clamps the entered count to 2..42; empty or non-numeric input keeps the
                    // current value, e.g. "1" becomes 2 and "99" becomes 42.
                    setPositiveButton(getString(R.string.btn_ok)) { _, _ ->
                        settings.minIDStability = max(2, min(txtStability.text.toString().toIntOrNull() ?: settings.minIDStability, 42))
                        val errorMsg = savePermanentSettings()
                        if (errorMsg != "OK") {
                            runOnUiThread {
                                Toast.makeText(applicationContext, getString(R.string.ui_errorSaveSettings) + "\n$errorMsg" + if (errorMsg.endsWith(".")) {
                                    ""
                                } else {
                                    "."
                                }, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    setNeutralButton(getString(R.string.btn_cancel)) { _, _ ->
                        //Ignora le modifiche.
                    }
                    show()
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        // For the two dialog items this runs as soon as the dialog is shown, before the user
        // answers, so it saves the settings as they stand; the OK buttons save again.
        val errorMsg = savePermanentSettings()
        if (errorMsg != "OK") {
            runOnUiThread {
                Toast.makeText(applicationContext, getString(R.string.ui_errorSaveSettings) + "\n$errorMsg" + if (errorMsg.endsWith(".")) {
                    ""
                } else {
                    "."
                }, Toast.LENGTH_LONG).show()
            }
        }
        invalidateOptionsMenu()
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Builds a flag string from ui_filters, which needs at least three characters: position 0
        // stands for autogamma, 1 for histogram stretching and 2 for the contrast power, and each
        // disabled filter becomes '-'.
        var filters = getString(R.string.ui_filters)
        if (!settings.cameraFilterAutogamma) filters = "-${filters.substring(1)}"
        if (!settings.cameraFilterStretchHistogram) filters = "${
            filters.substring(0, 1)
        }-${filters.substring(2)}"
        // A power of exactly 0.0 or 1.0 counts as off here, and this branch drops any characters
        // after position 2; with autogamma off and power 1.0, "abc" becomes "-b-".
        if (settings.cameraFilterPowerHistogram == 0.0 || settings.cameraFilterPowerHistogram == 1.0)
            filters = "${filters.substring(0, 2)}-"
        // The template's "###" receives the flag string; the titles below show the contrast power
        // to one decimal and the stability count in brackets.
        menu!!.findItem(R.id.mnuApplyFilters).apply {
            title = getString(R.string.mnu_applyFilters).replace("###",
                filters
            )
        }
        menu.findItem(R.id.mnuAutogamma).isChecked = settings.cameraFilterAutogamma
        menu.findItem(R.id.mnuStretchHistogram).isChecked = settings.cameraFilterStretchHistogram
        menu.findItem(R.id.mnuContrastAdjustment).apply {
            title = "${getString(R.string.mnu_contrastAdjustment)} [${String.format("%.1f", settings.cameraFilterPowerHistogram)}]"
        }
        menu.findItem(R.id.mnuStability).apply {
            title = "${
                getString(R.string.mnu_stability)
            } [${settings.minIDStability}]"
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera while the activity is in the background; onResume enables it again.
        if (mOpenCvCameraView != null) mOpenCvCameraView!!.disableView()
    }

    override fun onResume() {
        super.onResume()
        // Loads the bundled OpenCV native library before the view starts delivering frames.
        OpenCVLoader.initLocal()
        mOpenCvCameraView!!.setCameraPermissionGranted()
        mOpenCvCameraView!!.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK)
        mOpenCvCameraView!!.enableView()
        // onTouch returns false, so this listener only toggles the DoG preview and lets the event
        // continue.
        mOpenCvCameraView!!.setOnTouchListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mOpenCvCameraView != null) mOpenCvCameraView!!.disableView()
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        // A fresh FrameData on every start discards the previous buffers, the qID tracking and
        // questionnaireFound.
        frame = FrameData()
        frame.run {
            original = Mat(height, width, CV_8UC1)
            // Crops a centred region of interest whose width/height equals T.TOTAL_HEIGHT /
            // T.TOTAL_WIDTH. If that ratio were 1.5, a 1280x720 frame (1.78 ≥ 1.5) would give wRoI
            // = 1080 and Rect(100, 0, 1080, 720), and a 720x1280 frame would give hRoI = 480 and
            // Rect(0, 400, 720, 480).
            originalRoI = if (width.toDouble() / height.toDouble() >= T.TOTAL_HEIGHT / T.TOTAL_WIDTH) {
                //Il fotogramma ha proporzioni grigliaqr -> adatta larghezza
                val wRoI = (height * (T.TOTAL_HEIGHT / T.TOTAL_WIDTH)).roundToInt()
                val xRoI = (width - wRoI) / 2
                Rect(xRoI, 0, wRoI, height)
            } else {
                //Il fotogramma ha proporzioni diverse da grigliaqr -> adatta altezza
                val hRoI = (width / (T.TOTAL_HEIGHT / T.TOTAL_WIDTH)).roundToInt()
                val yRoI = (height - hRoI) / 2
                Rect(0, yRoI, width, hRoI)
            }
            //Assumendo che il fotogramma sia vincolato al rapporto di
            //forma di grigliaqr, la regione di interesse risulta
            //assegnata
            filtered = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1
            )
            show = Mat(height, width, CV_8UC4)
            // Like filtered above, these working Mats take the RoI width as rows and its height as
            // columns, the transpose of the crop, whereas maskClippings uses height by width.
            doG = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1
            )
            // One byte per pixel, matching a single-channel Mat of this size.
            bDoG = ByteArray(doG.width() * doG.height())
            tempDoG = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1
            )
            gaussianBlur1 = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1
            )
            gaussianBlur3 = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1
            )
            averageGrey = Mat(
                originalRoI.width,
                originalRoI.height,
                CV_8UC1,
                Scalar(128.0)
            )
            // The rectified sheet is sampled at 10 pixels per unit of T.TEXT_WIDTH and
            // T.TEXT_HEIGHT.
            sqFiltered = Mat(
                (T.TEXT_HEIGHT * 10).roundToInt(),
                (T.TEXT_WIDTH * 10).roundToInt(),
                CV_8UC1
            )
            bSqFiltered = ByteArray(sqFiltered.width() * sqFiltered.height())
            // Stores the corners of sqFiltered as x,y pairs in the order top-left, top-right,
            // bottom-right, bottom-left, with the last column and row at width-1 and height-1.
            q.put(
                0, 0, *doubleArrayOf(
                    0.0,
                    0.0,
                    (sqFiltered.width() - 1).toDouble(),
                    0.0,
                    (sqFiltered.width() - 1).toDouble(),
                    (sqFiltered.height() - 1).toDouble(),
                    0.0,
                    (sqFiltered.height() - 1).toDouble()
                )
            )
            sqDoG = Mat(
                (T.TEXT_HEIGHT * 10).roundToInt(),
                (T.TEXT_WIDTH * 10).roundToInt(),
                CV_8UC1
            )
            bSqDoG = ByteArray(sqDoG.width() * sqDoG.height())
            sqShow = Mat(
                (T.TEXT_HEIGHT * 10).roundToInt(),
                (T.TEXT_WIDTH * 10).roundToInt(),
                CV_8UC4
            )
            maskClippings = Mat(
                originalRoI.height,
                originalRoI.width,
                CV_8UC4
            )
            // Thickness -1 fills an inset rectangle that leaves a margin of MASK_BORDER of each
            // dimension on every side; if MASK_BORDER were 0.05 on a 1080-wide crop, x would run
            // from 54 to 1025.
            Imgproc.rectangle(
                maskClippings,
                Point(
                    maskClippings.width() * T.MASK_BORDER,
                    T.MASK_BORDER * maskClippings.height()
                ),
                Point(
                    maskClippings.width() * (1 - T.MASK_BORDER) - 1,
                    (1 - T.MASK_BORDER) * maskClippings.height() - 1
                ),
                Scalar(0.0, 31.0, 31.0, 0.0),
                -1
            )
            stopWatch = Date()
        }
        // Called only once every buffer of frame has been built.
        initialisePowerHistogram(frame)
    }

    /**
     * While scanning, each touch on the camera view flips showDoG; while the result panel is
     * visible it does nothing.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (binding.tblCamera.visibility == SurfaceView.INVISIBLE) {
            frame.run {
                showDoG = !showDoG
            }
        }
        return false
    }

    override fun onCameraViewStopped() {

    }

    override fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat {
        // Three states: a sheet already accepted (output frozen), a sheet whose stability just
        // reached the setting (accept it), or ordinary scanning.
        if(frame.questionnaireFound) {
            //Un questionario è stato trovato e la visualizzazione
            //con i dati confluenti è in corso (GUI).
            return frame.show
        } else if (frame.qID.stability == settings.minIDStability) {
            //Un questionario è appena stato trovato: ricava la struttura relativa dalla registrazione del
            // test aperto dall'operatore e la confronta con i dati di assegnazione dei punteggi.
            val testContentIndex = indexFromID(frame.qID.lastID, test!!)
            // An ID with no matching slot falls through to normal scanning for this frame.
            if (testContentIndex in test!!.testData.contents.indices) {
                tempQC = Json.decodeFromString(Json.encodeToString(test!!.testData.contents[testContentIndex]))
                // getAnswers reads the marks from the current frame buffers, and assessPoints
                // grades them into tempQC against test.
                val givenAnswers = getAnswers(testContentIndex, test!!, frame)
                assessPoints(givenAnswers, tempQC, test!!)
                // Set before the UI post, so the following frames take the frozen branch at once.
                frame.questionnaireFound = true
                //Visualizza i dati
                runOnUiThread {
                    showTextData()
                    // The button reads as import for a still-empty record and as overwrite when
                    // the record already holds data.
                    binding.btnGetAnswers.text = getString(
                        if (test!!.testData.contents[testContentIndex].status == DataStatus.RECEIVED_FROM_WINDOWS_EMPTY) {
                            R.string.btn_verticalImport
                        } else {
                            R.string.btn_verticalOverwrite
                        }
                    )
                    prepareSqShow(-1, -1, tempQC, frame)
                    binding.imgRectified.setImageBitmap(bitmapFromMat(frame.sqShow))
                    binding.tblCamera.visibility = TableLayout.VISIBLE
                }
                return frame.show
            }
        }

        try {
            // The grey frame replaces original on each call; the Mat from onCameraViewStarted is
            // only its first value.
            frame.original = inputFrame.gray()
            prepareFrameData(frame)

            // The previous stability and lastID are passed in so the count can carry over between
            // frames; test!! throws here when no test was selected, and the catch below reports
            // it.
            frame.qID = getQuestionnaireID(
                frame.qID.stability,
                frame.qID.lastID,
                getString(R.string.ui_id),
                frame,
                test!!
            )

            frame.number = frame.number + 1

            // Forces a collection when free memory falls below twice the system's low-memory
            // threshold; each side of the test queries the system separately.
            if (getAvailableMemory().availMem < (2 * getAvailableMemory().threshold)
            ) {
                System.gc()
                System.runFinalization()
            }
        } catch(e: Exception) {
            e.printStackTrace()
            // The exception text is drawn into the frame instead of stopping the preview.
            createMessageWithNoise(frame, e.toString())
        }
        return frame.show
    }


    //--------------------------------------------------------------------------------------------------------------------------------//
    // Metodi privati
    //--------------------------------------------------------------------------------------------------------------------------------//

    private fun formatData(qc : QuestionnaireContentsJson) : String {
        // Returns an HTML fragment: the coloured answers, the right, empty and wrong counts, and
        // the score line.
        var tp = "<br>" + colourAnswers(qc.givenAnswers, qc.rightAnswers)
        // Counts are padded to width 3 with '§', which is later turned into &nbsp; because HTML
        // collapses plain spaces: 7 becomes "§§7", then "&nbsp;&nbsp;7".
        tp +=               "<br>&nbsp;&nbsp;&nbsp;&nbsp;" +
                T.HTML_G + getString(R.string.ui_ok) +
                qc.numberOfAnswersOK.toString().padStart(3, '§') +
                "</span>"
        tp +=               "<br>&nbsp;&nbsp;&nbsp;&nbsp;" +
                T.HTML_B + getString(R.string.ui_empty) +
                qc.numberOfAnswersEmpty.toString().padStart(3, '§') +
                "</span>"
        tp +=               "<br>&nbsp;&nbsp;&nbsp;&nbsp;" +
                T.HTML_R + getString(R.string.ui_no) +
                qc.numberOfAnswersNO.toString().padStart(3, '§') +
                "</span>"
        tp +=               "<br>" + getString(R.string.ui_points) + " "
        // The replacement covers the whole string built so far, including the coloured answers and
        // the labels.
        tp =                tp.replace("§", "&nbsp;")
        // '=' marks a score with no compensation, and '≈' one where actualCompensation is
        // non-zero.
        tp +=               if (qc.actualCompensation == 0) "=" else "≈"
        // The percentage is computed in floating point, e.g. 18 of 24 points gives 75.0, and a
        // pointsMax of zero yields NaN or Infinity rather than an exception. String.format uses
        // the default locale, so the decimal separator follows the device.
        tp +=               String.format(
            " <strong>" + qc.points + "</strong>/" + qc.pointsMax + " = "
                    +   T.HTML_0 + "<strong>%.1f", 100.0 * qc.points/qc.pointsMax
        ) + "</strong>%</span>"

        return tp
    }

    /**
     * Returns a new snapshot of the system memory state on each call.
     */
    private fun getAvailableMemory(): MemoryInfo {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    private fun saveFrame(
        m: Mat,
        qID: Int,
        testTitle: String
    ) : Uri? {
        // Copies the Mat into a new bitmap of the same size.
        val bitmap = createBitmap(m.cols(), m.rows())
        Utils.matToBitmap(m, bitmap)
        // The ID is zero-padded to three digits: ID 7 gives "ID007.jpg".
        val imgName = "ID${qID.toString().padStart(3, '0')}.jpg"
        // Pictures/<app name>/<test title>; it takes effect only on Android Q and later, where
        // RELATIVE_PATH is set.
        val relativePath = Environment.DIRECTORY_PICTURES +
                File.separator +
                getString(R.string.app_name) +
                File.separator +
                testTitle

        var imageUri: Uri? = null
        var outputStream: OutputStream? = null

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, imgName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // SIZE is the byte count of the uncompressed bitmap, not of the JPEG.
            put(MediaStore.MediaColumns.SIZE, bitmap.byteCount)
            put(MediaStore.MediaColumns.TITLE, imgName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.ImageColumns.OWNER_PACKAGE_NAME,
                    getString(R.string.app_name) + " " + getString(R.string.app_by)
                )
                put(
                    MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    relativePath
                )
            }
        }

        try {
            imageUri =
                contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
            if (imageUri == null) {
                throw IOException(getString(R.string.ui_errorMediaStore))
            }
            // Mode "wt" opens the new entry for writing with truncation.
            outputStream = contentResolver.openOutputStream(imageUri, "wt")
            if (outputStream == null) {
                throw IOException(getString(R.string.ui_errorSaveFrame).replace("###", imgName))
            }
            // JPEG quality 42; a false return is reported like a failed stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 42, outputStream)) {
                throw IOException(getString(R.string.ui_errorSaveFrame).replace("###", imgName))
            }
            runOnUiThread {
                Toast.makeText(applicationContext, getString(R.string.ui_screenshotSaved).replace("###", imgName), Toast.LENGTH_LONG).show()
            }
        }
        catch (e: IOException) {
            // Removes the half-created MediaStore entry so no empty image remains. Only
            // IOException is handled here; other exceptions reach the caller.
            imageUri?.let { contentResolver.delete(it, null, null) }
            val msgText = e.message
            runOnUiThread {
                Toast.makeText(applicationContext, msgText, Toast.LENGTH_LONG).show()
            }
            imageUri = null
        } finally {
            // Closes the stream on success and failure alike.
            outputStream?.close()
        }
        return imageUri
    }

    private fun showTextData() {
        var logTxt = getString(R.string.ui_id) + frame.qID.lastID.toString()
            .padStart(3, '0')
        // Regrades tempQC from its current answers so the counts reflect any taps before the text
        // is built.
        assessPoints(tempQC.givenAnswers, tempQC, test!!)
        // Names appear only when both parts are non-empty.
        if (tempQC.studentFamilyName.isNotEmpty() && tempQC.studentGivenName.isNotEmpty()) {
            logTxt += " (<strong>${tempQC.studentFamilyName}</strong>, ${tempQC.studentGivenName})"
        }
        logTxt += formatData(tempQC)
        when (tempQC.status) {
            DataStatus.RECEIVED_FROM_WINDOWS_EMPTY -> {}
            DataStatus.RECEIVED_FROM_WINDOWS_WITH_DATA -> {
                logTxt +=
                    "<br><br>" + getString(R.string.ui_warningDataFromWindows)
            }
            DataStatus.NEW_DATA_IMPORTED_BY_ANDROID, DataStatus.NEW_DATA_SENT_TO_WINDOWS -> {
                logTxt +=
                    "<br><br>" + getString(R.string.ui_warningDataFromAndroid)
            }
        }
        // For a record that already holds data, the stored version from test is appended after the
        // warning so the new reading and the saved one can be compared.
        if (tempQC.status != DataStatus.RECEIVED_FROM_WINDOWS_EMPTY) {
            //Il questionario ha già dati registrati nel test: mostra anche quelli.
            logTxt +=
                formatData(
                    test!!.testData.contents[indexFromID(frame.qID.lastID, test!!)]
                )
        }
        runOnUiThread {
            // FROM_HTML_MODE_LEGACY renders the <br>, <strong> and span markup, and
            // ScrollingMovementMethod lets long results scroll inside the TextView.
            binding.txtCamera.text = (Html.fromHtml(logTxt, Html.FROM_HTML_MODE_LEGACY))
            binding.txtCamera.movementMethod = ScrollingMovementMethod()
        }
    }

}
