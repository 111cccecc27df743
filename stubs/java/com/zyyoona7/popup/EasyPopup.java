// Stand-in for EasyPopup (com.zyyoona7:easypopup, not served here): a builder around a
// PopupWindow. showAtAnchorView places the content relative to the anchor (vertical: 0 centre,
// 1 above, 2 below, 3 align top, 4 align bottom; horizontal: 0 centre, 1 left, 2 right,
// 3 align left, 4 align right), dimming the dim view while shown if dimming is enabled;
// onDismiss() closes it.
package com.zyyoona7.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Keeps one PopupWindow that wraps its content over a transparent background, and the chained
 * setters write into it or into the dim fields. showAtAnchorView measures the inflated content and
 * turns the gravities into offsets from the anchor's lower-left corner for showAsDropDown. It adds
 * the dim drawable to an overlay only while none is on show; the window's dismiss listener removes
 * it, clears dimmed and then calls the caller's listener.
 */
public class EasyPopup {

    private final Context context;
    private final PopupWindow popup = new PopupWindow();
    private View contentView;
    private boolean dimEnable;
    private float dimValue = 0.7f;
    private int dimColor = Color.BLACK;
    private ViewGroup dimView, dimmed;
    private ColorDrawable dim;
    private PopupWindow.OnDismissListener onDismissListener;

    public EasyPopup(Context context) {
        this.context = context;
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(() -> {
            if (dimmed != null) dimmed.getOverlay().remove(dim);
            dimmed = null;
            if (onDismissListener != null) onDismissListener.onDismiss();
        });
    }

    /** A popup without a context (the app does not use the result). */
    public static EasyPopup create() {
        return new EasyPopup(null);
    }

    public EasyPopup setContentView(int layoutId) {
        contentView = LayoutInflater.from(context).inflate(layoutId, null, false);
        popup.setContentView(contentView);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public EasyPopup setWidth(int width) {
        popup.setWidth(width);
        return this;
    }

    public EasyPopup setAnimationStyle(int animationStyle) {
        popup.setAnimationStyle(animationStyle);
        return this;
    }

    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        popup.setFocusable(enable);
        popup.setOutsideTouchable(enable);
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean enable) {
        dimEnable = enable;
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public EasyPopup setDimColor(int dimColor) {
        this.dimColor = dimColor;
        return this;
    }

    public EasyPopup setDimView(ViewGroup dimView) {
        this.dimView = dimView;
        return this;
    }

    public EasyPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity, int x, int y) {
        int width = popup.getWidth();
        contentView.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = contentView.getMeasuredWidth(), h = contentView.getMeasuredHeight();
        int aw = anchor.getWidth(), ah = anchor.getHeight();
        switch (vertGravity) {
            case 0: y -= (ah + h) / 2; break;
            case 1: y -= ah + h; break;
            case 3: y -= ah; break;
            case 4: y -= h; break;
            default: break;
        }
        switch (horizGravity) {
            case 0: x += (aw - w) / 2; break;
            case 1: x -= w; break;
            case 2: x += aw; break;
            case 4: x += aw - w; break;
            default: break;
        }
        if (dimEnable && dimmed == null) {
            dimmed = dimView != null ? dimView : (ViewGroup) anchor.getRootView();
            dim = new ColorDrawable(dimColor);
            dim.setBounds(0, 0, dimmed.getWidth(), dimmed.getHeight());
            dim.setAlpha((int) (255 * dimValue));
            dimmed.getOverlay().add(dim);
        }
        popup.showAsDropDown(anchor, x, y, Gravity.NO_GRAVITY);
    }

    /** Closes the popup. */
    public void onDismiss() {
        popup.dismiss();
    }
}
