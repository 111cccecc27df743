/*
 * Storage paths built once when the class loads, from the external storage root. The app folder
 * sits under that root, each subfolder path ends in a separator, and file names can be appended
 * directly.
 */
package com.wt.friends.pro;

import android.os.Environment;

import java.io.File;

public class BaseSDPath {
    //SD卡目录:storage/emulated/0/
    //SD卡本地存储路径：/storage/emulated/0/DCIM/Camera/
    public static final String SD_DIR = Environment.getExternalStorageDirectory() + File.separator;
    public static final String BASD_FILE_DIR = "TreasureFriends" + File.separator;
    public static final String BASE_SDCARD_PATH = SD_DIR + BASD_FILE_DIR;
    public static final String BASE_IMG_PATH = BASE_SDCARD_PATH + "images/";
    /**
     * Points at the shared camera folder under the storage root, not inside the app folder.
     */
    public static final String BASE_ALBUM_IMG_PATH = SD_DIR + "DCIM/Camera/";
    public static final String BASE_FILE_PATH = BASE_SDCARD_PATH + "files/";
    public static final String BASE_VIDEO_PATH = BASE_SDCARD_PATH + "videos/";
    public static final String BASE_MUSIC_PATH = BASE_SDCARD_PATH + "music/";
}
