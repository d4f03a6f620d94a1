/*
 * Pairs a last ID with a stability count, printed one per line.
 */
package net.obrirel.escv

data class IDSearchResult(var lastID: Int, var stability: Int) {
    override fun toString() = "lastID: $lastID\nstability: $stability"
}
