/*
 * Holds the app's mutable session state, with defaults that need no setup; the -1 index defaults
 * match no list position, so nothing shows as selected.
 */
package net.obrirel.escv

data class TemporaryOptions(
        var listOfPermissions: MutableList<String> =
                ArrayList(),
        var localDir: String = "",
        var newDataToSend: Boolean = false,
        var pageData: LaTeXdata = LaTeXdata(),
        var selectedQuestionnaireIndex: Int = -1,
        var selectedTestIndex: Int = -1,
        var tcpTimeout: Int = 6000
) {
    /**
     * Lists the number of permissions rather than their names, and ends with a "-- " marker.
     */
    override fun toString(): String {
        var str = "listOfPermissions.count: ${listOfPermissions.size}\n"
        str += "localDir: $localDir\n"
        str += "newDataToSend: $newDataToSend\n"
        str += "pageData: $pageData\n"
        str += "selectedQuestionnaireIndex: $selectedQuestionnaireIndex\n"
        str += "selectedTestIndex: $selectedTestIndex\n"
        str += "tcpTimeout: $tcpTimeout\n"
        str += "-- "
        return str
    }
}
