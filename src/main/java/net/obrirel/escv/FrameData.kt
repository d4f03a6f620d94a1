/*
 * Holds the working state for one processed frame: counters and flags, a timing stamp, OpenCV Mat
 * buffers, byte arrays, a grid of points and 256-entry tables, each with a default so an instance
 * can be built with no arguments. All properties are public vars, so any holder can swap or refill
 * them in place. Equality and hashing cover every property, with arrays handled by content and
 * everything else by its own equals and hashCode. toString gives one line per property, passing
 * Mats through toShortString and reducing byte arrays to their sizes.
 */
package net.obrirel.escv

import java.util.Date
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Defaults have fixed shapes: centres is a one-by-one grid holding (-1, -1), q is a 4x1
 * two-channel float Mat, the three 1x256 8-bit Mats and bLUT hold one entry per 8-bit level, and
 * the other byte arrays start as a single zero byte rather than empty.
 */
data class FrameData (
	var number: Int = 0,
	var qID: IDSearchResult = IDSearchResult(0, 0),
	var questionnaireFound: Boolean = false,
	var showDoG: Boolean = false,
	var stopWatch: Date = Date(),
	var eFPS: String = "",
	var originalRoI: Rect = Rect(),

	var original: Mat = Mat(),
	var filtered: Mat = Mat(),
	var show: Mat = Mat(),

	var doG: Mat = Mat(),
	var tempDoG: Mat = Mat(),
	var gaussianBlur1: Mat = Mat(),
	var gaussianBlur3: Mat = Mat(),
	var averageGrey: Mat = Mat(),

	var maskClippings: Mat = Mat(),

	var sqFiltered: Mat = Mat(),
	var sqDoG: Mat = Mat(),
	var sqShow: Mat = Mat(),
	var bSqFiltered: ByteArray = byteArrayOf(0),
	var bSqDoG: ByteArray = byteArrayOf(0),
	var bDoG: ByteArray = byteArrayOf(0),

	var centres: Array<Array<Point>> = arrayOf(arrayOf(Point(-1.0, -1.0))),

	var projectionMat: Mat = Mat(),
	var q: Mat = Mat(4, 1, CvType.CV_32FC2),

	var autogamma: Mat = Mat(1, 256, CvType.CV_8U),

	var powerHistogram: Mat = Mat(1, 256, CvType.CV_8U),
	var stretchHistogram: Mat = Mat(1, 256, CvType.CV_8U),
	var bLUT: ByteArray = ByteArray(256)
) {
	// Arrays are compared by content, since a data class would compare them by reference
	override fun equals(other: Any?): Boolean {
		// Same instance is equal without walking the properties.
		if (this === other) return true
		// When other is null, other?.javaClass is null, so null input returns false here.
		if (javaClass != other?.javaClass) return false

		// Smart cast; the class check above guarantees it succeeds.
		other as FrameData

		if (number != other.number) return false
		if (qID != other.qID) return false
		if (questionnaireFound != other.questionnaireFound) return false
		if (showDoG != other.showDoG) return false
		if (stopWatch != other.stopWatch) return false
		if (eFPS != other.eFPS) return false
		if (originalRoI != other.originalRoI) return false
		if (original != other.original) return false
		if (filtered != other.filtered) return false
		if (show != other.show) return false
		if (doG != other.doG) return false
		if (tempDoG != other.tempDoG) return false
		if (gaussianBlur1 != other.gaussianBlur1) return false
		if (gaussianBlur3 != other.gaussianBlur3) return false
		if (averageGrey != other.averageGrey) return false
		if (maskClippings != other.maskClippings) return false
		if (sqFiltered != other.sqFiltered) return false
		if (sqDoG != other.sqDoG) return false
		if (sqShow != other.sqShow) return false
		// Byte arrays are compared element by element, so two freshly defaulted instances match
		// here.
		if (!bSqFiltered.contentEquals(other.bSqFiltered)) return false
		if (!bSqDoG.contentEquals(other.bSqDoG)) return false
		if (!bDoG.contentEquals(other.bDoG)) return false
		// centres is nested, so plain contentEquals would still compare inner rows by reference;
		// contentDeepEquals descends into each row and compares every Point.
		if (!centres.contentDeepEquals(other.centres)) return false
		if (projectionMat != other.projectionMat) return false
		if (q != other.q) return false
		if (autogamma != other.autogamma) return false
		if (powerHistogram != other.powerHistogram) return false
		if (stretchHistogram != other.stretchHistogram) return false
		if (!bLUT.contentEquals(other.bLUT)) return false

		return true
	}

	/**
	 * Must stay in step with equals: the same properties in the same order, with content hashes
	 * wherever equals uses content comparison, or equal instances could land in different hash
	 * buckets.
	 */
	override fun hashCode(): Int {
		// Folds each property as result = 31 * result + hash, wrapping on Int overflow; for
		// example, number 2 followed by a qID hash of 5 gives 67 after the next step.
		var result = number
		result = 31 * result + qID.hashCode()
		result = 31 * result + questionnaireFound.hashCode()
		result = 31 * result + showDoG.hashCode()
		result = 31 * result + stopWatch.hashCode()
		result = 31 * result + eFPS.hashCode()
		result = 31 * result + originalRoI.hashCode()
		result = 31 * result + original.hashCode()
		result = 31 * result + filtered.hashCode()
		result = 31 * result + show.hashCode()
		result = 31 * result + doG.hashCode()
		result = 31 * result + tempDoG.hashCode()
		result = 31 * result + gaussianBlur1.hashCode()
		result = 31 * result + gaussianBlur3.hashCode()
		result = 31 * result + averageGrey.hashCode()
		result = 31 * result + maskClippings.hashCode()
		result = 31 * result + sqFiltered.hashCode()
		result = 31 * result + sqDoG.hashCode()
		result = 31 * result + sqShow.hashCode()
		result = 31 * result + bSqFiltered.contentHashCode()
		result = 31 * result + bSqDoG.contentHashCode()
		result = 31 * result + bDoG.contentHashCode()
		// Deep content hash matching the deep comparison of centres in equals.
		result = 31 * result + centres.contentDeepHashCode()
		result = 31 * result + projectionMat.hashCode()
		result = 31 * result + q.hashCode()
		result = 31 * result + autogamma.hashCode()
		result = 31 * result + powerHistogram.hashCode()
		result = 31 * result + stretchHistogram.hashCode()
		result = 31 * result + bLUT.contentHashCode()
		return result
	}

	override fun toString(): String {
		// centres has no line in this text, and byte arrays show only their length, so the output
		// stays short however large the buffers grow.
		return	"number: $number\n" +
				"qID: $qID\n" +
				"questionnaireFound: $questionnaireFound\n" +
				"showDoG: $showDoG\n" +
				"stopWatch: $stopWatch\n" +
				"eFPS: $eFPS\n" +
				"originalRoI: $originalRoI\n" +
				"original: ${toShortString(original)}\n" +
				"filtered: ${toShortString(filtered)}\n" +
				"show: ${toShortString(show)}\n" +
				"doG: ${toShortString(doG)}\n" +
				"tempDoG: ${toShortString(tempDoG)}\n" +
				"gaussianBlur1: ${toShortString(gaussianBlur1)}\n" +
				"gaussianBlur3: ${toShortString(gaussianBlur3)}\n" +
				"averageGrey: ${toShortString(averageGrey)}\n" +
				"maskClippings: ${toShortString(maskClippings)}\n" +
				"sqFiltered: ${toShortString(sqFiltered)}\n" +
				"sqGoG: ${toShortString(sqDoG)}\n" +
				"sqShow: ${toShortString(sqShow)}\n" +
				"bSqFiltered.size: ${bSqFiltered.size}\n" +
				"bSqDoG.size: ${bSqDoG.size}\n" +
				"bDoG.size: ${bDoG.size}\n" +
				"projectionMat: ${toShortString(projectionMat)}\n" +
				"q: ${toShortString(q)}\n" +
				"autogamma: ${toShortString(autogamma)}\n" +
				"powerHistogram: ${toShortString(powerHistogram)}\n" +
				"stretchHistogram: ${toShortString(stretchHistogram)}\n" +
				"bLUT.size: ${bLUT.size}"
	}
}
