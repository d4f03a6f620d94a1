/*
 * Collects the fixed values the app shares: page and margin sizes, offsets and spacings for the
 * answer grid, limits on questions and questionnaire ids, HTML span openers and the status labels.
 * The labels are read through App.res!! when T is first touched, so App.res must be set before any
 * member of T is used, or initialisation throws.
 */
package net.obrirel.escv

import kotlin.math.PI

object T {
    const val TOTAL_WIDTH = 210.0
    const val TOTAL_HEIGHT = 297.0
    const val MARGINS = 12.7
    /**
     * The text area is the page less one margin on each side: 210 - 2 * 12.7 = 184.6 wide, and
     * 271.6 high.
     */
    const val TEXT_WIDTH = TOTAL_WIDTH - 2.0 * MARGINS
    const val TEXT_HEIGHT = TOTAL_HEIGHT - 2.0 * MARGINS
    const val V_OFFSET = -1.95
    const val SQUARE_SIDE = 5.0
    const val H_OFFSET = -1.3
    const val NUMBER_WIDTH = 10.0
    const val DELTA_CANCEL = 1.0
    const val CANCEL_RADIUS = 1.25
    const val ANSWER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" // up to 26
    const val MAX_QUESTIONS_PER_COLUMN = 20
    const val MAX_QUESTIONNAIRE_ID = 999

    const val QUESTIONNAIRE_ID_BITS = 10
    const val ID_BASE_SHIFT = 2.0
    /**
     * Four angles in quarter-pi steps: 0, pi/4, pi/2 and 3pi/4.
     */
    val piQ = arrayOf(0.0, PI / 4, PI / 2, PI / 4 + PI / 2)
    const val DELTA_ID_BITS = 3.0
    const val MASK_BORDER = 1.0 / 6.0
    const val DISABLED_ALPHA = .28f
    /**
     * Each HTML_ value only opens a span, so the caller must append the closing tag.
     */
    const val HTML_R = "<span style='color:#A00000;'>"
    const val HTML_0 = "<span style='color:#000000;'>"
    const val HTML_G = "<span style='color:#006000;'>"
    const val HTML_B = "<span style='color:#0000E0;'>"

    val statuses = arrayOf(
        App.res!!.getString(R.string.ui_status0),
        App.res!!.getString(R.string.ui_status1),
        App.res!!.getString(R.string.ui_status2),
        App.res!!.getString(R.string.ui_status3)
    )

    const val DELTA_QUESTIONS = 12.028
    const val DELTA_ANSWERS = 7.5
}
