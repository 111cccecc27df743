/*
 * Shows a one-off praise animation above a tapped view by attaching itself to the activity's
 * window decor view. init inflates a layout holding a PraiseView and wires its end callback to
 * hide, so the layout removes itself once the animation finishes. Call setPraiseViewSize before
 * show, since show positions the PraiseView from the stored size.
 */
package com.wt.friends.weight.praise;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wt.friends.R;

/**
 * 点赞layout
 */

public class PraiseLayout extends RelativeLayout {

    private PraiseView praiseView;

    private int width;
    private int height;

    public PraiseLayout(Context context) {
        super(context);
        init();
    }

    public PraiseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PraiseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_live_praise, this, true);
        praiseView = findViewById(R.id.praiseView);
        // Removing this layout detaches the PraiseView too, which runs its reset.
        praiseView.setOnAnimEndListener(() -> hide());
    }

    public void setPraiseViewSize(int measuredWidth, int measuredHeight) {
        width = measuredWidth;
        height = measuredHeight;
        praiseView.setPraiseViewSize(measuredWidth, measuredHeight);
    }

    public void show(View clickView) {
        int[] position = new int[2];
        clickView.getLocationInWindow(position);
        RelativeLayout.LayoutParams lp = (LayoutParams) praiseView.getLayoutParams();
        // Centres the PraiseView over the clicked view: a view at x 100 with width 40 and a
        // 120-wide PraiseView gives a left margin of 100 - 40 = 60.
        lp.leftMargin = position[0] - (width - clickView.getWidth()) / 2;
        // Puts the PraiseView's bottom edge at the clicked view's top, using window coordinates
        // that match the decor view this layout is added to.
        lp.topMargin = position[1] - height;
        praiseView.setLayoutParams(lp);
        // The context must be an Activity for these casts to succeed.
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decorView.addView(this);
        praiseView.show();
    }

    private void hide() {
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decorView.removeView(this);
    }
}
