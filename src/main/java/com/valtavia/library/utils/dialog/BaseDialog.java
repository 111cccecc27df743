package com.valtavia.library.utils.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.IdRes;

import android.app.Dialog;

/**
 * Base of the app's dialogs. onCreate sets the layout of initLayoutId, then runs initWindow,
 * initView and initData; the views registered with setOnClickListener(id) report to onViewClick.
 * As with any Dialog, onCreate first runs in show().
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(initLayoutId());
        initWindow();
        initView();
        initData();
    }

    protected abstract int initLayoutId();

    protected abstract void initWindow();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    /** The view with this id reports its clicks to onViewClick. */
    public void setOnClickListener(@IdRes int id) {
        findViewById(id).setOnClickListener(this);
    }

    public View getView(@IdRes int id) {
        return findViewById(id);
    }

    /** Sets the window's width, height and gravity. */
    public void windowDeploy(int width, int height, int gravity) {
        Window window = getWindow();
        if (window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        window.setAttributes(params);
    }

    public void showToast(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
