/*
 * Static Bitmap helpers that load an image from an http(s) URL or a local path, convert between
 * Bitmap and Base64 PNG text, turn NV21 camera frames into a Bitmap through an in-memory JPEG,
 * write a Bitmap to disk, and capture an Activity's window below its status bar. The methods share
 * no state and may be called in any order. The decoding methods catch their own failures and
 * return null, so callers must check the result.
 */
package com.ixlevan.project.screenshot.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtil {

    /**
     * 获取图片
     */
    public static Bitmap getBitmap(String imagePath) {
        Bitmap bitmap = null;
        if (imagePath != null) {
            // Any path beginning with "http" (so https too) is fetched over the network; anything
            // else is decoded as a file path.
            if (imagePath.startsWith("http")) {
                try {
                    URL url = new URL(imagePath);
                    URLConnection conn = url.openConnection();
                    HttpURLConnection http = (HttpURLConnection) conn;
                    // Yields -1 when the server sends no Content-Length, which is why the buffered
                    // stream below falls back to its default size.
                    int length = http.getContentLength();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // 服务器未返回长度时使用默认缓冲区
                    BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
                    // decodeStream returns null when the bytes are not a decodable image, so null
                    // covers both network and format failures.
                    bitmap = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
        }
        return bitmap;
    }

    /**
     * 将base64转换成bitmap图片
     */
    public static Bitmap base64ToBitmap(String base64String) {
        Bitmap bitmap = null;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below; well-formed
            // text that is not an image yields null from decodeByteArray.
            byte[] decode = Base64.decode(base64String, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 将bitmap转换成base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. Base64.DEFAULT inserts a line
        // break every 76 characters of output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    /**
     * 将YUV数据转换成bitmap
     */
    public static Bitmap nv21ToBitmap(byte[] data, int w, int h) {
        Bitmap bitmap = null;
        try {
            // NV21 needs w*h*3/2 bytes; for example 640x480 needs 460800 bytes.
            YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The frame goes through a lossy JPEG at quality 80 before decoding, so the Bitmap is
            // not pixel-exact with the YUV input.
            image.compressToJpeg(new Rect(0, 0, w, h), 80, stream);
            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 保存bitmap图片到本地文件
     */

    public static void saveFile(Bitmap bitmap, String fileName) {
        if (bitmap != null) {
            try {
                File file = new File(fileName);
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream os = new FileOutputStream(file);
                // The format comes from the extension, ignoring case: "shot.PNG" is written as
                // PNG, while "shot.jpg" or any other name is written as JPEG.
                bitmap.compress(fileName.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 截屏
     */
    public static Bitmap takeScreenShot(Activity activity) {
        Bitmap bitmap = null;
        // Returns null rather than touching the window of an activity that is absent or closing.
        if (activity == null || activity.isFinishing()) {
            return bitmap;
        }
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // frame.top is where the visible area starts, so it is used as the status bar height; with
        // frame.top 72 and a display height of 1920, the crop starts at y=72 and is 1848 pixels
        // high.
        int statusBarHeight = frame.top;
        try {
            //兼容旋转屏幕导致去掉状态栏失败
            bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeight, activity.getWindowManager().getDefaultDisplay().getWidth(),
                    activity.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight);
        } catch (IllegalArgumentException e) {
            // The crop is sized from the display rather than from the cached bitmap, so a mismatch
            // after rotation makes createBitmap throw; the result then stays null.
            Log.d("", "#### 旋转屏幕导致去掉状态栏失败");
        }
        // Disabling and destroying the cache after the copy frees the full-window bitmap that
        // buildDrawingCache created.
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        return bitmap;

    }


}
