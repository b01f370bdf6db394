/*
 * Binds a home row: hides the name when it is empty, and on every bind gives the row's recycler a
 * fresh horizontal layout manager and a new AppAdapter of the category's items. The nested adapter
 * has no header, so its items always show as cards.
 */
package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.models.Category

/** A home row: the category's name over a horizontal list of its cards. */
class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(category: Category) {
        itemView.findViewById<TextView>(R.id.tv_category_name).apply {
            text = category.name
            isVisible = category.name.isNotEmpty()
        }
        itemView.findViewById<RecyclerView>(R.id.rv_category).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = AppAdapter(category.list)
        }
    }
}
