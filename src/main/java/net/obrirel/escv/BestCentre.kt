/*
 * Holds mutable q and a integers with a double value, and prints the value rounded to one decimal
 * place.
 */
package net.obrirel.escv

data class BestCentre(var q: Int, var a:Int,var value: Double) {
    override fun toString(): String {
        return String.format("q: $q, a: $a, value: %.1f", value)
    }
}
