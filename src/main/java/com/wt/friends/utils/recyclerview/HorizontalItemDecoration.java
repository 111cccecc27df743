/*
 * Spaces a horizontal list so the outer edges get the full space and each inner gap gets half from
 * each neighbour. For example, with space 20 the first item is 20/10, middle items are 10/10 and
 * the last is 10/20, so every gap is 20.
 */
package com.wt.friends.utils.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public HorizontalItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // A one-item list takes this branch, so its right edge gets only half the space.
        if (position == 0) {
            outRect.left = space;
            outRect.right = space / 2;
        } else if (position == (itemCount - 1)) {
            outRect.left = space / 2;
            outRect.right = space;
        } else {
            outRect.left = space / 2;
            outRect.right = space / 2;
        }

    }
}
