/*
 * Supplies an array of questionnaire results to a list view, one row per entry, using the array
 * index as item ID. Each row's single text field gets HTML built from the entry, and the row at
 * options.selectedQuestionnaireIndex is highlighted.
 */
package net.obrirel.escv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class QuestionnaireAdapter(context: Context, private val dataSource: Array<QuestionnaireContentsJson>) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = dataSource.size


    override fun getItem(position: Int): QuestionnaireContentsJson = dataSource[position]


    override fun getItemId(position: Int): Long = position.toLong()


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        val rowView = inflater.inflate(R.layout.questionnaire_list_item, parent, false)

        // Get subviews of the rowView (currently only one)
        val questIDTextField = rowView.findViewById<TextView>(R.id.txtData)

        val q: QuestionnaireContentsJson = getItem(position)

        // Picks the T.HTML_G mark when the image URI resolves, else the T.HTML_R mark; the tags
        // opened here close on the next line.
        var s: String = if (uriExists(q.imageUri, App.instance!!.applicationContext)) "${T.HTML_G}<strong>&#x2611;" else "${T.HTML_R}<strong>&#x29B8;"
        // IDs pad to three digits, so 7 shows as 007.
        s += "</strong></span>&nbsp;ID:${q.qID.toString().padStart(3, '0')}"
        // insert student name
        if (q.studentFamilyName.isNotEmpty() && q.studentGivenName.isNotEmpty()) {
            // The name is added only when both parts are non-empty, as "Family, Given".
            s += " <strong>${q.studentFamilyName}</strong>, ${q.studentGivenName}"
        }
        // append actual compensation
        if (q.actualCompensation > 0) {
            s += "<br>${"&nbsp;".repeat(7)}${App.res!!.getString(R.string.txt_compensation)}${q.actualCompensation}"
        }
        // append string of chosen answers
        if (q.givenAnswers.isNotEmpty()) {
            // The right answers are indented by the answers label's length minus one, so the "["
            // fills the last column and the list lines up with the given answers below. Points
            // show "=" without compensation, "~" with it. The percentage has one decimal: for
            // example, 7 of 20 gives 35.0.
            s += "<br>${"&nbsp;".repeat(App.res!!.getString(R.string.txt_answers).length - 1)}[${formatAnswers(q.rightAnswers)}]<br>${App.res!!.getString(R.string.txt_answers)}${colourAnswers(q.givenAnswers, q.rightAnswers)}<br>${App.res!!.getString(R.string.ui_points) + " " + if (q.actualCompensation == 0) "=" else "~"}${String.format(" <strong>${q.points}</strong>/${q.pointsMax} = ${T.HTML_0}<strong>%.1f", 100.0 * q.points / q.pointsMax)}</strong>%</span> [${T.HTML_G}${App.res!!.getString(R.string.ui_ok)}${q.numberOfAnswersOK}</span>|${T.HTML_B}${App.res!!.getString(R.string.ui_empty)}${q.numberOfAnswersEmpty}</span>|${T.HTML_R}${App.res!!.getString(R.string.ui_no)}${q.numberOfAnswersNO}</span>]"
        }
        // q.status indexes T.statuses, so it must lie within its bounds.
        s += "<br>" + T.statuses[q.status]
        questIDTextField.text = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)

        // Only the selected row turns grey (0xC0 per channel); every row is inflated anew, so the
        // others keep the layout background.
        if (position == options.selectedQuestionnaireIndex)
            rowView.background = ColorDrawable(Color.rgb(0xC0, 0xC0, 0xC0))
        return rowView
    }
}
