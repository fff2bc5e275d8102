/*
 * Backs a dialog's list of strings that the user can narrow by typing. getView inflates one row
 * per string and passes row clicks to a DialogInterface.OnClickListener along with the stored
 * dialog. The lazily built ArrayFilter matches strings and rewrites the adapter's contents through
 * clear and add. errorInfo is shown when a filter pass leaves no matches and hidden otherwise.
 * setDialog supplies the dialog handed to the listener.
 */
package com.zoho.desk.conversation.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.zoho.desk.conversation.R
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import java.util.Locale

class FilteredArrayAdapter(
    context: Context,
    objects: ArrayList<String>,
    private val errorInfo: TextView
) : ArrayAdapter<String>(context, 0, objects) {
    /**
     * getCount, getItem, getItemId and getView read this list, which is the same object passed to
     * the ArrayAdapter constructor.
     */
    private val items: List<String>
    private var itemClickListener: DialogInterface.OnClickListener? = null
    private var dialog: AlertDialog? = null
    override fun getItem(position: Int): String {
        return items[position]
    }

    fun setDialog(dialog: AlertDialog?) {
        this.dialog = dialog
    }

    fun setItemClickListener(listener: DialogInterface.OnClickListener?) {
        itemClickListener = listener
    }

    override fun getCount(): Int {
        return items.size
    }

    private var filter: Filter? = null
    override fun getFilter(): Filter {
        if (filter == null) {
            // Built only once, so its snapshot holds the contents of items at the first getFilter
            // call, and every later pass filters that snapshot rather than an already narrowed
            // list.
            filter = ArrayFilter(items)
        }
        return filter!!
    }

    override fun getItemId(position: Int): Long {
        // Equal strings give equal ids, so two identical entries share one id.
        return items[position].hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent.context)
            convertView = inflater.inflate(R.layout.zd_chat_time_zone_item, parent, false)
        }
        val text = convertView!!.findViewById<TextView>(R.id.time_zone_text)
        text.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        text.text = items[position]
        convertView.tag = items[position]
        // position indexes the current, possibly filtered list, so the listener should read the
        // entry through getItem rather than the original list.
        convertView.setOnClickListener { v -> onItemClick(position, v) }
        return convertView
    }

    fun onItemClick(position: Int, v: View?) {
        // Throws if setItemClickListener was never called, because of the !!.
        itemClickListener!!.onClick(dialog, position)
    }

    private inner class ArrayFilter<T>(list: List<T>?) : Filter() {
        private val mObjects = ArrayList<T>()

        init {
            synchronized(this) {
                mObjects.addAll(list!!)
            }
        }

        override fun performFiltering(chars: CharSequence): FilterResults {
            val constraintString = chars.toString().lowercase(Locale.getDefault())
            val results = FilterResults()
            // Matching is a lowercase substring test in the default locale, so "kol" matches
            // "Asia/Kolkata"; an empty constraint returns the whole snapshot.
            if (constraintString.length > 0) {
                val matchValues = ArrayList<T>()
                for (value in mObjects) {
                    if (value.toString().lowercase(Locale.getDefault()).contains(constraintString)) {
                        matchValues.add(value)
                    }
                }
                results.count = matchValues.size
                results.values = matchValues
            } else {
                synchronized(this) {
                    results.values = mObjects
                    results.count = mObjects.size
                }
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            val filteredItems = results.values as ArrayList<T>
            notifyDataSetChanged()
            errorInfo.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
            clear()
            val k = filteredItems.size
            for (i in 0 until k) {
                add(filteredItems[i] as String)
            }
            notifyDataSetInvalidated()
        }
    }

    init {
        items = objects
    }
}
