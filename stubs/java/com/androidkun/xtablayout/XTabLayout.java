// Stand-in for XTabLayout (com.androidkun:XTabLayout, not served here): a tab strip of TextViews in
// a horizontal LinearLayout inside a HorizontalScrollView. A tab is selected by select(),
// addTab(tab, true) or a tap (none is selected until then); listeners hear onTabUnselected /
// onTabSelected, or onTabReselected when the selected tab is selected again.
package com.androidkun.xtablayout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class XTabLayout extends HorizontalScrollView {

    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final LinearLayout strip;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private int tabMode = MODE_FIXED;

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setTabMode(MODE_FIXED);
    }

    /** MODE_FIXED (1) shares the width among the tabs; MODE_SCROLLABLE (0) lets them scroll. */
    public void setTabMode(int mode) {
        tabMode = mode;
        setFillViewport(mode == MODE_FIXED);
        for (Tab tab : tabs) tab.view.setLayoutParams(tabParams());
    }

    public int getTabMode() {
        return tabMode;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /**
     * The first tab added is not selected here, unlike XTabLayout, which selects the first tab
     * added to an empty layout.
     */
    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, tabParams());
    }

    /** Adds the tab and, with setSelected, selects it at once. */
    public void addTab(Tab tab, boolean setSelected) {
        addTab(tab);
        if (setSelected) tab.select();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    private LinearLayout.LayoutParams tabParams() {
        return tabMode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private void select(Tab tab) {
        Tab old = selected;
        ArrayList<OnTabSelectedListener> copy = new ArrayList<>(listeners);
        if (old == tab) {
            for (OnTabSelectedListener l : copy) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        if (old != null) old.style(false);
        tab.style(true);
        post(() -> smoothScrollTo(tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2, 0));
        if (old != null) for (OnTabSelectedListener l : copy) l.onTabUnselected(old);
        for (OnTabSelectedListener l : copy) l.onTabSelected(tab);
    }

    public static final class Tab {
        private final XTabLayout parent;
        private final TextView view;
        private int position = -1;

        private Tab(XTabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(15);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, 0, pad, 0);
            view.setOnClickListener(v -> select());
            style(false);
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.select(this);
        }

        /**
         * Selected and unselected colours, bold weight and text size are fixed here and no
         * indicator line is drawn, unlike XTabLayout, which takes these from its xTab attributes.
         */
        private void style(boolean selected) {
            view.setTextColor(selected ? 0xFF2679C5 : 0xFF131313);
            view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
