/*
 * Shows a dialog anchored to the bottom of the window with camera, photo-album and cancel entries.
 * initView looks up the two text entries and registers all three ids, and clicks on them arrive at
 * onViewClick. Cancel dismisses the dialog. Camera and album both pass the tapped view to one
 * caller callback, which tells them apart by view id.
 */
package com.wt.friends.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.wt.friends.R;
import com.wt.friends.pro.ProDialog;

public class PhotoDialog extends ProDialog {


    //拍照
    private TextView mTextCamera;

    //相册
    private TextView mTextPhoto;

    /**
     * May be null, in which case camera and album taps do nothing.
     */
    private OnClick onClick;

    public interface OnClick {

        void click(View view);

    }

    public PhotoDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_choose_photo;
    }

    @Override
    protected void initWindow() {
        // -1 and -2 are the values of the MATCH_PARENT and WRAP_CONTENT layout constants.
        windowDeploy(-1, -2, Gravity.BOTTOM);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void initView() {
        mTextPhoto=(TextView) getView(R.id.text_photo);
        mTextCamera=(TextView) getView(R.id.text_camera);
        setOnClickListener(R.id.text_choose_cancel);
        setOnClickListener(R.id.text_camera);
        setOnClickListener(R.id.text_photo);
    }

    /**
     * Relies on mTextPhoto having been looked up in initView; called before that, it dereferences
     * null.
     */
    public void setTextPhoto(String value){
        mTextPhoto.setText(value);
    }

    public void setTextCamera(String value){
        mTextCamera.setText(value);
    }

    @Override
    protected void onViewClick(View mView) {
        int id =mView.getId();
        if (id == R.id.text_choose_cancel) {
            dismiss();
        }
        else if(id == R.id.text_camera){
            // The dialog stays open after forwarding, so the callback must dismiss it if needed.
            if(this.onClick!=null){
                this.onClick.click(mView);
            }
        }
        else if(id ==R.id.text_photo){
            if(this.onClick!=null){
                this.onClick.click(mView);
            }
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        super.setOnCancelListener(cancelListener);
    }
}
