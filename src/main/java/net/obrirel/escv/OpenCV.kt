/*
 * Turns camera frames of a printed answer sheet into a questionnaire ID and an answer string,
 * drawing feedback on a display image as it goes. prepareFrameData must run first: it rotates
 * landscape frames to portrait, applies the optional tone filters and builds a thresholded
 * Difference-of-Gaussian image. getQuestionnaireID then calls locateGrid, which finds the four
 * border lines with Hough transforms, turns their crossings into corners and warps the sheet into
 * the square images sqFiltered and sqDoG. It then reads the ID from a triangle of dots. getAnswers
 * reuses those square images, placing answer boxes from the page layout and comparing their grey
 * levels with thresholds computed for each question. All intermediate Mats and byte buffers live
 * in the shared FrameData, so each step depends on the buffers filled by the one before.
 */
package net.obrirel.escv

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.core.TermCriteria
import org.opencv.imgproc.Imgproc
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The bitmap takes its width and height from the Mat's columns and rows, so Utils.matToBitmap can
 * fill it without resizing.
 */
fun bitmapFromMat(sq: Mat): Bitmap {
    val bmp: Bitmap = Bitmap.createBitmap(sq.cols(), sq.rows(), Bitmap.Config.ARGB_8888)
    Utils.matToBitmap(sq, bmp)
    return bmp
}

/**
 * Fills the region of interest with uniform noise and then draws a filled box inset from it by
 * T.MASK_BORDER times the mask size. The font grows until the longest line fits the box. Lines
 * longer than 65 characters are wrapped into 65-character blocks, each drawn on its own row
 * 18*fontScale pixels below the previous one.
 */
fun createMessageWithNoise(f: FrameData, message: String) {
    val messageLines = message.split("\n")

    // draw corrupted message box
    val c1 = Point(
        f.originalRoI.x + f.maskClippings.width() * T.MASK_BORDER,
        f.originalRoI.y + f.maskClippings.height() * T.MASK_BORDER
    )
    // Mirrors c1 about the centre of the show image, so the box is inset by the same amount on all
    // four sides.
    val c2 = Point(
        f.show.width() - f.maskClippings.width() * T.MASK_BORDER - f.originalRoI.x - 1,
        f.show.height() - f.maskClippings.height() * T.MASK_BORDER - f.originalRoI.y - 1
    )
    // Only the RoI gets noise, and the box is drawn over it, so a noisy frame stays visible around
    // the box.
    Core.randu(f.show.submat(f.originalRoI), 0.0, 255.0)
    Imgproc.rectangle(f.show, c1, c2, Scalar(128.0, 0.0, 0.0), Imgproc.FILLED)

    val stringBlock = 65
    var maxMessageLength = 0
    for (line in messageLines) {
        if (line.length > maxMessageLength) maxMessageLength = line.length
    }
    // The width is measured on at most 66 characters, which is one full block plus the hyphen
    // added to wrapped blocks.
    if (maxMessageLength > stringBlock + 1) maxMessageLength = stringBlock + 1
    var fontScale = 1.0
    val lineScale = 1.5
    // Grows the scale by 1% per step until a run of underscores as long as the widest block
    // reaches the box width minus a margin that scales with the font. If the text starts at half
    // the target width, this takes about 70 steps, since 1.01^70 is about 2.0. Line thickness
    // grows with the scale but is never below 1.
    while (Imgproc.getTextSize(
            "_".repeat(maxMessageLength), Imgproc.FONT_HERSHEY_PLAIN, fontScale, max(
                1,
                (fontScale * lineScale).roundToInt()
            ), null
        ).width < c2.x - c1.x - fontScale * 18
    ) {
        fontScale *= 1.01
    }
    var iLine = 1
    for (line in messageLines) {
        // Counts the extra blocks a line needs. A 130-character line gives 129/65 = 1, so there
        // are blocks 0..64 and 65..129. An empty line gives -1/65 = 0 with Kotlin's truncating
        // division, so it still takes one empty row.
        val numberOfBlocks = (line.length - 1) / stringBlock
        for (b in 0..numberOfBlocks) {
            var messageBlock = line.substring(b * stringBlock, min((b + 1) * stringBlock, line.length))
            // Only blocks before the last one get a trailing hyphen, to show the line continues.
            if (b < (line.length - 1) / stringBlock) {
                messageBlock += "-"
            }
            // iLine counts rows across all lines and blocks, so the first row's baseline sits
            // 18*fontScale below the box top.
            Imgproc.putText(
                f.show, messageBlock,
                Point(
                    c1.x + fontScale * 6,
                    c1.y + iLine++ * fontScale * 18
                ),
                Imgproc.FONT_HERSHEY_PLAIN,
                fontScale,
                Scalar(255.0, 255.0, 0.0),
                max(1, (fontScale * lineScale).roundToInt())
            )
        }
    }
}

/**
 * Builds one character per question from the rectified square image, so locateGrid must already
 * have filled bSqFiltered for this frame. For each question, every possible answer is sampled and
 * compared with that question's own thresholds. A box counts as marked when its square is darker
 * than the answer threshold and its cancel area is brighter than the cancel threshold.
 */
fun getAnswers(qIndex: Int, test: TestInfo, f: FrameData): String {
    var answerCode = ""
    // Box centres must be computed, and adjusted to the image, before any grey values are sampled.
    evaluateCentres(qIndex, test, f)
    for (q in 1..test.testData.numberOfQuestions) {
        val answers = test.testData.contents[qIndex].possibleAnswers[q - 1]
        val gray = Array(answers) {
            getAnswersValues(
                f.centres[q - 1][it],
                q,
                it + 1,
                f
            )
        }
        // Thresholds come only from this question's own boxes, so lighting differences between
        // rows do not move them.
        val threshold = getThreshold(gray, q)
        var rightAnswer = 0
        for (a in 1..answers) {
            if (gray[a - 1].answer < threshold.answer && gray[a - 1].cancel > threshold.cancel) {
                // The first marked box stores its number. Any further marked box sets -1, and
                // because -1 is not 0, every later mark keeps it at -1.
                rightAnswer = if (rightAnswer == 0) a else -1
            }
        }
        // One mark gives its letter from T.ANSWER_CHARS, more than one mark gives '0', and no mark
        // gives '_'.
        answerCode += when {
            rightAnswer > 0 -> T.ANSWER_CHARS[rightAnswer - 1]
            rightAnswer < 0 -> '0'
            else -> '_'
        }
    }
    return answerCode
}

/**
 * Locates the sheet, reads its ID and tracks how many frames in a row saw the same ID. The result
 * is drawn as a quadrilateral and a banner on f.show.
 */
fun getQuestionnaireID(
    stability: Int, lastID: Int, idString: String,
    f: FrameData, test: TestInfo
): IDSearchResult {
    // The outline is at least 1 pixel wide and gains 1 pixel per 320 pixels of the shorter side;
    // for example, 1080 gives 3.
    val lineWidth = max(
        1,
        min(f.filtered.width(), f.filtered.height()) / 320
    )
    var qID = IDSearchResult(0, 0)
    val gridResult = locateGrid(f)
    // locateGrid returns four corners on success and a single error point otherwise, so the array
    // size alone decides the outcome.
    when (gridResult.size) {
        4 -> {
            var idFound = evaluateQuestionnaireID(f)
            // An ID that matches no questionnaire in the test is turned into 0, which counts as no
            // ID.
            if (indexFromID(idFound, test) < 0) idFound = 0
            var stable = 0
            // Stability is 0 with no ID and 1 for a newly seen ID. It goes up by one for each
            // repeat of lastID, up to settings.minIDStability. With a limit of 5, a previous
            // stability of 4 and the same ID, the result is 5, and it stays at 5 afterwards.
            if (idFound > 0) {
                stable = 1
                if (idFound == lastID) stable =
                    min(stability + 1, settings.minIDStability)
            }
            // The colour shows stability, from pure red-channel at 0 to pure green-channel at the
            // limit.
            val lineColour = stabilityColour(stable)
            // draw ID rectangle
            Imgproc.line(
                f.show, toShow(gridResult[0], f), toShow(gridResult[1], f),
                lineColour, lineWidth, Imgproc.LINE_AA, 0
            )
            // Corners are joined in the order 0, 1, 3, 2, so 0 and 3 are opposite corners, the
            // same ordering locateGrid checks for convexity.
            Imgproc.line(
                f.show, toShow(gridResult[1], f), toShow(gridResult[3], f),
                lineColour, lineWidth, Imgproc.LINE_AA, 0
            )
            Imgproc.line(
                f.show, toShow(gridResult[3], f), toShow(gridResult[2], f),
                lineColour, lineWidth, Imgproc.LINE_AA, 0
            )
            Imgproc.line(
                f.show, toShow(gridResult[2], f), toShow(gridResult[0], f),
                lineColour, lineWidth, Imgproc.LINE_AA, 0
            )
            qID = IDSearchResult(idFound, stable)
        }
        // A single error point ends the search without drawing the ID banner.
        1 -> return IDSearchResult(-1, 0)
        else -> {}
    }
    // The banner is drawn for any other grid result too, with "???" when no ID was found.
    showIDInImage(f.show, qID, idString)
    return qID
}

/**
 * Linear search for the first questionnaire whose qID matches; with duplicates, the earliest one
 * wins, and -1 means no match.
 */
fun indexFromID(questionnaireID: Int, test: TestInfo): Int {
    for (i in 0 until test.testData.contents.size) {
        if (test.testData.contents[i].qID == questionnaireID) return i
    }
    return -1
}

/**
 * Computes the page layout in millimetres from the test and stores it in the global
 * options.pageData, which squareCentre then reads. The column width depends on the largest number
 * of answers any question has.
 */
fun initialiseLaTeXData(test: TestInfo) {
    // largest number of possible answers
    var maxNumberOfAnswers = 0
    for (q in test.testData.contents) {
        // maxOrNull() returns null on an empty possibleAnswers list, and the !! then throws.
        val nop = q.possibleAnswers.maxOrNull()!!
        if (nop >= maxNumberOfAnswers) maxNumberOfAnswers = nop
    }
    // Works out how many columns are needed, as the question count divided by
    // T.MAX_QUESTIONS_PER_COLUMN, rounded up.
    options.pageData.columns = 1 + (test.testData.numberOfQuestions - 1) / T.MAX_QUESTIONS_PER_COLUMN
    // all column sizes to mm
    options.pageData.columnWidth = 15.0 + T.DELTA_ANSWERS * (maxNumberOfAnswers - 1)
    // The distance between column starts is the column width plus a fixed gap.
    options.pageData.deltaColumns = options.pageData.columnWidth + 11.889
    // With several columns, rows per column are rounded up to a multiple of 5. For 45 questions in
    // 2 columns: 44/2 = 22, 22/5 = 4, and 5*(4+1) = 25.
    options.pageData.questionsPerColumn = if (options.pageData.columns == 1) test.testData.numberOfQuestions
    else 5 * ((test.testData.numberOfQuestions - 1) / options.pageData.columns / 5 + 1)
    // totalLines is the height of the tallest column, which squareCentre uses to centre the block
    // of rows vertically.
    options.pageData.totalLines =
        if (options.pageData.columns == 1) test.testData.numberOfQuestions
        else options.pageData.questionsPerColumn
}

/**
 * Fills f.powerHistogram with an S-shaped lookup table that is symmetric about mid grey. The lower
 * half maps to 127.5*(2x)^p and the upper half is its mirror image. With p = 2, input 64 maps to
 * 32 and input 191 maps to 223, so contrast rises around the middle. When the filter is off (p ≤ 0
 * or p = 1), the table is the identity.
 */
fun initialisePowerHistogram(f: FrameData) {
    if (settings.cameraFilterPowerHistogram > 0.0 && settings.cameraFilterPowerHistogram != 1.0) {
        for (i in 0..255) {
            val x = i / 255.0
            // Values up to 255 are stored through toByte as signed bytes; the 8-bit table reads
            // back the same bit pattern.
            f.bLUT[i] =
                if (x < 0.5) (127.5 * (2 * x).pow(settings.cameraFilterPowerHistogram)).roundToInt()
                    .toByte()
                else (255.0 - 127.5 * (2 - x * 2).pow(settings.cameraFilterPowerHistogram)).roundToInt()
                    .toByte()
        }
    } else
        for (i in 0..255) f.bLUT[i] = i.toByte()
    // f.bLUT is a scratch buffer that autogamma and stretchHistogram also overwrite. Each table is
    // copied into its own Mat here, so the buffer can be reused afterwards.
    f.powerHistogram.put(0, 0, f.bLUT)
}

/** 10 pixels/mm, y axis flipped */
fun pixelFromMillimeters(mm: Point): Point =
    Point(10 * mm.x, 10 * T.TEXT_HEIGHT - 10 * mm.y)

/**
 * Fills f.filtered (always portrait), f.doG and f.show for a new frame. Landscape frames are
 * rotated 90° clockwise, filtered, and then rotated back for display. The power lookup table must
 * already have been built by initialisePowerHistogram.
 */
fun prepareFrameData(f: FrameData) {
    // clean ShowMat
    f.show.setTo(Scalar(0.0, 0.0, 0.0, 255.0))
    // copy into FilteredFrame
    when {
        // A transpose followed by a flip around the y axis (code 1) rotates the landscape RoI
        // clockwise into portrait.
        f.original.height() < f.original.width() -> Core.flip(
            f.original.submat(f.originalRoI).t(), f.filtered, 1
        )
        else -> f.original.submat(f.originalRoI).copyTo(f.filtered)
    }
    // automatic gamma filter
    if (settings.cameraFilterAutogamma) autogamma(f)
    // power histogram filter
    if (settings.cameraFilterPowerHistogram > 0.0 && settings.cameraFilterPowerHistogram != 1.0)
        // Uses the table built by initialisePowerHistogram, under the same condition that decided
        // whether that table is the identity.
        Core.LUT(f.filtered, f.powerHistogram, f.filtered)
    // stretch histogram filter
    if (settings.cameraFilterStretchHistogram) stretchHistogram(f)
    // Difference-of-Gaussian (DoG)
    evaluateDoG(f)
    // copy the grey frame into the shown frame
    when {
        // A transpose followed by a vertical flip (code 0) undoes the clockwise rotation, so the
        // display matches the camera's orientation.
        f.original.height() < f.original.width() -> {
            Imgproc.cvtColor(
                (if (f.showDoG) f.doG else f.filtered).t(),
                f.show.submat(f.originalRoI),
                Imgproc.COLOR_GRAY2RGBA
            )
            Core.flip(f.show.submat(f.originalRoI), f.show.submat(f.originalRoI), 0)
        }
        else -> Imgproc.cvtColor(
            if (f.showDoG) f.doG else f.filtered,
            f.show.submat(f.originalRoI),
            Imgproc.COLOR_GRAY2RGBA
        )
    }
    // The DoG view is inverted, so detected features appear dark on light.
    if (f.showDoG) Core.bitwise_not(
        f.show.submat(f.originalRoI),
        f.show.submat(f.originalRoI)
    )
    // Subtracting the mask darkens the masked border; 8-bit subtraction stops at 0.
    Core.subtract(
        f.show.submat(f.originalRoI), f.maskClippings,
        f.show.submat(f.originalRoI)
    )
}

/**
 * Redraws the rectified sheet with the current answers marked and, when the touch point (x, y)
 * falls inside it, returns givenAnswers with the touched question changed. Otherwise it returns an
 * empty string. Each frame reaches 30 pixels past the box centre, which is the half side of 25
 * plus 5.
 */
fun prepareSqShow(
    x: Int, y: Int, tempQC: QuestionnaireContentsJson,
    f: FrameData
): String {
    val alphabet = T.ANSWER_CHARS
    Imgproc.cvtColor(f.sqFiltered, f.sqShow, Imgproc.COLOR_GRAY2RGBA)
    // mark the given answers
    for (q in tempQC.givenAnswers.indices) {
        // '_' frames the whole row in the (0,0,255) colour and '0' frames it in the red-channel
        // colour. A letter frames only that box: green-channel when it equals the right answer,
        // red-channel when it does not.
        when (tempQC.givenAnswers[q]) {
            '_' -> Imgproc.rectangle(
                f.sqShow, Point(
                    f.centres[q][0].x - 25.0 - 5.0,
                    f.centres[q][0].y - 25.0 - 5.0
                ),
                Point(
                    f.centres[q][tempQC.possibleAnswers[q] - 1].x + 25.0 + 5.0,
                    f.centres[q][tempQC.possibleAnswers[q] - 1].y + 25.0 + 5.0
                ),
                Scalar(0.0, 0.0, 255.0, 255.0), 11
            )
            '0' -> Imgproc.rectangle(
                f.sqShow, Point(
                    f.centres[q][0].x - 25.0 - 5.0,
                    f.centres[q][0].y - 25.0 - 5.0
                ),
                Point(
                    f.centres[q][tempQC.possibleAnswers[q] - 1].x + 25.0 + 5.0,
                    f.centres[q][tempQC.possibleAnswers[q] - 1].y + 25.0 + 5.0
                ),
                Scalar(255.0, 0.0, 0.0, 255.0), 11
            )
            else -> Imgproc.rectangle(
                f.sqShow, Point(
                    f.centres[q][alphabet.indexOf(tempQC.givenAnswers[q])].x
                            - 25.0 - 5.0,
                    f.centres[q][alphabet.indexOf(tempQC.givenAnswers[q])].y
                            - 25.0 - 5.0
                ),
                Point(
                    f.centres[q][alphabet.indexOf(tempQC.givenAnswers[q])].x
                            + 25.0 + 5.0,
                    f.centres[q][alphabet.indexOf(tempQC.givenAnswers[q])].y
                            + 25.0 + 5.0
                ),
                if (tempQC.givenAnswers[q] == tempQC.rightAnswers[q]) Scalar(0.0, 255.0, 0.0, 255.0)
                else Scalar(255.0, 0.0, 0.0, 255.0),
                11
            )
        }
    }
    // A touch outside the square image changes nothing and gives the empty result.
    if (x >= 0 && y >= 0 && x < f.sqShow.width() && y < f.sqShow.height()) {
        val touched = Point(x.toDouble(), y.toDouble())
        var best = Pair(-1, -1)
        var bestValue = Double.MAX_VALUE
        // Finds the closest centre over every question and answer slot; with the strict
        // comparison, a tie keeps the earlier slot.
        for (q in f.centres.indices)
            for (a in f.centres[q].indices)
                if (module(f.centres[q][a], touched) < bestValue) {
                    best = Pair(q, a)
                    bestValue = module(f.centres[q][a], touched)
                }
        if (best.first >= 0 && best.second >= 0) {
            val distance = module(f.centres[best.first][best.second], touched)
            val newAnswer = when {
                // A touch within 56.25 pixels of a box toggles it: touching the letter already
                // given clears it to '_', otherwise that letter is set.
                distance < 56.25 ->
                    if (tempQC.givenAnswers.substring(best.first, best.first + 1) ==
                        alphabet.substring(best.second, best.second + 1)
                    ) "_" else alphabet.substring(best.second, best.second + 1)
                // A touch that misses every box but lies within 150 pixels of a first-column box
                // marks that question as '0'.
                best.second == 0 && distance < 150.0 -> "0"
                else -> tempQC.givenAnswers.substring(best.first, best.first + 1)
            }
            // Replaces only the character of the touched question and keeps all the others.
            return tempQC.givenAnswers.substring(0, best.first) + newAnswer +
                    tempQC.givenAnswers.substring(best.first + 1)
        }
    }
    return ""
}

/** centre of an answer square in mm, answer in [1, possible answers] */
fun squareCentre(qNumber: Int, answer: Int, pageData: LaTeXdata): Point {
    // Splits the question number into column and row; with 25 rows per column, question 30 gives
    // column 1 and row 4.
    val col = (qNumber - 1) / pageData.questionsPerColumn
    val line = (qNumber - 1) % pageData.questionsPerColumn
    // x centres the block of columns within T.TEXT_WIDTH, then adds the column offset, the number
    // width, half a square and the spacing between answers. y starts at the top of the vertically
    // centred block of totalLines rows and moves down half a row plus one row per line. y grows
    // upwards here; pixelFromMillimeters flips it.
    return Point(
        (T.TEXT_WIDTH - (pageData.columns - 1) * pageData.deltaColumns - pageData.columnWidth) / 2 +
                col * pageData.deltaColumns + T.NUMBER_WIDTH + T.SQUARE_SIDE / 2 +
                (answer - 1) * T.DELTA_ANSWERS + T.H_OFFSET,
        T.TEXT_HEIGHT - (T.TEXT_HEIGHT - pageData.totalLines * T.DELTA_QUESTIONS) / 2 -
                T.DELTA_QUESTIONS / 2 - line * T.DELTA_QUESTIONS + T.V_OFFSET
    )
}

/**
 * Picks gamma so that the mean brightness m maps to mid grey, because m^(log 0.5 / log m) = 0.5.
 * For m = 0.25, gamma = 0.5, and 0.25^0.5 = 0.5. The base of the logarithm cancels in the ratio.
 */
private fun autogamma(f: FrameData) {
    val median = Core.mean(f.filtered).`val`[0] / 255
    val gamma = log(0.5, 10.0) / log(median, 10.0)
    for (i in 0 until f.autogamma.cols())
        f.bLUT[i] = (255 * (i / 255.0).pow(gamma)).roundToInt().toByte()
    f.autogamma.put(0, 0, f.bLUT)
    Core.LUT(f.filtered, f.autogamma, f.filtered)
}

/** @param c reference corner of the sampling region
 * @param side sampling region size in pixels
 * @param dx +1 or -1, x direction of the sampling
 * @param dy +1 or -1, y direction of the sampling
 * @param f Frame Data
 * @return mean DoG value of the sampled pixels, -1 if none */
private fun cornerPixels(c: Point, side: Int, dx: Int, dy: Int, f: FrameData): Double {
    // Averages the DoG over a triangle whose right angle sits at c and which extends in the dx, dy
    // direction, with the kept points satisfying x + y < side + 8. It also reaches 10 pixels back
    // past the corner. Samples at negative coordinates are skipped.
    if (side <= 0) return -1.0
    var cornerValue = 0.0
    var pixelCount = 0
    for (y in -10..side + 6)
        for (x in -10..side + 6) {
            if (x + y < side + 8 && c.x + x * dx >= 0 && c.y + y * dy >= 0) {
                // The DoG byte buffer is read directly, so it must match the current sqDoG, which
                // rectify and the 180° flip in locateGrid both refresh.
                cornerValue += f.bSqDoG[byteIndex(
                    c.x.roundToInt() + x * dx, c.y.roundToInt() + y * dy,
                    f.sqDoG.cols()
                )].toInt()
                    .and(0xff)
                pixelCount++
            }
        }
    return if (pixelCount > 0) cornerValue / pixelCount
    else -1.0
}

/**
 * Places the answer boxes of questionnaire qIndex in the rectified image: first from the
 * millimetre layout, then with each row shifted vertically to fit the image. Slots beyond a
 * question's number of answers stay at (-1, -1).
 */
private fun evaluateCentres(qIndex: Int, test: TestInfo, f: FrameData) {
    val halfSide = 25
    // initialise LaTeX data
    initialiseLaTeXData(test)
    var maxPossibleAnswers = 0
    for (q in 1..test.testData.numberOfQuestions)
        if (test.testData.contents[qIndex].possibleAnswers[q - 1] > maxPossibleAnswers)
            maxPossibleAnswers = test.testData.contents[qIndex].possibleAnswers[q - 1]
    f.centres = Array(test.testData.numberOfQuestions) {
        Array(maxPossibleAnswers) { Point(-1.0, -1.0) }
    }
    for (q in 1..test.testData.numberOfQuestions) {
        for (a in 1..test.testData.contents[qIndex].possibleAnswers[q - 1]) {
            f.centres[q - 1][a - 1] = pixelFromMillimeters(squareCentre(q, a, options.pageData))
        }
        // look for best y
        val vSum = IntArray(41)
        // Sums grey values over 41 rows, from 45 to 5 pixels above the first centre, spanning from
        // the first box to the last one. Index 20 is the row at the expected top edge of the
        // squares, 25 pixels above the centre.
        for (y in f.centres[q - 1][0].y.roundToInt() - halfSide - 20..
                f.centres[q - 1][test.testData.contents[qIndex].possibleAnswers[q - 1] - 1].y.roundToInt() - halfSide + 20)
            for (x in f.centres[q - 1][0].x.roundToInt() - halfSide..
                    f.centres[q - 1][test.testData.contents[qIndex].possibleAnswers[q - 1] - 1].x.roundToInt() + halfSide)
                vSum[20 + y - f.centres[q - 1][0].y.roundToInt() + halfSide] +=
                    f.bSqFiltered[byteIndex(x, y, f.sqFiltered.cols())].toInt() and 0xff
        var minY = BestLine()
        for (y in 0..40)
            // The darkest row is taken as the square's top edge; finding it at index 23 instead of
            // 20 moves every centre in that row 3 pixels down.
            if (vSum[y] < minY.minValue) minY = BestLine(vSum[y], y)
        for (a in 1..test.testData.contents[qIndex].possibleAnswers[q - 1])
            f.centres[q - 1][a - 1].y = f.centres[q - 1][a - 1].y + minY.index - 20
    }
}

/**
 * Builds a binary feature map in f.doG and copies it to f.bDoG. The sum is averageGrey +
 * blur(σ=1)/2 − blur(σ=3)/2, lightly smoothed. After thresholding at 125 and inverting, a pixel is
 * 255 only where that sum is at most 125, which happens when the fine blur is low compared with
 * the coarse one.
 */
private fun evaluateDoG(f: FrameData) {
    f.filtered.copyTo(f.doG)
    Imgproc.GaussianBlur(f.doG, f.gaussianBlur1, Size(0.0, 0.0), 1.0)
    Imgproc.GaussianBlur(f.doG, f.gaussianBlur3, Size(0.0, 0.0), 3.0)
    Core.divide(f.gaussianBlur1, Scalar(2.0), f.gaussianBlur1)
    Core.divide(f.gaussianBlur3, Scalar(2.0), f.gaussianBlur3)
    Core.add(f.averageGrey, f.gaussianBlur1, f.doG)
    Core.subtract(f.doG, f.gaussianBlur3, f.doG)
    Imgproc.GaussianBlur(f.doG, f.doG, Size(3.0, 3.0), 0.0)
    Imgproc.threshold(f.doG, f.doG, 125.0, 255.0, Imgproc.THRESH_BINARY)
    Core.bitwise_not(f.doG, f.doG)
    f.doG.get(0, 0, f.bDoG)
}

/**
 * Reads the ID from a triangle of dots. idSide solves b = n(n+1)/2 for n; for example, 10 bits
 * give (9−1)/2 = 4. Each dot is the mean of a disc of radius 8 pixels, and the bits are filled
 * from the highest one down as bl and bc decrease.
 */
private fun evaluateQuestionnaireID(f: FrameData): Int {
    var qID = 0
    val greyValues = DoubleArray(T.QUESTIONNAIRE_ID_BITS) { -1.0 }
    val originalGreyValues = DoubleArray(T.QUESTIONNAIRE_ID_BITS) { -1.0 }
    var index = T.QUESTIONNAIRE_ID_BITS - 1
    val idSide = (sqrt(8.0 * T.QUESTIONNAIRE_ID_BITS + 1).roundToInt() - 1) / 2
    for (bl in idSide - 1 downTo 0)
        for (bc in idSide - 1 downTo 0) {
            if (bc + bl < idSide) {
                val pos = pixelFromMillimeters(
                    Point(
                        T.TEXT_WIDTH - T.ID_BASE_SHIFT - T.DELTA_ID_BITS * bc + 0.1,
                        T.DELTA_ID_BITS * bl + T.ID_BASE_SHIFT - 0.2
                    )
                )
                var pixelCount = 0
                var value = 0
                for (y in -8..8)
                    for (x in -8..8) {
                        if (y * y + x * x < 64) {
                            value += f.bSqFiltered[byteIndex(
                                pos.x.roundToInt() + x,
                                pos.y.roundToInt() + y, f.sqFiltered.cols()
                            )].toInt() and
                                0xff
                            pixelCount++
                        }
                    }
                greyValues[index] = if (pixelCount > 0) value.toDouble() / pixelCount else -1.0
                originalGreyValues[index] = greyValues[index]
                index--
            }
        }
    // Sorts a copy of the grey values and splits at the largest jump between neighbours. For
    // values 40, 45, 200 and 210, the gaps are 5, 155 and 10, so the threshold is 122.5 and only
    // the two dark dots become 1 bits.
    greyValues.sort()
    var bestBin = -1
    var largestGap = 0.0
    for (bin in 0 until T.QUESTIONNAIRE_ID_BITS - 1)
        if (greyValues[bin + 1] - greyValues[bin] >
            largestGap
        ) {
            largestGap = greyValues[bin + 1] - greyValues[bin]
            bestBin = bin
        }
    // When all values are equal, no gap is positive, no split is found and the ID stays 0.
    if (bestBin >= 0) {
        val threshold = (greyValues[bestBin] + greyValues[bestBin + 1]) / 2
        for (bit in 0 until T.QUESTIONNAIRE_ID_BITS) if (originalGreyValues[bit] < threshold) qID += 2.0.pow(bit).toInt()
    }
    // Values above T.MAX_QUESTIONNAIRE_ID are rejected as 0.
    if (qID > T.MAX_QUESTIONNAIRE_ID) qID = 0
    return qID
}

/** first attempt to evaluate the threshold
 *
 * @param originalValues = Answer or Cancel digitised values
 * @param normalisedValues = Answer or Cancel digitised values normalised to the Blank
 * @param blankStats = mean and standard deviation of the Blank digitised values
 * @param debugHeader = Q number and type of digitised values ("answers" or "cancels")
 * @return Threshold */
private fun evaluateThreshold(
    originalValues: DoubleArray,
    normalisedValues: DoubleArray,
    blankStats: Point,
    debugHeader: String
): Double {
    // Tries every split of the sorted normalised values into a lower and an upper group and keeps
    // the split with the smallest sum of the two standard deviations. For 0.3, 0.35, 0.9 and 0.95,
    // the split after two values gives 0.025 + 0.025, the lowest sum. The threshold is then the
    // midpoint of the neighbouring raw values, such as (70 + 180)/2 = 125.
    val stats = meanSD(originalValues)
    var bin = -1
    val sseC = DoubleArray(normalisedValues.size + 1)
    val sqrtN = sqrt(originalValues.size.toDouble())

    // Both arrays are sorted in place; getThreshold passes new arrays on each call.
    originalValues.sort()
    normalisedValues.sort()
    if (normalisedValues.size != originalValues.size || normalisedValues.size < 2) return 255 / 2.0
    for (bin2 in 0..normalisedValues.size) {
        val firstDataSet = DoubleArray(bin2) { 0.0 }
        for (i in 0 until bin2) firstDataSet[i] = normalisedValues[i]
        val secondDataSet = DoubleArray(normalisedValues.size - bin2)
        for (i in secondDataSet.indices) secondDataSet[i] =
            normalisedValues[normalisedValues.lastIndex - i]
        sseC[bin2] = meanSD(firstDataSet).y + meanSD(secondDataSet).y
    }
    // look for the maximum SSE
    var maxSSE = -1.0
    for (bin2 in sseC.indices)
        if (sseC[bin2] > maxSSE) maxSSE = sseC[bin2]
    // A zero maximum means every group has no spread, so half the smallest value is returned, a
    // threshold below every sample.
    if (maxSSE == 0.0) return originalValues[0] / 2
    for (bin2 in sseC.indices) {
        sseC[bin2] /= maxSSE
    }
    // look for the minimum normalised SSE
    var minSSE = 2.0
    for (bin2 in sseC.indices)
        if (sseC[bin2] < minSSE) {
            minSSE = sseC[bin2]
            bin = bin2
        }
    // if few SSE have similar low values,
    // the values are grouped together
    if (maxSSE * sqrtN < 0.12) {
        bin = if (abs(stats.x - blankStats.x) <
            8 + 3 * (stats.y + blankStats.y)
        )
            0
        else originalValues.size
    }
    // no optimal solution
    if (bin == -1) {
        return 255 / 2.0
    }
    // whole range
    if (bin == 0) {
        // Half the smallest value lies below every sample, so no answer counts as darker and every
        // cancel counts as brighter.
        return originalValues[0] / 2
    }
    // only blanks
    if (bin ==
        originalValues.size
    ) {
        // Halfway between the largest value and 256 lies above every sample, so the whole group
        // falls on the dark side.
        return (originalValues[originalValues.size - 1] + 256) / 2
    }
    // normal situation:
    return (originalValues[bin - 1] + originalValues[bin]) / 2
}

/**
 * Samples three mean grey levels around one box centre in the rectified image; every sample is
 * taken 2 pixels lower than its offset. cancelShift rounds to 48 and innerRadius is 38/5 = 7. The
 * blank level comes from two strips 23 to 28 pixels either side of the centre and 37 to 62 pixels
 * below it. The answer level comes from the 41×41 square. The cancel level comes from a disc of
 * radius 7 centred 48 pixels below the centre.
 */
private fun getAnswersValues(c: Point, questionNumber: Int, answer: Int, f: FrameData): GreyValues {
    val cancelShift = 47.5.roundToInt()
    val innerRadius = 37.5.roundToInt() / 5
    val graySquare = GreyValues(0.0, 0.0, 0.0)

    // finding blank: two strips beside the square, below its centre
    var blankCounter = 0
    for (yoffset in cancelShift - innerRadius * 5 / 3..innerRadius * 2 + cancelShift)
        for (xoffset in 23.0.roundToInt()..5.0.roundToInt() * 5 + 3) {
            // Each step samples one pixel on each side, so the counter grows by 2.
            blankCounter += 2
            graySquare.blank += (f.bSqFiltered[byteIndex(
                c.x.roundToInt() - xoffset, c.y.roundToInt() + yoffset + 2,
                f.sqFiltered.cols()
            )].toInt()
                .and(0xff)
                    +
                    f.bSqFiltered[byteIndex(
                        c.x.roundToInt() + xoffset, c.y.roundToInt() + yoffset + 2,
                        f.sqFiltered.cols()
                    )].toInt()
                        .and(0xff))
        }
    if (blankCounter > 0) graySquare.blank /= blankCounter

    // finding answer
    var answerCounter = 0
    for (y in -21..19)
        for (x in -21..19) {
            answerCounter++
            graySquare.answer += f.bSqFiltered[byteIndex(
                c.x.roundToInt() + x,
                c.y.roundToInt() + y + 2, f.sqFiltered.cols()
            )]
                .toInt().and(0xff)
        }
    if (answerCounter > 0) graySquare.answer /= answerCounter

    // finding cancel: the area below the square centre is sampled
    c.y = c.y + cancelShift
    var counterCancel = 0
    for (y in -innerRadius..innerRadius)
        for (x in -innerRadius..innerRadius) {
            if (x * x + y * y < innerRadius * innerRadius) {
                counterCancel++
                graySquare.cancel += f.bSqFiltered[byteIndex(
                    c.x.roundToInt() + x,
                    c.y.roundToInt() + y + 2, f.sqFiltered.cols()
                )].toInt().and(0xff)
            }
        }
    if (counterCancel > 0) graySquare.cancel /= counterCancel
    c.y = c.y - cancelShift
    return graySquare
}

/**
 * Computes answer and cancel thresholds for one question. Each value is divided by the blank level
 * beside the same box and capped at 1, with the blank floored at 1 to avoid dividing by zero. An
 * answer of 90 next to a blank of 180 becomes 0.5. The blank field of the result stays -1.
 */
private fun getThreshold(gray: Array<GreyValues>, q: Int): GreyValues {
    val thresholds = GreyValues(-1.0, -1.0, -1.0)
    val majorSamples = gray.size
    var graySqDoubleA: DoubleArray
    // extract blank
    val graySqBlank = DoubleArray(majorSamples) { i -> gray[i].blank }
    val blankStats = meanSD(graySqBlank)
    graySqDoubleA = DoubleArray(majorSamples) { i -> gray[i].answer }
    // divide each sample by own corresponding blank brightness
    var graySqDouble = DoubleArray(majorSamples) { i ->
        min(1.0, gray[i].answer / max(1.0, graySqBlank[i]))
    }
    thresholds.answer =
        evaluateThreshold(graySqDoubleA, graySqDouble, blankStats, "q:$q answers")
    graySqDoubleA = DoubleArray(majorSamples) { i -> gray[i].cancel }
    graySqDouble = DoubleArray(majorSamples) { i -> min(1.0, gray[i].cancel / max(1.0, graySqBlank[i])) }
    thresholds.cancel =
        evaluateThreshold(graySqDoubleA, graySqDouble, blankStats, "q:$q cancels")
    return thresholds
}

/**
 * The sign of the cross product tells which side of the directed line p1→p2 the point p lies on:
 * +1 or -1 for the two sides, 0 when p is on the line.
 */
private fun halfPlane(p1: Point, p2: Point, p: Point): Int {
    return sign((p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x))
        .roundToInt()
}

/**
 * Solves x·cosθ + y·sinθ = ρ for two lines given as (ρ, θ) by Cramer's rule. Parallel lines have a
 * zero determinant and give a point with both coordinates equal to Double.MIN_VALUE, the smallest
 * positive double.
 */
private fun houghIntersection(r1: Point, r2: Point): Point {
    val den = sin(r1.y - r2.y)
    return if (den == 0.0) Point(
        Double.MIN_VALUE, Double.MIN_VALUE
    )
    else Point(
        (r2.x * sin(r1.y) - r1.x * sin(r2.y)) / den,
        (r1.x * cos(r2.y) - r2.x * cos(r1.y)) / den
    )
}

/**
 * Treats a Hough line as already stored when a line of the same orientation has an angle within
 * π/32 and a crossing position within 6.35/max(T.TOTAL_HEIGHT, T.TOTAL_WIDTH). z is the crossing
 * with the vertical centre line divided by the height for horizontal lines, and the crossing with
 * the reference line (height/2, T.piQ[2]) divided by the width for vertical ones.
 */
private fun houghRawLineInLines(
    rawLine: Point, lines: ArrayList<HoughSpacePoint>,
    frameSize: Size
): Boolean {
    // calculate z
    val horizontal = abs(T.piQ[2] - rawLine.y) < T.piQ[1]
    val interc = if (horizontal)
        houghIntersection(rawLine, Point(frameSize.width / 2, 0.0)).y / frameSize.height
    else
        houghIntersection(rawLine, Point(frameSize.height / 2, T.piQ[2])).x / frameSize.width
    for (i in lines) {
        if (horizontal == i.horizontal && abs(rawLine.y - i.p.y) <
            PI / 32
            && abs(interc - i.z) < 6.35 / max(T.TOTAL_HEIGHT, T.TOTAL_WIDTH)
        ) return true
    }
    return false
}

/**
 * Finds the sheet's four corners in f.doG. Each pass blanks all but one border strip (top, bottom,
 * left, right) and keeps up to two distinct lines among the four strongest Hough results. The two
 * horizontal and two vertical lines are then crossed, refined to subpixel accuracy, checked for
 * convexity and used to rectify the image. On failure it returns a single point whose x is an
 * error code from 1 to 5.
 */
private fun locateGrid(f: FrameData): Array<Point> {
    val idSide = (sqrt(8.0 * T.QUESTIONNAIRE_ID_BITS + 1).roundToInt() - 1) / 2
    val qIDbitsW = idSide - 1
    val lines = ArrayList<HoughSpacePoint>()
    val corner = Mat(4, 2, CvType.CV_32F)
    val cornersFloatA = FloatArray((corner.total() * corner.channels()).toInt())
    val lineHough = Mat()
    // The refinement window gains 1 pixel per 90 pixels of the shorter side, so 720 gives 8.
    val winSize = Size(
        max(1, min(f.doG.width(), f.doG.height()) / 90).toDouble(),
        max(1, min(f.doG.width(), f.doG.height()) / 90).toDouble()
    )
    val zeroZone = Size(-1.0, -1.0)
    val tc = TermCriteria(
        TermCriteria.EPS + TermCriteria.MAX_ITER, 42,
        0.001
    )
    var squareCounter = 0
    var anglesHor = true
    val NSLlinesAndCorners = arrayOf<HoughSpacePoint?>(null, null, null, null)
    val angleQuadrants = Array(4) { Point(-1.0, -1.0) }
    val angleQuadrantsFloat = Array(4) { Point(0.0, 0.0) }
    val NSLregions = arrayOf(
        arrayOf(
            Point(
                0.0, f.doG.height() * T.MASK_BORDER
            ),
            Point(
                f.doG.width() - 1.0,
                f.doG.height() - 1.0
            )
        ),
        arrayOf(
            Point(0.0, 0.0),
            Point(
                f.doG.width() - 1.0,
                f.doG.height() * (1 - T.MASK_BORDER) - 1.0
            )
        ),
        arrayOf(
            Point(f.doG.width() * T.MASK_BORDER, 0.0),
            Point(
                f.doG.width() - 1.0,
                f.doG.height() - 1.0
            )
        ),
        arrayOf(
            Point(0.0, 0.0),
            Point(
                f.doG.width() * (1 - T.MASK_BORDER) - 1.0,
                f.doG.height() - 1.0
            )
        )
    )
    for (nslr in NSLregions) {
        // clean DoG with corners without interest
        f.doG.copyTo(f.tempDoG)
        Imgproc.rectangle(f.tempDoG, nslr[0], nslr[1], Scalar(0.0), Imgproc.FILLED)
        // Uses 1-pixel and π/512 resolution and needs votes from a quarter of the unmasked width.
        Imgproc.HoughLines(
            f.tempDoG, lineHough, 1.0, PI / 512,
            (f.doG.width() * (1 - 2 * T.MASK_BORDER) / 4).roundToInt()
        )
        if (lineHough.rows() <= 0) return arrayOf(Point(1.0, 0.0))
        lines.clear()
        for (i in 0..min(lineHough.rows() - 1, 3)) {
            val p = Point(
                lineHough[i, 0][0],
                lineHough[i, 0][1]
            )
            if (!houghRawLineInLines(p, lines, f.doG.size())) {
                val horizontal = abs(T.piQ[2] - lineHough[i, 0][1]) < T.piQ[1]
                // the first two regions keep horizontal lines, the others vertical ones
                if ((squareCounter > 1) != horizontal) {
                    val interc = if (horizontal)
                        houghIntersection(
                            Point(lineHough[i, 0][0], lineHough[i, 0][1]),
                            Point(f.doG.width() / 2.0, 0.0)
                        ).y / f.doG.height()
                    else
                        houghIntersection(
                            Point(lineHough[i, 0][0], lineHough[i, 0][1]),
                            Point(f.doG.height() / 2.0, T.piQ[2])
                        ).x / f.doG.width()
                    if (interc >= 0 && interc <= 1) {
                        if (lines.isEmpty())
                            lines.add(
                                HoughSpacePoint(
                                    horizontal,
                                    Point(lineHough[i, 0][0], lineHough[i, 0][1]), interc
                                )
                            )
                        else if (abs(lines[0].p.y - lineHough[i, 0][1]) < PI / 32
                            && abs(lines[0].z - interc) > 5.08
                            / min(T.TOTAL_HEIGHT, T.TOTAL_WIDTH)
                        )
                            lines.add(
                                HoughSpacePoint(
                                    horizontal,
                                    Point(lineHough[i, 0][0], lineHough[i, 0][1]), interc
                                )
                            )
                    }
                }
            }
        }
        when (lines.size) {
            0 -> return arrayOf(Point(2.0, lines.size.toDouble()))
            1 -> NSLlinesAndCorners[squareCounter] = lines[0]
            // anglesHor alternates between true and false across the top, bottom, left and right
            // strips. This picks the larger z in the top and left strips and the smaller z in the
            // bottom and right ones, so the line nearer the image centre is kept.
            2 -> when {
                lines[0].z > lines[1].z -> {
                    if (anglesHor) NSLlinesAndCorners[squareCounter] = lines[0]
                    else NSLlinesAndCorners[squareCounter] = lines[1]
                }
                anglesHor -> NSLlinesAndCorners[squareCounter] = lines[1]
                else -> NSLlinesAndCorners[squareCounter] = lines[0]
            }
            else -> return arrayOf(
                Point(2.0, lines.size.toDouble())
            )
        }
        anglesHor = !anglesHor
        squareCounter++
    }
    // Corner i crosses horizontal line i/2 with vertical line i%2+2, which gives 0 top-left, 1
    // top-right, 2 bottom-left and 3 bottom-right.
    angleQuadrants.indices.forEach { i ->
        angleQuadrants[i] = houghIntersection(
            NSLlinesAndCorners[i / 2]!!.p,
            NSLlinesAndCorners[i % 2 + 2]!!.p
        )
        if (angleQuadrants[i] == Point(-1.0, -1.0))
            return arrayOf(Point(3.0, 0.0))
        if (angleQuadrants[i].x < 0 || angleQuadrants[i].y < 0 ||
            angleQuadrants[i].x >= f.doG.width()
            || angleQuadrants[i].y >= f.doG.height()
        )
            return arrayOf(Point(4.0, 0.0))
    }
    for (i in angleQuadrants.indices) {
        // Points
        cornersFloatA[2 * i] = angleQuadrants[i].x.toFloat()
        cornersFloatA[2 * i + 1] =
            angleQuadrants[i].y.toFloat()
        angleQuadrantsFloat[i].x = angleQuadrants[i].x
        angleQuadrantsFloat[i].y = angleQuadrants[i].y
    }
    corner.put(0, 0, cornersFloatA)
    // subpixel correction
    Imgproc.cornerSubPix(f.doG, corner, winSize, zeroZone, tc)
    corner.get(0, 0, cornersFloatA)
    for (i in 0 until 4) {
        angleQuadrants[i].x = cornersFloatA[i * 2].toDouble()
        angleQuadrants[i].y =
            cornersFloatA[i * 2 + 1].toDouble()
    }
    // Each diagonal (0–3 and 1–2) must have the other two corners strictly on opposite sides;
    // otherwise the quadrilateral is crossed or degenerate.
    if (halfPlane(angleQuadrants[0], angleQuadrants[3], angleQuadrants[1]) *
        halfPlane(angleQuadrants[0], angleQuadrants[3], angleQuadrants[2]) >= 0 ||
        halfPlane(angleQuadrants[1], angleQuadrants[2], angleQuadrants[0]) *
        halfPlane(angleQuadrants[1], angleQuadrants[2], angleQuadrants[3]) >= 0
    )
        return arrayOf(Point(5.0, 0.0))
    // original image clipping and trasforming based on corners position
    rectify(angleQuadrants, f)
    // compare two opposite corners and rotate by 180° if needed
    if (cornerPixels(
            pixelFromMillimeters(Point(T.ID_BASE_SHIFT, T.TEXT_HEIGHT - T.ID_BASE_SHIFT)),
            (qIDbitsW * T.DELTA_ID_BITS).roundToInt() * 10, 1, 1, f
        ) >
        cornerPixels(
            pixelFromMillimeters(Point(T.TEXT_WIDTH - T.ID_BASE_SHIFT, T.ID_BASE_SHIFT)),
            (qIDbitsW * T.DELTA_ID_BITS).roundToInt() * 10, -1, -1, f
        )
    ) {
        Core.flip(f.sqFiltered, f.sqFiltered, -1)
        Core.flip(f.sqDoG, f.sqDoG, -1)
        f.sqFiltered.get(0, 0, f.bSqFiltered)
        f.sqDoG.get(0, 0, f.bSqDoG)
    }
    return angleQuadrants
}

/**
 * Returns the mean in x and the population standard deviation in y, and (0, 0) for an empty array.
 * For 2 and 4, the mean is 3, the mean of the squares is 10 and SD = √(10−9) = 1.
 */
private fun meanSD(values: DoubleArray): Point {
    val statsResult = Point(0.0, 0.0)
    if (values.isNotEmpty()) {
        for (v in values) {
            statsResult.x += v
            statsResult.y += v * v
        }
        statsResult.x /= values.size.toDouble()
        statsResult.y = sqrt(statsResult.y / values.size - statsResult.x * statsResult.x)
    }
    return statsResult
}

/**
 * Euclidean distance between two points, measured from the origin when to is omitted.
 */
private fun module(from: Point, to: Point = Point(0.0, 0.0)): Double {
    return sqrt(
        (from.x - to.x) * (from.x - to.x)
                + (from.y - to.y) * (from.y - to.y)
    )
}

/** warps the filtered frame and its DoG into the square images using the four corners */
private fun rectify(vertex: Array<Point>, f: FrameData) {
    // Passes the corners in the order 0, 1, 3, 2, so they run around the quadrilateral, and warps
    // to the target corners in f.q. The byte buffers are then copied again, because every pixel
    // read goes through them rather than through the Mats.
    if (vertex.size != 4) return
    val sourceCorners = doubleArrayOf(
        vertex[0].x, vertex[0].y,
        vertex[1].x, vertex[1].y,
        vertex[3].x, vertex[3].y,
        vertex[2].x, vertex[2].y
    )
    val q1: Mat = Mat(4, 1, CvType.CV_32FC2)
    q1.put(0, 0, *sourceCorners)
    f.projectionMat = Imgproc.getPerspectiveTransform(q1, f.q)
    Imgproc.warpPerspective(
        f.filtered, f.sqFiltered, f.projectionMat, f.sqFiltered.size(),
        Imgproc.INTER_AREA
    )
    f.sqFiltered.get(0, 0, f.bSqFiltered)
    Imgproc.warpPerspective(
        f.doG, f.sqDoG, f.projectionMat, f.sqDoG.size(),
        Imgproc.INTER_AREA
    )
    f.sqDoG.get(0, 0, f.bSqDoG)
}

/**
 * Draws the ID banner centred horizontally in the top border band: idString plus the ID padded to
 * three digits (7 gives "007"), or "???" when there is none. A negative ID draws nothing. The font
 * grows 5% per step until the text is at least T.MASK_BORDER of the image width wide.
 */
private fun showIDInImage(m: Mat, qID: IDSearchResult, idString: String) {
    var backgrColor: Scalar = if (qID.lastID > 0) stabilityColour(qID.stability)
    else Scalar(255.0, 255.0, 0.0)
    var markerColor: Scalar = if (qID.lastID > 0) Scalar(0.0, 0.0, 255.0)
    else Scalar(255.0, 0.0, 0.0)
    val idText =
        idString + if (qID.lastID > 0) qID.lastID.toString().padStart(3, '0') else "???"
    var fontScale = 1.0
    var size = Imgproc.getTextSize(
        idText, Imgproc.FONT_HERSHEY_PLAIN, fontScale,
        fontScale.roundToInt() * 3 / 2, null
    )
    if (qID.lastID < 0) return
    while (size.width < m.width() * T.MASK_BORDER) {
        fontScale *= 1.05
        size = Imgproc.getTextSize(
            idText, Imgproc.FONT_HERSHEY_PLAIN, fontScale,
            fontScale.roundToInt() * 3 / 2, null
        )
    }
    val margin = (size.width / 16).roundToInt()
    val idBackTopLeftCorner = Point(
        m.width() / 2.0 - size.width / 2 - margin,
        max(m.height() * T.MASK_BORDER / 2 - size.height / 2 - margin, 0.0)
    )
    Imgproc.rectangle(
        m, idBackTopLeftCorner,
        Point(
            idBackTopLeftCorner.x + size.width.roundToInt() + margin * 2 - 1,
            idBackTopLeftCorner.y + size.height.roundToInt() + margin * 2 - 1
        ),
        backgrColor, Imgproc.FILLED
    )
    Imgproc.putText(
        m, idText,
        Point(
            idBackTopLeftCorner.x + margin * 1.2,
            idBackTopLeftCorner.y + size.height + margin * 1.2
        ),
        Imgproc.FONT_HERSHEY_PLAIN,
        fontScale, markerColor, fontScale.roundToInt() * 3 / 2
    )
}

/**
 * Blends linearly from (255, 0, 0) at 0 to (0, 255, 0) at settings.minIDStability; with a limit of
 * 4, a stability of 2 gives (127.5, 127.5, 0).
 */
private fun stabilityColour(s: Int): Scalar {
    return Scalar(255.0 - s * 255.0 / settings.minIDStability,
            s * 255.0 / settings.minIDStability, 0.0
        )
}

/**
 * Stretches the range from the frame's darkest to its brightest pixel to fill 0..255. With a
 * minimum of 50 and a maximum of 200, input 125 maps to 75*255/150 = 127.5, which rounds to 128. A
 * flat frame gets the identity table.
 */
private fun stretchHistogram(f: FrameData) {
    val minMax = Core.minMaxLoc(f.filtered)
    for (i in 0 until f.stretchHistogram.cols())
        f.bLUT[i] = max(
            0, if (minMax.minVal < minMax.maxVal) min(
                ((i - minMax.minVal) * 255 / (minMax.maxVal - minMax.minVal)).roundToInt(),
                255
            ) else min(i, 255)
        ).toByte()
    f.stretchHistogram.put(0, 0, f.bLUT)
    Core.LUT(f.filtered, f.stretchHistogram, f.filtered)
}

fun toShortString(m: Mat): String {
    // Takes the text of Mat.toString() between its first six characters and ", isCont=", then
    // appends the element count times the channel count.
    val type = m.toString().substring(6, m.toString().indexOf(", isCont="))
    return "$type = ${m.total()}*${m.channels()} = ${m.total() * m.channels()}"
}

/**
 * Maps a point from the portrait filtered image to f.show and undoes the landscape rotation. With
 * an RoI at (x0, y0) of height h, p = (10, 20) becomes (20 + x0, h − 11 + y0).
 */
private fun toShow(p: Point, f: FrameData) =
    if (f.original.height() < f.original.width()) Point(
        p.y + f.originalRoI.x,
        f.originalRoI.height - 1 - p.x + f.originalRoI.y
    ) else Point(p.x + f.originalRoI.x, p.y + f.originalRoI.y)

/**
 * Row-major offset: x = 3, y = 2 with 100 columns gives 203.
 */
private fun byteIndex(x: Int, y: Int, columns: Int): Int {
    return y * columns + x // assuming 1 byte per pixel
}
