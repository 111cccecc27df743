// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served here): the common part of the
// pickers. The content (the app's custom layout from setLayoutRes, or a plain default one) sits in a
// FrameLayout container (getDialogContainerLayout()) inside a Dialog (getDialog()); show()/dismiss()
// open and close that Dialog. Views the library needs in a custom layout are looked up by name
// (Resources.getIdentifier), so this does not depend on the app's R class.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

public class BasePickerView {

    protected final Context context;
    protected final PickerOptions mPickerOptions;
    /** Holds the picker content; its parent is a FrameLayout, so FrameLayout.LayoutParams apply. */
    protected final FrameLayout contentContainer;
    protected FrameLayout rootView;
    protected View contentView;
    private Dialog mDialog;

    protected BasePickerView(PickerOptions options) {
        this.mPickerOptions = options;
        this.context = options.context;
        this.contentContainer = new FrameLayout(context);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return contentContainer;
    }

    public void show() {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (a.isFinishing() || a.isDestroyed()) return;
        }
        if (mDialog != null && !mDialog.isShowing()) mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /** Confirm button of the default (non-custom) layout. */
    protected void onDefaultConfirm() {
    }

    // ---- construction helpers for the subclasses ----

    /** The inflated custom layout, or null when none was set. */
    protected View inflateCustomLayout() {
        if (mPickerOptions.layoutRes == 0) return null;
        return LayoutInflater.from(context).inflate(mPickerOptions.layoutRes, contentContainer, false);
    }

    protected View findByName(View root, String idName) {
        if (root == null) return null;
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Fills wheels with the WheelViews named names inside content. Missing ones are created and
     * added to the named container (or to a new row added to the content). Returns the content to
     * show (a default layout with cancel/confirm when content is null).
     */
    protected View ensureWheels(View content, String containerName, String[] names, WheelView[] wheels) {
        boolean missing = false;
        for (int i = 0; i < names.length; i++) {
            View v = findByName(content, names[i]);
            wheels[i] = v instanceof WheelView ? (WheelView) v : null;
            if (wheels[i] == null) missing = true;
        }
        if (!missing) return content;

        View container = findByName(content, containerName);
        ViewGroup box;
        if (container instanceof ViewGroup) {
            box = (ViewGroup) container;
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            box = row;
        }
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] == null) {
                wheels[i] = new WheelView(context);
                box.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        if (box == container) return content;
        if (content == null) return defaultContent(box);
        if (content instanceof ViewGroup) {
            ((ViewGroup) content).addView(box, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return content;
        }
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(content);
        wrap.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** Applies the builder's wheel settings. */
    protected void configureWheel(WheelView wheel, int index) {
        PickerOptions o = mPickerOptions;
        wheel.setCyclic(false);
        wheel.setTextSize(o.textSizeContent);
        wheel.setLineSpacingMultiplier(o.lineSpacingMultiplier);
        wheel.setTextColorCenter(o.textColorCenter);
        wheel.setTextColorOut(o.textColorOut);
        wheel.setDividerColor(o.dividerColor);
        wheel.setDividerType(o.dividerType);
        wheel.setItemsVisibleCount(o.itemsVisibleCount);
        wheel.setAlphaGradient(o.isAlphaGradient);
        if (index >= 0 && index < o.textXOffset.length) wheel.setTextXOffset(o.textXOffset[index]);
    }

    /** Puts content in the container, lets the CustomListener wire it, and creates the Dialog. */
    protected void setContent(View content) {
        contentView = content;
        contentContainer.addView(content);
        contentContainer.setClickable(true);
        if (mPickerOptions.layoutRes != 0 && mPickerOptions.customListener != null) {
            mPickerOptions.customListener.customLayout(content);
        }
        rootView = new FrameLayout(context);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPickerOptions.cancelable) dismiss();
            }
        });
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(rootView);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(mPickerOptions.cancelable);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private View defaultContent(View wheelRow) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = barButton("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView confirm = barButton("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDefaultConfirm();
                dismiss();
            }
        });
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(confirm);
        layout.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(wheelRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private TextView barButton(String text) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        return t;
    }
}
