// Stand-in for BGABaseAdapter (cn.bingoogolapple.baseadapter, not served here): a RecyclerView
// adapter over a mutable List<M>. Rows are inflated from the view type when a subclass returns
// layout ids from getItemViewType, else from the default layout id; subclasses bind rows in
// fillData and register clickable children in setItemChildListener. It can be wrapped with
// header views (getHeaderAndFooterAdapter) while positions seen by the app stay the inner ones.
package cn.bingoogolapple.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BGARecyclerViewAdapter<M> extends RecyclerView.Adapter<BGARecyclerViewHolder> {

    protected Context mContext;
    protected List<M> mData = new ArrayList<>();
    protected int mDefaultItemLayoutId;
    protected RecyclerView mRecyclerView;
    protected BGAOnItemChildClickListener mOnItemChildClickListener;

    private BGAHeaderAndFooterAdapter mHeaderAndFooterAdapter;

    /** Whether a class overrides onBindViewHolder(holder, position, payloads); see that method. */
    private static final Map<Class<?>, Boolean> PAYLOAD_OVERRIDE = new ConcurrentHashMap<>();

    /** For subclasses that return layout ids from getItemViewType. */
    public BGARecyclerViewAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mContext = recyclerView == null ? null : recyclerView.getContext();
    }

    public BGARecyclerViewAdapter(RecyclerView recyclerView, int defaultItemLayoutId) {
        this(recyclerView);
        mDefaultItemLayoutId = defaultItemLayoutId;
    }

    /** Fills one row. */
    protected abstract void fillData(BGAViewHolderHelper helper, int position, M model);

    /** Called once for every created row; register clickable children here. */
    protected void setItemChildListener(BGAViewHolderHelper helper, int viewType) {
    }

    /** The layout id of the row (the default layout id unless a subclass overrides this). */
    @Override
    public int getItemViewType(int position) {
        return mDefaultItemLayoutId;
    }

    @Override
    public BGARecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) mContext = parent.getContext();
        int layoutId = viewType != 0 ? viewType : mDefaultItemLayoutId;
        if (layoutId == 0) {
            throw new IllegalStateException(getClass().getName()
                    + ": no item layout (give a default layout id or return one from getItemViewType)");
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ViewGroup owner = mRecyclerView != null ? mRecyclerView : parent;
        BGARecyclerViewHolder holder = new BGARecyclerViewHolder(this, owner, itemView);
        setItemChildListener(holder.getViewHolderHelper(), viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(BGARecyclerViewHolder holder, int position) {
        fillData(holder.getViewHolderHelper(), position, getItem(position));
    }

    /**
     * Subclasses that override this call super first and then do the full bind themselves for an
     * empty payload list (or a partial one otherwise), so for them the base does nothing here.
     * For all other adapters this does the full bind.
     */
    @Override
    public void onBindViewHolder(BGARecyclerViewHolder holder, int position, List<Object> payloads) {
        if (!overridesPayloadBind(getClass())) {
            onBindViewHolder(holder, position);
        }
    }

    private static boolean overridesPayloadBind(Class<?> cls) {
        Boolean known = PAYLOAD_OVERRIDE.get(cls);
        if (known != null) return known;
        boolean overrides = false;
        for (Class<?> c = cls; c != null && c != BGARecyclerViewAdapter.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("onBindViewHolder", BGARecyclerViewHolder.class, int.class, List.class);
                if (!m.isBridge() && !m.isSynthetic()) {
                    overrides = true;
                    break;
                }
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        PAYLOAD_OVERRIDE.put(cls, overrides);
        return overrides;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public M getItem(int position) {
        return mData.get(position);
    }

    /** The adapter's own (mutable) list. */
    public List<M> getData() {
        return mData;
    }

    /** Replaces the rows with a copy of data (null clears). */
    public void setData(List<M> data) {
        mData = data == null ? new ArrayList<M>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addMoreData(List<M> data) {
        if (data == null || data.isEmpty()) return;
        int start = mData.size();
        mData.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void addFirstItem(M model) {
        mData.add(0, model);
        notifyItemInserted(0);
    }

    public void addLastItem(M model) {
        mData.add(model);
        notifyItemInserted(mData.size() - 1);
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mData.size()) return;
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void removeItem(M model) {
        removeItem(mData.indexOf(model));
    }

    public void setItem(int position, M model) {
        mData.set(position, model);
        notifyItemChanged(position);
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public M getFirstItem() {
        return mData.isEmpty() ? null : mData.get(0);
    }

    public M getLastItem() {
        return mData.isEmpty() ? null : mData.get(mData.size() - 1);
    }

    /** Refreshes row position, in the header wrapper too when one is in use. */
    public void notifyItemChangedWrapper(int position) {
        // The wrapper observes this adapter and shifts the position by its header count.
        notifyItemChanged(position);
    }

    public void setOnItemChildClickListener(BGAOnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public BGAOnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    /** Adds a header row above this adapter's rows (shown through getHeaderAndFooterAdapter()). */
    public void addHeaderView(View headerView) {
        getHeaderAndFooterAdapter().addHeaderView(headerView);
    }

    public int getHeadersCount() {
        return mHeaderAndFooterAdapter == null ? 0 : mHeaderAndFooterAdapter.getHeadersCount();
    }

    /** The adapter to put on the RecyclerView when header views are used (created once). */
    public BGAHeaderAndFooterAdapter getHeaderAndFooterAdapter() {
        if (mHeaderAndFooterAdapter == null) {
            mHeaderAndFooterAdapter = new BGAHeaderAndFooterAdapter(this);
        }
        return mHeaderAndFooterAdapter;
    }
}
