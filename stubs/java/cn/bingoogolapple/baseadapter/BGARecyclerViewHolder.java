// Stand-in for BGABaseAdapter (cn.bingoogolapple.baseadapter, not served here): the ViewHolder of
// BGARecyclerViewAdapter; it owns a BGAViewHolderHelper for its item view and turns child clicks
// into BGAOnItemChildClickListener calls with the row's position in the inner adapter.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BGARecyclerViewHolder extends RecyclerView.ViewHolder {

    protected final BGAViewHolderHelper mViewHolderHelper;
    private final BGARecyclerViewAdapter<?> mAdapter;
    private final ViewGroup mParent;

    public BGARecyclerViewHolder(BGARecyclerViewAdapter<?> adapter, ViewGroup parent, View itemView) {
        super(itemView);
        mAdapter = adapter;
        mParent = parent;
        mViewHolderHelper = new BGAViewHolderHelper(this);
    }

    public BGAViewHolderHelper getViewHolderHelper() {
        return mViewHolderHelper;
    }

    /**
     * The row's position in the BGARecyclerViewAdapter (header rows of a header wrapper are not
     * counted), or RecyclerView.NO_POSITION.
     */
    int getItemPosition() {
        int pos = getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION;
        RecyclerView.Adapter<?> bound = getBindingAdapter();
        if (bound instanceof BGAHeaderAndFooterAdapter) {
            pos -= ((BGAHeaderAndFooterAdapter) bound).getHeadersCount();
        }
        return pos < 0 ? RecyclerView.NO_POSITION : pos;
    }

    /** Called by BGAViewHolderHelper when a registered child view is clicked. */
    void dispatchItemChildClick(View childView) {
        BGAOnItemChildClickListener listener = mAdapter == null ? null : mAdapter.getOnItemChildClickListener();
        if (listener == null) return;
        int position = getItemPosition();
        if (position == RecyclerView.NO_POSITION) return;
        listener.onItemChildClick(mParent, childView, position);
    }
}
