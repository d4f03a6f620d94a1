package net.obrirel.escv

data class GreyValues(var answer: Double, var blank: Double, var cancel: Double) {
    override fun toString(): String {
        val s1: String = String.format("answer:%.1f|", answer)
        val s2: String = String.format("blank:%.1f|", blank)
        val s3: String = String.format("cancel:%.1f", cancel)
        return "${s1}${s2}${s3}"
    }
}
