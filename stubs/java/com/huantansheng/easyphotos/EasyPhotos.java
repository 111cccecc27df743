// Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos, not served here): the entry point to
// the device album, see AlbumBuilder.
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.engine.ImageEngine;

public final class EasyPhotos {

    private EasyPhotos() {
    }

    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, isShowCamera, useWidth, imageEngine);
    }
}
