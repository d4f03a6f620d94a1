/*
 * Fills each row of a list view from a TestInfo: course, id, the count of open questionnaires
 * against the total, and title. getView colours each row by the state of its questionnaires and by
 * the test index held in the global options. It also blanks a course name that repeats the row
 * above, so rows group by course. A row is inflated anew on each call, and convertView is never
 * reused.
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

/**
 * Binding test info to rows
 */
class TestAdapter(private val context: Context, private val dataSource: List<TestInfo>) : BaseAdapter() {
    private val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = dataSource.size

    override fun getItem(position: Int): Any = dataSource[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        val rowView = inflater.inflate(R.layout.test_list_item, parent, false)
        val txtCourse = rowView.findViewById<TextView>(R.id.txtCourse)
        val txtID = rowView.findViewById<TextView>(R.id.txtID)
        val txtQuestionnaires = rowView.findViewById<TextView>(R.id.txtQuestionnaires)
        val txtTitle = rowView.findViewById<TextView>(R.id.txtTitle)
        val info = getItem(position) as TestInfo
        // open counts questionnaires that have answers and a status of
        // RECEIVED_FROM_WINDOWS_WITH_DATA or NEW_DATA_IMPORTED_BY_ANDROID; done counts every
        // NEW_DATA_IMPORTED_BY_ANDROID one, with or without answers.
        var open = 0
        var done = 0
        for (c in info.testData.contents) {
            if (c.givenAnswers.isNotEmpty() && (c.status == DataStatus.RECEIVED_FROM_WINDOWS_WITH_DATA || c.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID))
                open++
            if (c.status == DataStatus.NEW_DATA_IMPORTED_BY_ANDROID)
                done++
        }
        // The colour is picked in order: grey if there are no questionnaires, teal if selected,
        // red if none is open, yellow if any is done; otherwise the default stays. For example, 3
        // questionnaires with 1 imported with answers give open = 1 and done = 1, so the row is
        // yellow unless selected.
        if (info.testData.contents.isEmpty())
            rowView.background = ColorDrawable(Color.rgb(192, 192, 192))
        else when {
            position == options.selectedTestIndex ->
                rowView.background = ColorDrawable(Color.rgb(3, 218, 197))
            open == 0 ->
                rowView.background = ColorDrawable(Color.rgb(255, 160, 160))
            done > 0 ->
                rowView.background = ColorDrawable(Color.rgb(255, 255, 160))
        }

        // repeated course names are replaced by a placeholder
        var str = blackBold(info.courseName)
        // Only an adjacent repeat is blanked; equal names give equal wrapped strings.
        if (position > 0)
            if (str == blackBold((getItem(position - 1) as TestInfo).courseName))
                str = "&nbsp;|&nbsp;|"
        txtCourse.text = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
        // An id of "0.00" or an empty id shows as blank.
        txtID.text = if (info.testData.id == "0.00" || info.testData.id.isEmpty())
            ""
        else
            info.testData.id
        // Shows, for example, a bold 2 followed by /5: the open count over the total.
        txtQuestionnaires.text = if (info.testData.contents.isNotEmpty())
            Html.fromHtml("<strong>$open</strong>/${info.testData.contents.size}",
                    Html.FROM_HTML_MODE_LEGACY)
        else
            ""
        val title = if (info.testData.title.isEmpty())
            context.getString(R.string.ui_noData)
        else
            info.testData.title
        txtTitle.text = title
        return rowView
    }

    /**
     * Closes the span that T.HTML_0 opens, so the name is bold and black.
     */
    private fun blackBold(s: String): String =
            "${T.HTML_0}<strong>$s</strong></span>"
}
