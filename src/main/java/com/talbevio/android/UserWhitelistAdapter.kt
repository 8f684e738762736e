/*
 * Shows UserRow values in a RecyclerView, one row per user with email and tag count. submitList
 * swaps in a whole new list and redraws every row. Each bound row passes its UserRow to onViewTags
 * when tapped, and getItems hands back the list last submitted.
 */
package com.talbevio.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The admin screen's users, each with the number of tags on its whitelist. */
class UserWhitelistAdapter(
    private val onViewTags: (UserRow) -> Unit,
) : RecyclerView.Adapter<UserWhitelistAdapter.Holder>() {

    /**
     * Replaced wholesale by submitList and never changed in place; it starts empty, so
     * getItemCount is zero before the first submit.
     */
    private var items: List<UserRow> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val emailText: TextView = view.findViewById(R.id.emailText)
        val tagCountText: TextView = view.findViewById(R.id.tagCountText)
    }

    fun submitList(users: List<UserRow>) {
        items = users
        // Every row is redrawn because no difference between the old and new lists is worked out.
        notifyDataSetChanged()
    }

    fun getItems(): List<UserRow> = items

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_user_whitelist, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = items[position]
        holder.emailText.text = user.email
        // The count is printed as is, so one tag reads "1 tags".
        holder.tagCountText.text = "${user.tagCount} tags"
        // The listener is set again on every bind, so a recycled row reports the user bound last,
        // not the one it first showed.
        holder.itemView.setOnClickListener { onViewTags(user) }
    }
}
