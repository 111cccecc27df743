/*
 * Does the same forwarding as BGASortableNinePhotoLayout, for EasyPhotos Photo models. source
 * picks what Glide loads from each Photo. Add, delete and picture taps from NinePhotoGridLayout
 * reach the Delegate together with the grid's own data list. Taps are dropped while no Delegate is
 * set, and the grid itself never calls onNinePhotoItemExchanged.
 */
package com.wt.friends.utils.bga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

/**
 * The nine-photo grid (see NinePhotoGridLayout) for album items chosen with EasyPhotos, as used by
 * the post editor. Taps on "+", a delete mark or a picture go to the Delegate.
 */
public class DynimicBGASortableNinePhotoLayout extends NinePhotoGridLayout<Photo> {

    /**
     * Null until setDelegate is called; there is no getter.
     */
    private Delegate mDelegate;

    public DynimicBGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public DynimicBGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected Object source(Photo model) {
        // Prefers the Photo's uri and falls back to its file path when uri is null.
        return model.uri != null ? model.uri : model.path;
    }

    @Override
    protected void onAddClick(View view, int position) {
        // position equals getData().size(), the index the next picture would take.
        if (mDelegate != null) mDelegate.onClickAddNinePhotoItem(this, view, position, getData());
    }

    @Override
    protected void onDeleteClick(View view, int position, Photo model) {
        // model and position are the ones captured when the cell was last rebuilt.
        if (mDelegate != null) mDelegate.onClickDeleteNinePhotoItem(this, view, position, model, getData());
    }

    @Override
    protected void onItemClick(View view, int position, Photo model) {
        if (mDelegate != null) mDelegate.onClickNinePhotoItem(this, view, position, model, getData());
    }

    public interface Delegate {
        void onClickAddNinePhotoItem(DynimicBGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<Photo> models);

        void onClickDeleteNinePhotoItem(DynimicBGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, Photo model, ArrayList<Photo> models);

        void onClickNinePhotoItem(DynimicBGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, Photo model, ArrayList<Photo> models);

        void onNinePhotoItemExchanged(DynimicBGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<Photo> models);
    }
}
