/*
 * Each setter that changes the display calls rebuild, which discards all cells and creates new
 * ones from data: a picture cell for each of the first shownCount items, then the plus cell when
 * cellCount makes room for it. onMeasure gives every child the same exact square size derived from
 * the width, and onLayout places the children left to right in rows of three. Click listeners
 * capture the position and model at build time. The list given to setData is kept, not copied.
 */
package com.wt.friends.utils.bga;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wt.friends.R;

import java.util.ArrayList;

/**
 * Base of the nine-photo views: up to maxItemCount (9) pictures in a 3-column grid, Glide-loaded,
 * plus a "+" cell when editable and plus-enabled with room left, and a delete mark on each picture
 * when editable. Cells are rebuilt from the data when it changes, and on the next measure when
 * their count no longer matches (e.g. after removeAllViews()). Dragging to sort is not offered.
 */
public abstract class NinePhotoGridLayout<T> extends ViewGroup {

    /**
     * Never null, because setData replaces a null argument with an empty list.
     */
    private ArrayList<T> data = new ArrayList<>();
    private int maxItemCount = 9;
    /**
     * sortable is only stored; nothing in this class reads it.
     */
    private boolean editable, plusEnable, sortable;
    private final int gap = dp(4);

    protected NinePhotoGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What Glide loads for a picture. */
    protected abstract Object source(T model);

    protected abstract void onAddClick(View view, int position);

    protected abstract void onDeleteClick(View view, int position, T model);

    protected abstract void onItemClick(View view, int position, T model);

    public void setData(ArrayList<T> data) {
        // Keeps the caller's list itself, so getData returns that same object and removeItem
        // changes it.
        this.data = data != null ? data : new ArrayList<>();
        rebuild(false);
    }

    public ArrayList<T> getData() {
        return data;
    }

    /** The number of pictures. */
    public int getItemCount() {
        return data.size();
    }

    /**
     * An out-of-range position is ignored without error.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < data.size()) {
            data.remove(position);
            rebuild(false);
        }
    }

    /**
     * No bounds check: a maximum below the data size hides the extra items, and 0 shows nothing.
     */
    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
        rebuild(false);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        rebuild(false);
    }

    public void setPlusEnable(boolean plusEnable) {
        this.plusEnable = plusEnable;
        rebuild(false);
    }

    /** Kept only: pictures are not reordered by dragging. */
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    private int shownCount() {
        return Math.min(data.size(), maxItemCount);
    }

    private int cellCount() {
        // The plus cell counts only when the grid is editable, plusEnable is set and there are
        // fewer items than the maximum: 5 items give 6 cells, 9 items give 9.
        return shownCount() + (editable && plusEnable && data.size() < maxItemCount ? 1 : 0);
    }

    private void rebuild(boolean inLayout) {
        // During measuring, the InLayout variants change children without requesting another
        // layout pass.
        if (inLayout) removeAllViewsInLayout();
        else removeAllViews();
        for (int i = 0, n = cellCount(); i < n; i++) {
            View cell = i < shownCount() ? pictureCell(i) : plusCell();
            if (inLayout) addViewInLayout(cell, -1, generateDefaultLayoutParams(), true);
            else addView(cell);
        }
    }

    private View plusCell() {
        TextView plus = new TextView(getContext());
        plus.setText("+");
        plus.setTextSize(36);
        plus.setTextColor(0xFF999999);
        plus.setGravity(Gravity.CENTER);
        plus.setBackgroundColor(0xFFF2F2F2);
        // data.size() is read at click time, not at build time.
        plus.setOnClickListener(v -> onAddClick(v, data.size()));
        return plus;
    }

    private View pictureCell(int position) {
        T model = data.get(position);
        FrameLayout cell = new FrameLayout(getContext());
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
        Glide.with(getContext()).load(source(model)).centerCrop()
                .placeholder(R.mipmap.bga_pp_ic_holder_light).into(image);
        // position and model are fixed here, so data changes without a rebuild don't update them.
        cell.setOnClickListener(v -> onItemClick(v, position, model));
        if (editable) {
            TextView delete = new TextView(getContext());
            delete.setText("×");
            delete.setTextColor(Color.WHITE);
            delete.setGravity(Gravity.CENTER);
            GradientDrawable round = new GradientDrawable();
            round.setShape(GradientDrawable.OVAL);
            round.setColor(0x99000000);
            delete.setBackground(round);
            delete.setOnClickListener(v -> onDeleteClick(v, position, model));
            cell.addView(delete, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.END));
        }
        return cell;
    }

    private int cellSize(int width) {
        // Three cells share the inner width minus two gaps. At 1080px with no padding and an 11px
        // gap (4dp at density 2.75): (1080 - 22) / 3 = 352. The result is never negative.
        return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If the child count no longer matches cellCount, for example after removeAllViews(), the
        // cells are rebuilt before measuring.
        if (getChildCount() != cellCount()) rebuild(true);
        // With an UNSPECIFIED width, asks for three 100dp cells plus the gaps and padding.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 3 * dp(100) + 2 * gap + getPaddingLeft() + getPaddingRight()
                : MeasureSpec.getSize(widthMeasureSpec);
        // (n + 2) / 3 rounds up: 7 cells give 3 rows, 0 cells give 0.
        int cell = cellSize(width), rows = (getChildCount() + 2) / 3;
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(spec, spec);
        // Rows have a gap between them but none after the last: 3 rows of 352px with 11px gaps
        // give 1078px, plus padding.
        int height = getPaddingTop() + getPaddingBottom() + (rows == 0 ? 0 : rows * cell + (rows - 1) * gap);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // Cell i goes to column i % 3 and row i / 3, so i = 4 sits in row 1, column 1.
            int left = getPaddingLeft() + i % 3 * (cell + gap), top = getPaddingTop() + i / 3 * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
