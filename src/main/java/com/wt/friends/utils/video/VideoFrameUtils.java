/*
 * Grabs a video frame at a given second and saves it as a JPEG in a framePicture folder at the
 * external storage root. The file is named by timestamp, and the method returns its absolute path,
 * or "" when the video is missing, no frame is found, storage is unmounted or the write fails. A
 * failure to release the retriever is the one error that escapes, as an unchecked exception.
 * deleteVideoFrameFiles removes that folder and everything in it.
 */
package com.wt.friends.utils.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VideoFrameUtils {

    /**
     * 视频首帧图像转为本地图片
     *
     * @param videoPath 视频路径
     * @param videoTime 第几秒作为首帧图像
     * @return 图片路径，失败时返回空字符串
     */
    public static String getVideoFrameToFile(String videoPath, int videoTime) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            return "";
        }

        Bitmap bitmap;
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime expects microseconds, so 3 seconds becomes 3,000,000. The long
            // literal avoids int overflow, which would occur past about 2147 seconds.
            bitmap = retriever.getFrameAtTime(videoTime * 1000000L);
        } finally {
            // release() declares IOException, so it is rethrown unchecked rather than swallowed.
            try {
                retriever.release();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        String pictureName = "";
        if (bitmap != null) {
            // Without mounted storage the frame is recycled and "" is returned.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                bitmap.recycle();
                return pictureName;
            }
            try {
                Calendar c = new GregorianCalendar();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                // The name is only second-precise, so two frames saved in the same second share
                // one file and the later write replaces the earlier.
                String timeName = df.format(c.getTime());
                String baseImaePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/framePicture/";
                File file = new File(baseImaePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File baseImaeFile = new File(baseImaePath, timeName + ".jpg");
                try (FileOutputStream outStream = new FileOutputStream(baseImaeFile)) {
                    // Quality 100 is the maximum JPEG quality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                }
                // Reached only if the write finished, so a failed write leaves the result as "".
                pictureName = baseImaeFile.getAbsolutePath();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pictureName;
    }


    public static void deleteVideoFrameFiles() {
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/framePicture/";
        File folder = new File(folderPath);
        // Does nothing if the folder is absent. Otherwise it removes files, recurses into
        // subfolders and then removes the folder itself.
        if (folder.exists() && folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteFolder(file);
                }
            }
            folder.delete();
        }
    }

    // 递归删除子目录及其内容
    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, so that case skips
        // straight to deleting the folder.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        // Runs after the contents are removed because File.delete fails on a non-empty directory.
        folder.delete();
    }
}
