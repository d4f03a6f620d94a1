/*
 * Binds each SendItem to a send_list_item row: a checkbox for its tick state, plus course, id,
 * questionnaire count and title. Positions double as item ids, and each row is inflated anew on
 * every call, ignoring convertView.
 */
package net.obrirel.escv

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

class SendAdapter(context: Context, private val dataSource: List<SendItem>) : BaseAdapter() {

    private val inflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids shift whenever the activity rebuilds the list.
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        val rowView = inflater.inflate(R.layout.send_list_item, parent, false)
        // Get row elements
        val chkSend = rowView.findViewById<CheckBox>(R.id.chkSend)
        val txtCourse = rowView.findViewById<TextView>(R.id.txtCourse)
        val txtID = rowView.findViewById<TextView>(R.id.txtID)
        val txtQuestionnaires = rowView.findViewById<TextView>(R.id.txtQuestionnaires)
        val txtTitle = rowView.findViewById<TextView>(R.id.txtTitle)

        val sn = getItem(position) as SendItem

        chkSend.isChecked = sn.send

        with(chkSend) {
            // Rows with a negative index, such as the placeholder shown when nothing is pending,
            // hide the checkbox. INVISIBLE keeps its space, so columns stay aligned with real
            // rows.
            visibility = if(sn.indexInTests < 0) View.INVISIBLE else View.VISIBLE
        }
        txtCourse.text = sn.course
        txtID.text = sn.testID
        txtQuestionnaires.text = sn.questionnaires
        txtTitle.text = sn.title

        return rowView
    }
}
