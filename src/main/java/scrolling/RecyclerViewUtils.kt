package scrolling

import androidx.recyclerview.widget.RecyclerView

object RecyclerViewUtils {
    /**
     * Sets the list's over-scroll mode (View.OVER_SCROLL_ALWAYS, IF_CONTENT_SCROLLS or NEVER).
     */
    @JvmStatic
    fun setOverScrollMode(recyclerView: RecyclerView, mode: Int) {
        recyclerView.overScrollMode = mode
    }
}
