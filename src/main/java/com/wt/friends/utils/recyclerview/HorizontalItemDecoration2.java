/*
 * Spaces a horizontal list like HorizontalItemDecoration, but with separate outer margins. For
 * example, with (30, 16, 40) the first item is 30/8, middle items are 8/8 and the last is 8/40. An
 * odd space loses a pixel to integer division: 15 gives 7+7=14.
 */
package com.wt.friends.utils.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalItemDecoration2 extends RecyclerView.ItemDecoration {

    private int space, firstSpace,lastSpace;

    public HorizontalItemDecoration2(int firstSpace, int space, int lastSpace) {
        this.firstSpace = firstSpace;
        this.space = space;
        this.lastSpace = lastSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A removed view reports -1 here and therefore gets the middle-item spacing.
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // With one item, only firstSpace is used and lastSpace is ignored.
        if (position == 0) {
            outRect.left = firstSpace;
            outRect.right = space / 2;
        } else if (position == (itemCount - 1)) {
            outRect.left = space / 2;
            outRect.right = lastSpace;
        } else {
            outRect.left = space / 2;
            outRect.right = space / 2;
        }

    }
}
