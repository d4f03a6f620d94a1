/*
 * Shows the questionnaires of one stored test in a list and lets the user correct their recorded
 * answers by tapping the scanned answer sheet. Selecting a list item computes the pixel centre of
 * every answer square, loads that questionnaire's image into localFrame's Mats and redraws the
 * zoomable view from sqShow. Taps on the image only count once fileExists has been set by a
 * selection. An accepted tap goes to prepareSqShow, and a changed answer string is stored,
 * re-scored with assessPoints and saved with saveTestInfo. initialTouch and touchHistory hold the
 * state of one gesture between its down and up events.
 */
package net.obrirel.escv

import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import com.ortiz.touchview.OnTouchCoordinatesListener
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.ExperimentalSerializationApi
import net.obrirel.escv.databinding.ActivityViewDataBinding
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

@ExperimentalSerializationApi
class ViewDataActivity : AppCompatActivity() {
    private lateinit var binding: ActivityViewDataBinding
    private lateinit var questionnaireAdapter: QuestionnaireAdapter
    private lateinit var localFrame: FrameData
    /**
     * Stays false until a selected questionnaire's image URI resolves, and the touch listener
     * ignores every event while it is false.
     */
    private var fileExists = false
    /**
     * Bitmap position and time of the last ACTION_DOWN; the (-1,-1) point with time -1 marks no
     * gesture in progress.
     */
    private var initialTouch: Pair<PointF, Long> = Pair(PointF(-1f,-1f), -1)
    /**
     * Each touch event appends its action code and "|", so a down, two moves and an up give
     * "0|2|2|1|".
     */
    private var touchHistory = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityViewDataBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        OpenCVLoader.initLocal()
        localFrame = FrameData()
        // Both Mats are ten times T.TEXT_HEIGHT by T.TEXT_WIDTH, rounded; sqFiltered has one 8-bit
        // channel for greyscale and sqShow has four for RGBA.
        localFrame.sqFiltered = Mat((T.TEXT_HEIGHT * 10).roundToInt(),(T.TEXT_WIDTH * 10).roundToInt(),CvType.CV_8UC1)
        localFrame.sqShow = Mat((T.TEXT_HEIGHT * 10).roundToInt(),(T.TEXT_WIDTH * 10).roundToInt(),CvType.CV_8UC4)
        // -1 means nothing is selected; the item click sets it, and the touch handler indexes
        // contents with it.
        options.selectedQuestionnaireIndex = -1
        val testIndex = intent.getIntExtra("TestIndex", -1)
        // A missing or out-of-range TestIndex leaves the list empty, so the item click, which
        // indexes tests with testIndex, cannot fire.
        if(testIndex in tests.indices) {
            supportActionBar?.title = "${getString(R.string.app_name)} - ${tests[testIndex].courseName} ${tests[testIndex].testData.id} (${tests[testIndex].testData.numberOfQuestions} ${getString(R.string.txt_questions)})${if (tests[testIndex].testData.title.isNotEmpty()) ": ${tests[testIndex].testData.title}" else ""}"
            questionnaireAdapter = QuestionnaireAdapter(this, tests[testIndex].testData.contents)
            initialiseLaTeXData(tests[testIndex])
        } else {
            supportActionBar?.title = "${getString(R.string.app_name)} - ${getString(R.string.txt_noData)}"
            questionnaireAdapter = QuestionnaireAdapter(this, arrayOf())
        }
        binding.lstQuestionnaires.adapter = questionnaireAdapter
        binding.lstQuestionnaires.setOnItemClickListener { parent, _, position, _ ->
            options.selectedQuestionnaireIndex = position
            questionnaireAdapter.notifyDataSetChanged()
            val questionnaireData = parent.getItemAtPosition(position) as QuestionnaireContentsJson
            // maxAnswers is the largest possibleAnswers over all questions, e.g. [4,5,3] gives 5,
            // so centres is a full rectangle and unused slots keep (-1,-1).
            var maxAnswers = 0
            for(q in 1..tests[testIndex].testData.numberOfQuestions) {
                if(questionnaireData.possibleAnswers[q-1] > maxAnswers) maxAnswers = questionnaireData.possibleAnswers[q-1]
            }
            localFrame.centres = Array(tests[testIndex].testData.numberOfQuestions) { Array(maxAnswers) { Point(-1.0, -1.0) } }
            for(q in 1..tests[testIndex].testData.numberOfQuestions) {
                for(a in 1..questionnaireData.possibleAnswers[q-1]) {
                    // Question q and answer a are 1-based, while the array indices are 0-based.
                    localFrame.centres[q-1][a-1] = pixelFromMillimeters(squareCentre(q,a,options.pageData))
                }
            }
            fileExists = uriExists(questionnaireData.imageUri, this)
            if(fileExists) {
                binding.imgRectified.setImageURI(questionnaireData.imageUri.toUri())
                // The loaded image is copied into sqShow, then converted to greyscale in
                // sqFiltered.
                Utils.bitmapToMat(binding.imgRectified.drawable.toBitmap(), localFrame.sqShow)
                Imgproc.cvtColor(localFrame.sqShow,localFrame.sqFiltered, Imgproc.COLOR_RGBA2GRAY)
                // Coordinates -1,-1 are passed here, as after a saved change, rather than a tapped
                // pixel.
                prepareSqShow(-1,-1,tests[testIndex].testData.contents[options.selectedQuestionnaireIndex],localFrame)
            } else {
                // Without an image, the placeholder is shown, sqFiltered is left as it was, and
                // taps stay disabled.
                binding.imgRectified.setImageURI("content://net.obrirel.escv.provider/NoImage.png".toUri())
                Utils.bitmapToMat(binding.imgRectified.drawable.toBitmap(), localFrame.sqShow)
            }
            binding.imgRectified.setImageBitmap(bitmapFromMat(localFrame.sqShow))
        }
        binding.imgRectified.maxZoom = 4f
        // Placeholder shown until a questionnaire is selected.
        binding.imgRectified.setImageURI("content://net.obrirel.escv.provider/EmptyImage.png".toUri())
        binding.imgRectified.setOnTouchCoordinatesListener(object : OnTouchCoordinatesListener {
            override fun onTouchCoordinate(view: View, event: MotionEvent, bitmapPoint: PointF) {
                if(fileExists) {
                    touchHistory += "${event.action}|"
                    // The tolerance is in bitmap pixels and shrinks with zoom: 10 px at zoom 1,
                    // 2.5 px at the maximum zoom of 4.
                    val radius = 10f / binding.imgRectified.currentZoom
                    when(event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialTouch = Pair(bitmapPoint, System.currentTimeMillis())
                        }
                        // Removing every "2|" counts moves in two-character steps, e.g. "0|2|2|1|"
                        // gives (8-4)/2 = 2. The remainder must be exactly "0|1|", so any other
                        // action code in the gesture rejects the tap.
                        MotionEvent.ACTION_UP -> {
                            // Accept as a tap only if short, close to the starting point and with few move events in between
                            if(abs(initialTouch.first.x - bitmapPoint.x) < radius &&
                                abs(initialTouch.first.y - bitmapPoint.y) < radius &&
                                System.currentTimeMillis() - initialTouch.second <= 250 &&
                                (touchHistory.length - touchHistory.replace("2|","").length)/2 < 16 &&
                                touchHistory.replace("2|","") == "0|1|") {
                                // The tap position is rounded to the nearest pixel.
                                val answers = prepareSqShow(bitmapPoint.x.roundToInt(), bitmapPoint.y.roundToInt(), tests[testIndex].testData.contents[options.selectedQuestionnaireIndex], localFrame)
                                // A result is used only if it is non-empty and as long as the
                                // stored givenAnswers string.
                                if(answers.isNotEmpty() && answers.length == tests[testIndex].testData.contents[options.selectedQuestionnaireIndex].givenAnswers.length) {
                                    // An unchanged answer string skips updating, scoring and
                                    // saving.
                                    if(tests[testIndex].testData.contents[options.selectedQuestionnaireIndex].givenAnswers != answers) {
                                        tests[testIndex].testData.contents[options.selectedQuestionnaireIndex].givenAnswers = answers
                                        tests[testIndex].testData.contents[options.selectedQuestionnaireIndex].status = DataStatus.NEW_DATA_IMPORTED_BY_ANDROID
                                        // Scoring runs before saveTestInfo, so the save happens
                                        // after points are reassessed.
                                        assessPoints(answers, tests[testIndex].testData.contents[options.selectedQuestionnaireIndex], tests[testIndex])
                                        val result = saveTestInfo()
                                        // Any result other than "OK" is shown as the error text,
                                        // with a full stop added if it lacks one.
                                        if(result != "OK") {
                                            runOnUiThread {
                                                AlertDialog.Builder(this@ViewDataActivity)
                                                    .setMessage("${getString(R.string.ui_errorSaveTests)}\n$result${if(result.endsWith(".")) "" else "."}")
                                                    .setPositiveButton(getString(R.string.btn_ok)) { _, _ -> }
                                                    .create()
                                                    .show()
                                            }
                                        }
                                        // Refreshes the list so it shows the new answers and
                                        // status.
                                        questionnaireAdapter.notifyDataSetChanged()
                                        prepareSqShow(-1, -1, tests[testIndex].testData.contents[options.selectedQuestionnaireIndex], localFrame)
                                    }
                                }
                                // The view is redrawn after every accepted tap, even when the
                                // answers did not change.
                                binding.imgRectified.setImageBitmap(bitmapFromMat(localFrame.sqShow))
                            }
                            // The gesture state is cleared after every ACTION_UP, accepted or not,
                            // so the next gesture starts fresh.
                            initialTouch = Pair(PointF(-1f,-1f), -1)
                            touchHistory = ""
                        }
                    }
                }
            }
        })
    }
}
