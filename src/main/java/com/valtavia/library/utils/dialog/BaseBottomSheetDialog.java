package com.valtavia.library.utils.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import android.app.Dialog;
import android.view.Window;

/**
 * Base of the app's sheets that rise from the bottom (the subclasses place their window in
 * initWindow), with the hooks of BaseDialog: onCreate sets the layout of initLayoutId, then runs
 * initWindow, initView and initData.
 */
public abstract class BaseBottomSheetDialog extends Dialog implements View.OnClickListener {

    public BaseBottomSheetDialog(Context context) {
        super(context);
    }

    public BaseBottomSheetDialog(Context context, int themeResId) {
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

    public void setOnClickListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    public void showToast(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
