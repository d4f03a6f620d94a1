/*
 * Unit test of assessPoints on one questionnaire of four questions, scored once plainly and once
 * with per-question levels as weights.
 */
package net.obrirel.escv

import org.junit.Assert.assertEquals
import org.junit.Test

class AssessPointsTest {
    private fun assessed(assessLevel: Boolean): QuestionnaireContentsJson {
        // Levels 3, 1, 2, 4 sum to 10, the weighted pointsMax; only the first answer is right, so
        // the weighted score is 3 plus pointsEmpty 1 for the blank, 4 in all.
        val qc = questionnaire(7, "ABCD").copy(levels = listOf(3, 1, 2, 4), pointsEmpty = 1)
        // assessPoints writes its counters into qc itself, which is why the same object is
        // returned and inspected.
        assessPoints("A_0C", qc, testInfo("3A", "1.01", "T", qc).apply { testData.assessLevel = assessLevel })
        return qc
    }

    @Test
    fun rightEmptyAndWrongAnswersWithAndWithoutLevels() {
        // A right, _ empty (pointsEmpty), 0 (more than one mark) and C for D wrong
        val plain = assessed(false)
        assertEquals("A_0C", plain.givenAnswers)
        assertEquals(listOf(1, 1, 2, 2, 4), with(plain) { listOf(numberOfAnswersOK, numberOfAnswersEmpty, numberOfAnswersNO, points, pointsMax) })
        val weighted = assessed(true)
        assertEquals(listOf(1, 1, 2, 4, 10), with(weighted) { listOf(numberOfAnswersOK, numberOfAnswersEmpty, numberOfAnswersNO, points, pointsMax) })
    }
}
