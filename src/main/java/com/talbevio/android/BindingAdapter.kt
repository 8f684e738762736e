/*
 * Shows the bindings as swipeable rows and passes button taps back to the screen through the three
 * callbacks. Each row's foreground gets its own SwipeListener. The listener drags the foreground
 * left, up to the width of the button panel. On release it either snaps the row open and records
 * it in openPosition, or snaps it shut. openPosition is the only shared state: onBindViewHolder
 * reads it to restore a row's offset, and submitList and closeOpenItem reset it.
 */
package com.talbevio.android

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The bindings list. Swiping a row's foreground sideways opens it and shows its ON, OFF and Delete
 * buttons; one row is open at a time.
 */
class BindingAdapter(
    private val onActivate: (Binding) -> Unit,
    private val onDeactivate: (Binding) -> Unit,
    private val onDelete: (Binding) -> Unit,
) : RecyclerView.Adapter<BindingAdapter.Holder>() {

    private var items: List<Binding> = emptyList()
    /**
     * Adapter position of the open row, or null when every row is closed.
     */
    private var openPosition: Int? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val foreground: View = view.findViewById(R.id.foreground)
        val trackingText: TextView = view.findViewById(R.id.trackingText)
        val tagText: TextView = view.findViewById(R.id.tagText)
        val detailText: TextView = view.findViewById(R.id.detailText)
        val expressChip: TextView = view.findViewById(R.id.expressChip)
        val onBtn: Button = view.findViewById(R.id.onBtn)
        val offBtn: Button = view.findViewById(R.id.offBtn)
        val deleteBtn: Button = view.findViewById(R.id.deleteBtn)
    }

    fun submitList(list: List<Binding>) {
        items = list
        // Positions refer to the old list, so the open row is forgotten along with it.
        openPosition = null
        notifyDataSetChanged()
    }

    fun getOpenPosition(): Int? = openPosition

    fun closeOpenItem() {
        val position = openPosition ?: return
        openPosition = null
        // Rebinding the row puts its foreground back at 0, since openPosition is already null.
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_binding, parent, false))
        holder.foreground.setOnTouchListener(SwipeListener(holder))
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val b = items[position]
        holder.trackingText.text = b.trackingNumber
        holder.tagText.text = "Tag: ${b.tag}"
        holder.detailText.text = if (b.tagGroup.isEmpty()) "" else "Group: ${b.tagGroup}"
        holder.expressChip.text = b.express
        holder.expressChip.visibility = if (b.express.isEmpty()) View.GONE else View.VISIBLE
        // Recycled holders keep their old offset, so it is set on every bind.
        holder.foreground.translationX = if (openPosition == position) -openWidth(holder) else 0f
        holder.onBtn.setOnClickListener { onActivate(b) }
        holder.offBtn.setOnClickListener { onDeactivate(b) }
        holder.deleteBtn.setOnClickListener { onDelete(b) }
    }

    /** How far an open row's foreground moves: the width of its buttons. */
    private fun openWidth(holder: Holder) = (holder.onBtn.parent as View).width.toFloat()

    private inner class SwipeListener(private val holder: Holder) : View.OnTouchListener {
        private var downX = 0f
        private var startX = 0f

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            // Before layout the panel width is 0, and the release check below then never opens the
            // row.
            val open = openWidth(holder)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; startX = v.translationX }
                // Moves with the finger from where the touch began, clamped. With a 240-pixel
                // panel, dragging 300 pixels left stops at -240, and any drag right stops at 0.
                MotionEvent.ACTION_MOVE -> v.translationX = (startX + e.rawX - downX).coerceIn(-open, 0f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val position = holder.bindingAdapterPosition
                    // A row opens past half the width: with a 240-pixel panel, a release at -130
                    // opens and one at -110 closes.
                    if (open > 0 && v.translationX < -open / 2) {
                        // Closing the previous row first keeps at most one row open.
                        if (openPosition != position) closeOpenItem()
                        openPosition = position
                        v.translationX = -open
                    } else {
                        if (openPosition == position) openPosition = null
                        v.translationX = 0f
                    }
                }
            }
            // Consuming every event keeps the whole gesture on the foreground.
            return true
        }
    }
}
