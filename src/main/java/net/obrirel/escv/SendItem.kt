/*
 * One send-list row; indexInTests points into tests or is -1 for the placeholder, and toString
 * prints each field per line.
 */
package net.obrirel.escv

data class SendItem(
        var send: Boolean,
        var course: String,
        var testID: String,
        var questionnaires: String,
        var title: String,
        var indexInTests: Int
) {
    override fun toString(): String {
        return "send: $send\ncourse: $course\ntestID: $testID\nquestionnaires: $questionnaires\ntitle: $title\nindexInTests: $indexInTests\n-- "
    }
}
