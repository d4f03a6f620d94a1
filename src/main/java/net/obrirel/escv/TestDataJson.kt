/*
 * Holds one serializable test description; the defaults fill any field absent from the input.
 * Equality, hashing and text output walk the contents array element by element instead of using
 * array identity.
 */
package net.obrirel.escv

import kotlinx.serialization.Serializable

@Serializable
data class TestDataJson (
    var assessLevel: Boolean = false,
    var contents: Array<QuestionnaireContentsJson> = arrayOf(),
    var htmlIndex: String = "index.html",
    var id: String = "0.00",
    var numberOfQuestions: Int = 0,
    var title: String = "",
    ) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and any subclass, so equality stays symmetric.
        if (javaClass != other?.javaClass) return false

        other as TestDataJson

        if (assessLevel != other.assessLevel) return false
        if (!contents.contentEquals(other.contents)) return false
        if (htmlIndex != other.htmlIndex) return false
        if (id != other.id) return false
        if (numberOfQuestions != other.numberOfQuestions) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        var result = assessLevel.hashCode()
        // contentHashCode pairs with contentEquals above, so objects that are equal also hash
        // alike in sets and maps.
        result = 31 * result + contents.contentHashCode()
        result = 31 * result + htmlIndex.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + numberOfQuestions
        result = 31 * result + title.hashCode()
        return result
    }

    override fun toString(): String {
        // Each content element gets its own line from its toString. With an empty array, htmlIndex
        // follows the contents: line directly.
        var s = "assessLevel: $assessLevel\ncontents:\n"
        for (content in contents) {
            s += "$content\n"
        }
        return s + "htmlIndex: $htmlIndex\nid: $id\nnumberOfQuestions: $numberOfQuestions\ntitle: $title"
    }
}
