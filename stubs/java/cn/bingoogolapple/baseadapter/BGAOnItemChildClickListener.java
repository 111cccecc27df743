// Stand-in for BGABaseAdapter (cn.bingoogolapple.baseadapter, not served here): click callback for
// child views registered with BGAViewHolderHelper.setItemChildClickListener. parent is the
// RecyclerView, position the row's position in the (inner) BGARecyclerViewAdapter.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnItemChildClickListener {

    void onItemChildClick(ViewGroup parent, View childView, int position);
}
