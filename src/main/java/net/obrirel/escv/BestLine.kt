/*
 * Holds a running minimum and its index; -1 means none found yet.
 */
package net.obrirel.escv

data class BestLine(
    var minValue: Int = Int.MAX_VALUE,
    var index: Int = -1
) {
    override fun toString(): String {
        return "minValue: ${minValue} - index: ${index}"
    }
}
