// Stand-in for EasyPhotos' AlbumBuilder (not served here): there is no album screen; start() answers
// on the main thread with the device album's items (BGADeviceAlbum, newest first) up to the counts
// of complexSelector (with singleType, only items of the newest fitting item's kind), or onCancel
// when none fit.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.bingoogolapple.photopicker.util.BGADeviceAlbum;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;

public class AlbumBuilder {

    private final Activity activity;
    /**
     * showCamera and imageEngine are stored but never read in this stub, whereas EasyPhotos uses
     * them on its album screen for the camera entry and for loading thumbnails.
     */
    private final boolean showCamera, useWidth;
    private final ImageEngine imageEngine;
    private String fileProviderAuthority;
    private boolean singleType;
    private int videoCount;
    private int pictureCount = 1;

    AlbumBuilder(Activity activity, boolean showCamera, boolean useWidth, ImageEngine imageEngine) {
        this.activity = activity;
        this.showCamera = showCamera;
        this.useWidth = useWidth;
        this.imageEngine = imageEngine;
    }

    /**
     * The authority is kept but never read in this stub, whereas EasyPhotos uses it to build the
     * FileProvider uri for photos taken with the camera.
     */
    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }

    public AlbumBuilder complexSelector(boolean singleType, int videoCount, int pictureCount) {
        this.singleType = singleType;
        this.videoCount = videoCount;
        this.pictureCount = pictureCount;
        return this;
    }

    public void start(SelectCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) return;
            ArrayList<Photo> photos = select();
            if (photos.isEmpty()) callback.onCancel();
            else callback.onResult(photos, false);
        });
    }

    private ArrayList<Photo> select() {
        ArrayList<Photo> photos = new ArrayList<>();
        Boolean videosOnly = null;
        int videos = 0, pictures = 0;
        for (File f : BGADeviceAlbum.items(activity)) {
            boolean video = BGADeviceAlbum.isVideo(f);
            if (video ? videos >= videoCount : pictures >= pictureCount) continue;
            if (singleType && videosOnly != null && videosOnly != video) continue;
            videosOnly = video;
            photos.add(photo(f, video));
            if (video) videos++;
            else pictures++;
        }
        return photos;
    }

    private static Photo photo(File f, boolean video) {
        int width = 0, height = 0;
        long duration = 0;
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(f.getPath());
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) duration = Long.parseLong(d);
                retriever.release();
            } catch (Exception ignored) {
                // an unreadable video keeps duration 0
            }
        } else {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            width = Math.max(0, o.outWidth);
            height = Math.max(0, o.outHeight);
        }
        return new Photo(f.getName(), Uri.fromFile(f), f.getAbsolutePath(), f.lastModified(), width, height,
                0, f.length(), duration, BGADeviceAlbum.mimeType(f));
    }
}
