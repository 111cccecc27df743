/*
 * Adapts NinePhotoGridLayout to String models: each string goes to Glide unchanged. Each add,
 * delete and picture tap from the base class is forwarded to the Delegate, together with the
 * grid's own data list. With no Delegate set, taps do nothing. The grid itself never calls
 * onNinePhotoItemExchanged.
 */
package com.wt.friends.utils.bga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows picture URLs or paths in a nine-photo grid (see NinePhotoGridLayout); not editable unless
 * set. Taps go to the Delegate.
 */
public class BGASortableNinePhotoLayout extends NinePhotoGridLayout<String> {

    /**
     * Null until setDelegate is called; every forwarding method checks it before use.
     */
    private Delegate mDelegate;

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    protected Object source(String model) {
        return model;
    }

    @Override
    protected void onAddClick(View view, int position) {
        // position is the current picture count, the index a new picture would take. models is the
        // grid's own list, not a copy.
        if (mDelegate != null) mDelegate.onClickAddNinePhotoItem(this, view, position, getData());
    }

    @Override
    protected void onDeleteClick(View view, int position, String model) {
        // position and model are the values captured when the cell was last rebuilt.
        if (mDelegate != null) mDelegate.onClickDeleteNinePhotoItem(this, view, position, model, getData());
    }

    @Override
    protected void onItemClick(View view, int position, String model) {
        if (mDelegate != null) mDelegate.onClickNinePhotoItem(this, view, position, model, getData());
    }

    /** Java, so that implementers may declare the parameters nullable or not. */
    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models);
    }
}
