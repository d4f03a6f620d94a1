package net.obrirel.escv

import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Draws camera frames of a printed answer sheet of 10 questions x 5 answers, as ../shared/SHEET.md
 * describes them: [marks] holds per question the answers filled ("A", "BD", ...), a '-' before a
 * letter marking it cancelled ("-BC").
 */
class Sheet(private val id: Int, private val marks: List<String>) {
    private val ppm = 10.0 // page pixels per mm
    private val ink = Scalar(25.0)

    /** frame-mm (x right, y up from the printed frame's bottom) -> page pixel, page upright at 10 px/mm */
    private fun px(x: Double, y: Double) = Point((12.7 + x) * ppm, (297 - 12.7 - y) * ppm)

    private fun page(): Mat {
        val page = Mat(2970, 2100, CvType.CV_8UC1, Scalar(235.0))
        Imgproc.rectangle(page, px(0.0, 0.0), px(184.6, 271.6), ink, 5)
        for (bit in 0 until 10) if (id shr bit and 1 == 1) {
            val (x, y) = listOf(182.6 to 2, 179.6 to 2, 176.6 to 2, 173.6 to 2, 182.6 to 5, 179.6 to 5, 176.6 to 5,
                182.6 to 8, 179.6 to 8, 182.6 to 11)[bit]
            Imgproc.circle(page, px(x, y.toDouble()), 10, ink, -1)
        }
        for (q in 1..10) for (a in 1..5) {
            val x = 81.0 + 7.5 * (a - 1)
            val y = 187.976 - 12.028 * (q - 1)
            Imgproc.rectangle(page, px(x - 2.5, y - 2.5), px(x + 2.5, y + 2.5), ink, 2)
            Imgproc.circle(page, px(x, y - 5.0), 12, ink, 1)
            val letter = "ABCDE"[a - 1]
            if (letter in marks[q - 1]) Imgproc.rectangle(page, px(x - 1.5, y - 1.5), px(x + 1.5, y + 1.5), Scalar(90.0), -1)
            if ("-$letter" in marks[q - 1]) Imgproc.circle(page, px(x, y - 5.0), 12, Scalar(90.0), -1)
        }
        return page
    }

    /** A landscape camera frame (1920 x 1080, grey) with the sheet at 5.3 px/mm, tilted 1.5 degrees. */
    fun frame(): CvCameraViewFrame {
        val rotation = Imgproc.getRotationMatrix2D(Point(1050.0, 1485.0), 1.5, 0.53)
        rotation.put(0, 2, rotation.get(0, 2)[0] + 540 - 1050)
        rotation.put(1, 2, rotation.get(1, 2)[0] + 763 - 1485)
        val portrait = Mat()
        Imgproc.warpAffine(page(), portrait, rotation, Size(1080.0, 1527.0), Imgproc.INTER_AREA, Core.BORDER_CONSTANT, Scalar(235.0))
        Imgproc.GaussianBlur(portrait, portrait, Size(0.0, 0.0), 0.8)
        val noise = Mat(portrait.size(), CvType.CV_8SC1)
        Core.randn(noise, 0.0, 3.0)
        Core.add(portrait, noise, portrait, Mat(), CvType.CV_8UC1)
        val grey = Mat(1080, 1920, CvType.CV_8UC1, Scalar(235.0))
        Core.rotate(portrait, grey.submat(Rect(196, 0, 1527, 1080)), Core.ROTATE_90_COUNTERCLOCKWISE)
        return object : CvCameraViewFrame {
            override fun gray() = grey
            override fun rgba() = Mat().also { Imgproc.cvtColor(grey, it, Imgproc.COLOR_GRAY2RGBA) }
        }
    }
}
