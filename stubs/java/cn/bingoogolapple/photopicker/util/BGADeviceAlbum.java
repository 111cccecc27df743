// Stand-in for the device's media store and camera as BGAPhotoPicker and EasyPhotos see them (not
// served here): the album is the picture and video files (jpg, jpeg, png, webp, mp4) of one
// directory, newest first; takePhoto plays the camera and writes a new small JPEG.
package cn.bingoogolapple.photopicker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class BGADeviceAlbum {

    private BGADeviceAlbum() {
    }

    /** The album directory: the setting friends.device.album, else the app's external Pictures dir. */
    public static File dir(Context context) {
        String dir = System.getProperty("friends.device.album");
        if (dir != null && !dir.isEmpty()) return new File(dir);
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** The album's pictures and videos, newest first. */
    public static List<File> items(Context context) {
        File dir = dir(context);
        File[] files = dir == null ? null : dir.listFiles();
        List<File> items = new ArrayList<>();
        if (files != null) {
            for (File f : files) if (f.isFile() && mimeType(f) != null) items.add(f);
        }
        Collections.sort(items, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        return items;
    }

    /** The album's pictures only, newest first. */
    public static List<File> pictures(Context context) {
        List<File> pictures = new ArrayList<>();
        for (File f : items(context)) if (!isVideo(f)) pictures.add(f);
        return pictures;
    }

    /** "image/jpeg", "image/png", "image/webp" or "video/mp4"; null for any other file. */
    public static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".mp4")) return "video/mp4";
        return null;
    }

    public static boolean isVideo(File file) {
        return "video/mp4".equals(mimeType(file));
    }

    /** Takes a picture as the camera would: a new small solid-colour JPEG in dir (created if need be). */
    public static File takePhoto(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "IMG_" + stamp + ".jpg");
        for (int i = 1; file.exists(); i++) file = new File(dir, "IMG_" + stamp + "_" + i + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2679C5);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            bitmap.recycle();
        }
        return file;
    }
}
