/*
 * Holds answer, blank and cancel doubles; toString prints each to one decimal, bar-separated.
 */
package net.obrirel.escv

data class GreyValues(var answer: Double, var blank: Double, var cancel: Double) {
    override fun toString(): String {
        return String.format("answer:%.1f|", answer) +
            String.format("blank:%.1f|", blank) +
            String.format("cancel:%.1f", cancel)
    }
}
