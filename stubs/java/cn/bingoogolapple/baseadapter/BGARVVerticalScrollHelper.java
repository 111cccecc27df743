// Stand-in for BGABaseAdapter (cn.bingoogolapple.baseadapter, not served here): scrolls a
// vertical RecyclerView (with a LinearLayoutManager) to a position, bringing it to the top.
package cn.bingoogolapple.baseadapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class BGARVVerticalScrollHelper {

    private final RecyclerView mRecyclerView;

    private BGARVVerticalScrollHelper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public static BGARVVerticalScrollHelper newInstance(RecyclerView recyclerView) {
        return new BGARVVerticalScrollHelper(recyclerView);
    }

    /**
     * A handle on the RecyclerView's LinearLayoutManager. It is a handle rather than the manager
     * itself because the app writes {@code helper.linearLayoutManager.isStackFromEnd = true}, a
     * Kotlin property that LinearLayoutManager (getStackFromEnd) does not offer.
     */
    public LinearLayoutManagerHandle getLinearLayoutManager() {
        return new LinearLayoutManagerHandle(layoutManager());
    }

    private LinearLayoutManager layoutManager() {
        RecyclerView.LayoutManager lm = mRecyclerView == null ? null : mRecyclerView.getLayoutManager();
        return lm instanceof LinearLayoutManager ? (LinearLayoutManager) lm : null;
    }

    /** Animated scroll that ends with position at the top; out-of-range positions are ignored. */
    public void smoothScrollToPosition(int position) {
        if (!valid(position)) return;
        LinearLayoutManager lm = layoutManager();
        if (lm == null) {
            mRecyclerView.smoothScrollToPosition(position);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(mRecyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        lm.startSmoothScroll(scroller);
    }

    /** Immediate scroll that puts position at the top; out-of-range positions are ignored. */
    public void scrollToPosition(int position) {
        if (!valid(position)) return;
        LinearLayoutManager lm = layoutManager();
        if (lm == null) {
            mRecyclerView.scrollToPosition(position);
        } else {
            lm.scrollToPositionWithOffset(position, 0);
        }
    }

    private boolean valid(int position) {
        if (mRecyclerView == null || position < 0) return false;
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        return adapter != null && position < adapter.getItemCount();
    }

    /** Forwards to the RecyclerView's LinearLayoutManager (does nothing if there is none). */
    public static final class LinearLayoutManagerHandle {

        private final LinearLayoutManager manager;

        LinearLayoutManagerHandle(LinearLayoutManager manager) {
            this.manager = manager;
        }

        /** The RecyclerView's LinearLayoutManager, or null. */
        public LinearLayoutManager getLayoutManager() {
            return manager;
        }

        public boolean isStackFromEnd() {
            return manager != null && manager.getStackFromEnd();
        }

        public boolean getStackFromEnd() {
            return isStackFromEnd();
        }

        public void setStackFromEnd(boolean stackFromEnd) {
            if (manager != null) manager.setStackFromEnd(stackFromEnd);
        }

        public void scrollToPositionWithOffset(int position, int offset) {
            if (manager != null) manager.scrollToPositionWithOffset(position, offset);
        }
    }
}
