/*
 * Holds column layout figures, all zero by default, and formats them on a single line for output.
 */
package net.obrirel.escv

data class LaTeXdata(
        var columns: Int = 0,
        var columnWidth: Double = 0.0,
        var deltaColumns: Double = 0.0,
        var questionsPerColumn: Int = 0,
        var totalLines: Int = 0)
{
    /**
     * Width values print with two decimals, so 1.5 shows as 1.50.
     */
    override fun toString(): String = String.format("columns: " + columns +
            " - columnsWidth: %.2f", columnWidth) + String.format(" - deltaColumns: %.2f", deltaColumns) +
            " - questionsPerColumn: " + questionsPerColumn + " - totalLines: " + totalLines
}
