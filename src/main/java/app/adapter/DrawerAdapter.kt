package app.adapter

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.peek.ItemViewBinder

open class DrawerAdapter(private val items: List<ItemViewBinder<*>>)
    : RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {

    private val viewTypeIds: HashMap<Class<*>, Int> = hashMapOf()
    private val itemsByViewType = SparseArray<ItemViewBinder<*>>()

    private var selectionListener: SelectionListener? = null

    init {
        buildViewTypes()
    }

    /**
     * Assigns one view type per binder class, in first-seen order, and keeps the first binder of
     * each class to create holders. For example, binders [A, B, A] give A=0 and B=1.
     */
    private fun buildViewTypes() {
        var viewTypeId = 0
        items.forEach {
            if (!viewTypeIds.containsKey(it.javaClass)) {
                viewTypeIds[it.javaClass] = viewTypeId
                itemsByViewType.put(viewTypeId, it)
                viewTypeId++
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * This never fails for items given at construction, because every item's class was registered
     * in init.
     */
    override fun getItemViewType(position: Int): Int = viewTypeIds[items[position].javaClass]!!

    /**
     * The holder for this view type was created by a binder of the same class, so the cast
     * matches.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        (items[position] as ItemViewBinder<ViewHolder>).bind(holder)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        itemsByViewType[viewType].createViewHolder(parent).also { it.setAdapter(this) }

    /**
     * Sets a selection listener on the items
     * @param listener the listener to use in selection events of items
     */
    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    /**
     * Tells current adapter to select the item in the given position
     * @param position the position of the selection in the adapter
     */
    fun selectItem(position: Int) {
        val itemToSelect = items[position]
        // Unsupported items leave the current selection unchanged.
        if (!itemToSelect.isSupported())
            return

        for (i in 0 until items.size) {
            val item = items[i]
            if (item.selected) {
                item.setSelected(false)
                notifyItemChanged(i)
                // Only the first selected item is cleared. This relies on at most one item being
                // selected at a time.
                break
            }
        }

        itemToSelect.run {
            setSelected(true)
            notifyItemChanged(position)
        }

        // The listener is notified only after both item changes have been posted.
        selectionListener?.run {
            onItemSelected(position)
        }
    }

    interface SelectionListener {
        fun onItemSelected(position: Int)
    }


    /**
     * A custom ViewHolder implementation that automatically sets an onClickListener to itemView
     * firing onItemClicked() callback when a click event occurs.
     *
     * @param itemView The view that is to be bound.
     */
    abstract class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var adapter: DrawerAdapter? = null

        init {
            ViewClickKt.setOnClickIgnoring(itemView) { v -> onItemClicked(v) }
        }

        override fun onClick(v: View) {
            onItemClicked(v)
        }

        /**
         * Sets a reference to an adapter
         * @param adapter a reference to an adapter
         */
        fun setAdapter(adapter: DrawerAdapter) {
            this.adapter = adapter
        }

        /**
         * Called when an item is clicked. Default behaviour, requests a new selection from
         * the adapter.
         */
        open fun onItemClicked(ignoredV: View) {
            adapter?.selectItem(adapterPosition)
        }
    }
}
