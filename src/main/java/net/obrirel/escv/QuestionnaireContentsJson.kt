/*
 * Holds one questionnaire record as a kotlinx-serializable data class and overrides toString to
 * print it as a multi-line dump, with one "name: value" line per property in alphabetical order.
 */
package net.obrirel.escv

import kotlinx.serialization.Serializable

@Serializable
data class QuestionnaireContentsJson(
    var actualCompensation: Int,
    var givenAnswers: String,
    var imageUri: String,
    var levels: List<Int>,
    var numberOfAnswersEmpty: Int,
    var numberOfAnswersNO: Int,
    var numberOfAnswersOK: Int,
    var points: Int,
    var pointsEmpty: Int,
    var pointsMax: Int,
    var possibleAnswers: List<Int>,
    var qID: Int,
    var rightAnswers: String,
    var status: Int,
    var studentFamilyName: String,
    var studentGivenName: String
) {
    override fun toString(): String {
        var s = "actualCompensation: $actualCompensation\ngivenAnswers: $givenAnswers\nimageUri: $imageUri\nlevels:"
        // Each level gets a leading space, so [1, 2] yields "levels: 1 2"; an empty list leaves a
        // bare "levels:".
        for (level in levels) {
            s += " $level"
        }
        s += "\nnumberOfAnswersEmpty: $numberOfAnswersEmpty\nnumberOfAnswersNO: $numberOfAnswersNO" +
            "\nnumberOfAnswersOK: $numberOfAnswersOK\npoints: $points\npointsEmpty: $pointsEmpty" +
            "\npointsMax: $pointsMax\npossibleAnswers:"
        for (answer in possibleAnswers) {
            s += " $answer"
        }
        // The dump ends with a newline and then "-- ", which marks the end of each record.
        return s + "\nqID: $qID\nrightAnswers: $rightAnswers\nstatus: $status" +
            "\nstudentFamilyName: $studentFamilyName\nstudentGivenName: $studentGivenName\n-- "
    }
}
