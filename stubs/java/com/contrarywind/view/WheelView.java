// Stand-in for Android-PickerView (com.contrarywind, not served here): a vertical wheel of text
// items. It draws the visible items (the current one centred between two divider lines, the
// neighbours above and below in the "out" colour) and changes the current item by vertical drag
// (dragged distance / item height) or by a tap on a neighbour. The OnItemSelectedListener is told
// when the user changes the item; setCurrentItem() does not notify.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.interfaces.IPickerViewData;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {

    public enum DividerType {
        FILL, WRAP
    }

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic = true;
    private float lineSpacingMultiplier = 1.6f;
    private float textSizePx;
    private int textColorOut = 0xFFA8A8A8;
    private int textColorCenter = 0xFF2A2A2A;
    private int dividerColor = 0xFFD5D5D5;
    private DividerType dividerType = DividerType.FILL;
    private int itemsVisibleCount = 7;
    private boolean alphaGradient;
    private int textXOffset;
    private OnItemSelectedListener onItemSelectedListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;

    // drag state
    private float downY;
    private int downItem;
    private boolean dragging;
    private float dragOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        textSizePx = 18 * density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setStrokeWidth(Math.max(1f, density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    // ---- adapter and current item ----

    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = clampIndex(currentItem);
        requestLayout();
        invalidate();
    }

    public final WheelAdapter getAdapter() {
        return adapter;
    }

    /** Moves to index (clamped to the items); does not call the OnItemSelectedListener. */
    public final void setCurrentItem(int currentItem) {
        this.currentItem = clampIndex(currentItem);
        dragOffset = 0;
        invalidate();
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    // ---- appearance ----

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public final boolean isCyclic() {
        return cyclic;
    }

    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        if (lineSpacingMultiplier > 0) {
            this.lineSpacingMultiplier = lineSpacingMultiplier;
            requestLayout();
            invalidate();
        }
    }

    public float getLineSpacingMultiplier() {
        return lineSpacingMultiplier;
    }

    /** Text size in dp. */
    public final void setTextSize(float size) {
        if (size > 0) {
            textSizePx = size * getResources().getDisplayMetrics().density;
            requestLayout();
            invalidate();
        }
    }

    public void setTextXOffset(int textXOffset) {
        this.textXOffset = textXOffset;
        invalidate();
    }

    public void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;
        invalidate();
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setDividerType(DividerType dividerType) {
        if (dividerType != null) {
            this.dividerType = dividerType;
            invalidate();
        }
    }

    /** Number of rows shown (made odd, at least 3). */
    public void setItemsVisibleCount(int visibleCount) {
        int n = Math.max(3, visibleCount);
        if (n % 2 == 0) n++;
        itemsVisibleCount = n;
        requestLayout();
        invalidate();
    }

    public void setAlphaGradient(boolean alphaGradient) {
        this.alphaGradient = alphaGradient;
        invalidate();
    }

    // ---- helpers ----

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clampIndex(int index) {
        // Without an adapter the index is kept for when one is set.
        if (adapter == null) return Math.max(0, index);
        int count = adapter.getItemsCount();
        if (count == 0) return 0;
        if (index < 0) return 0;
        return Math.min(index, count - 1);
    }

    private int normalise(int index) {
        int count = itemCount();
        if (count == 0) return 0;
        if (cyclic) {
            int m = index % count;
            return m < 0 ? m + count : m;
        }
        return clampIndex(index);
    }

    private float itemHeight() {
        textPaint.setTextSize(textSizePx);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        if (textHeight <= 0) textHeight = textSizePx;
        return Math.max(1f, textHeight * lineSpacingMultiplier);
    }

    /** The text shown for an item. */
    private static String textOf(Object item) {
        if (item == null) return "";
        if (item instanceof IPickerViewData) {
            String t = ((IPickerViewData) item).getPickerViewText();
            return t == null ? "" : t;
        }
        return item.toString();
    }

    private float maxTextWidth() {
        textPaint.setTextSize(textSizePx);
        float max = 0;
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            max = Math.max(max, textPaint.measureText(textOf(adapter.getItem(i))));
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredH = (int) Math.ceil(itemHeight() * itemsVisibleCount) + getPaddingTop() + getPaddingBottom();
        int desiredW = (int) Math.ceil(maxTextWidth()) + Math.abs(textXOffset)
                + getPaddingLeft() + getPaddingRight() + (int) textSizePx;
        setMeasuredDimension(resolveSize(Math.max(desiredW, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredH, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Rows are drawn flat at even spacing, unlike Android-PickerView, which scales and bends them
     * as if they sat on a turning drum.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ih = itemHeight();
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f + textXOffset;

        // dividers around the centre row
        dividerPaint.setColor(dividerColor);
        float left = 0;
        float right = getWidth();
        if (dividerType == DividerType.WRAP) {
            float half = maxTextWidth() / 2f + textSizePx / 2f;
            left = Math.max(0, cx - half);
            right = Math.min(getWidth(), cx + half);
        }
        canvas.drawLine(left, cy - ih / 2f, right, cy - ih / 2f, dividerPaint);
        canvas.drawLine(left, cy + ih / 2f, right, cy + ih / 2f, dividerPaint);

        int count = itemCount();
        if (count == 0) return;
        textPaint.setTextSize(textSizePx);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int half = itemsVisibleCount / 2;
        for (int k = -half - 1; k <= half + 1; k++) {
            int idx = currentItem + k;
            if (cyclic) {
                idx = normalise(idx);
            } else if (idx < 0 || idx >= count) {
                continue;
            }
            float y = cy + k * ih - dragOffset;
            float dist = Math.abs(y - cy);
            int color = dist < ih / 2f ? textColorCenter : textColorOut;
            int alpha = Color.alpha(color);
            if (alphaGradient) {
                float f = 1f - dist / ((half + 1) * ih);
                alpha = (int) (alpha * Math.max(0f, Math.min(1f, f)));
            }
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);
            float baseline = y - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(textOf(adapter.getItem(idx)), cx, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemCount() == 0) return super.onTouchEvent(event);
        float ih = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                dragging = false;
                dragOffset = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float total = downY - event.getY();
                if (!dragging && Math.abs(total) > touchSlop) dragging = true;
                if (dragging) {
                    int steps = Math.round(total / ih);
                    int target = downItem + steps;
                    if (!cyclic && (target < 0 || target >= itemCount())) {
                        currentItem = clampIndex(target);
                        dragOffset = 0;
                    } else {
                        currentItem = normalise(target);
                        dragOffset = total - steps * ih;
                    }
                    invalidate();
                }
                return true;
            }
            // Lifting the finger leaves the wheel on the row reached so far, with no fling,
            // whereas the library keeps scrolling with inertia after a fast swipe and then eases
            // into the nearest row.
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int k = Math.round((event.getY() - cy) / ih);
                    currentItem = normalise(currentItem + k);
                    performClick();
                }
                finishGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishGesture();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void finishGesture() {
        dragging = false;
        dragOffset = 0;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
        // The listener is called as soon as the gesture ends, while the library reports the
        // selection only after its scroll has settled.
        if (currentItem != downItem && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(currentItem);
        }
        downItem = currentItem;
    }
}
