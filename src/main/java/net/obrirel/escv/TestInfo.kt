/*
 * Holds a serializable record of a grid flag, course name, path and nested test data.
 */
package net.obrirel.escv

import kotlinx.serialization.Serializable

@Serializable
data class TestInfo(
    var automaticGrid: Boolean,
    var courseName: String,
    var path: String,
    var testData: TestDataJson
) {
    /**
     * Puts each field on its own line and ends with a final "-- " line.
     */
    override fun toString(): String =
        "automaticGrid: $automaticGrid" + "\n" +
        "courseName: $courseName" + "\n" +
        "path: $path" + "\n" +
        "testData: $testData" +
        "\n-- "
}
