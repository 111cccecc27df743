// Stand-in for BGABaseAdapter (cn.bingoogolapple.baseadapter, not served here): view lookups and
// setters for one row. Written in Kotlin on purpose: the app calls getView(id) both without a type
// argument (gets a View) and as getView<T>(id), which only a Kotlin pair of members accepts.
package cn.bingoogolapple.baseadapter

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class BGAViewHolderHelper(private val recyclerViewHolder: BGARecyclerViewHolder) {

    private val views = SparseArray<View>()

    private fun findView(viewId: Int): View? {
        var view = views.get(viewId)
        if (view == null) {
            view = recyclerViewHolder.itemView.findViewById(viewId)
            if (view != null) views.put(viewId, view)
        }
        return view
    }

    private fun requireView(viewId: Int): View {
        return findView(viewId) ?: throw IllegalStateException(
            "No view with id " + idName(viewId) + " in this row layout"
        )
    }

    private fun idName(viewId: Int): String {
        return try {
            recyclerViewHolder.itemView.resources.getResourceName(viewId)
        } catch (e: Exception) {
            "0x" + Integer.toHexString(viewId)
        }
    }

    /** The view with this id in the row (throws IllegalStateException if the layout has none). */
    fun getView(viewId: Int): View = requireView(viewId)

    /** Typed form of getView, for callers writing getView<T>(id). */
    @JvmName("getViewTyped")
    fun <T : View> getView(viewId: Int): T {
        @Suppress("UNCHECKED_CAST")
        return requireView(viewId) as T
    }

    fun getTextView(viewId: Int): TextView = requireView(viewId) as TextView

    fun getImageView(viewId: Int): ImageView = requireView(viewId) as ImageView

    /** Sets the text of a TextView; does nothing if the row has no such view. */
    fun setText(viewId: Int, text: CharSequence?): BGAViewHolderHelper {
        (findView(viewId) as? TextView)?.text = text ?: ""
        return this
    }

    /** Sets a view's visibility; does nothing if the row has no such view. */
    fun setVisibility(viewId: Int, visibility: Int): BGAViewHolderHelper {
        findView(viewId)?.visibility = visibility
        return this
    }

    /**
     * Makes a click on this child view call the adapter's BGAOnItemChildClickListener with
     * (RecyclerView, child, row position). Does nothing if the row has no such view.
     */
    fun setItemChildClickListener(viewId: Int) {
        findView(viewId)?.setOnClickListener { v -> recyclerViewHolder.dispatchItemChildClick(v) }
    }
}
