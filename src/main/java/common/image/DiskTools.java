/*
 * Reads, writes and deletes image files on external storage; each entry is a file named by a key
 * inside a directory. Loading, saving and removing first check that external storage is mounted,
 * and otherwise return null or do nothing. Saving replaces any existing file at the full path and
 * returns that path only when the bytes were written and flushed and the stream closed.
 */
package common.image;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缓存工具类
 */
public class DiskTools {

    public static Bitmap getBitmapFromDiskByPath(String path, String key) {

        // 若sd卡不存在、路径为空、时直接返回null
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(key) || !isExistSdcard())
            return null;
        // 判断文件是否存在
        File bitmap = new File(makeFullPath(path, key));
        if (bitmap.exists()) {
            return ImageUtils.loadBitmapWithSizeCheck(bitmap, 0);
        }
        return null;
    }
    
    public static Bitmap getBitmapFromDiskByPath(String fullPath) {

        // 若sd卡不存在、路径为空、时直接返回null
        if (TextUtils.isEmpty(fullPath) || !isExistSdcard())
            return null;
        // 判断文件是否存在
        File bitmap = new File(fullPath);
        if (bitmap.exists()) {
            return ImageUtils.loadBitmapWithSizeCheck(bitmap, 0);
        }
        return null;
    }

    public static String makeFullPath(String path, String makeKey) {
        // A separator is added only when path lacks one, so "/a/img" and "/a/img/" both give
        // "/a/img/" followed by the key.
        if (!path.endsWith(File.separator))
            return path + File.separator + makeKey;
        else
            return path + makeKey;
    }
    
    public static boolean isResourceExist(String fullPath)
    {
    	// Unlike the loaders, this does not check the storage state; an empty path gives false.
    	boolean isExist = false;
    	
    	if (!TextUtils.isEmpty(fullPath)) {
    	      File bitmap = new File(fullPath);
    	      if (bitmap.exists()) {
    	        isExist = true;
    	      }
    	}
    	return isExist;
    }

    /**
     * 检查是否有存储卡 *
     */
    public static boolean isExistSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 自定义保存图片 *
     */
    public static String saveBitmapToPath(String path, String key, byte[] bytes) {
        String ret = null;
        // 若sd卡不存在、路径为空、内容为空时直接返回null
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(key) || bytes == null
                || bytes.length == 0 || !isExistSdcard()) {
            return ret;
        }
        // 判断保存图片的路径是否存在，不存在则新建
        File f = new File(path);
        // A plain file sitting where the directory should be is deleted first, so that mkdirs can
        // create the directory.
        if (!f.exists() || !f.isDirectory()) {
            f.delete();
            f.mkdirs();
        }
        String fullPath = makeFullPath(path, key);
        f = new File(fullPath);
        // 判断文件是否存在
        if (f.exists()) {
            boolean isDelete = f.delete();
            // If the old file cannot be deleted, the save gives up with null rather than writing
            // over it.
            if (!isDelete) {
                return ret;
            }
        }
        try {
            f.createNewFile();
        }
        catch (IOException e) {
            e.printStackTrace();

            return ret;
        }
        /**
         * 写入图片
         */
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(bytes);
            fos.flush();
            // ret is set only after write and flush succeed; a failing close still returns null.
            ret = fullPath;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    e.printStackTrace();

                    return null;
                }
            }
        }

        return ret;
    }

    /**
     * ImageCache calls this to drop the file when a save returns no path.
     */
    static void removeBitmap(String fullPath) {
        // sd卡不存在时不处理
        if (!isExistSdcard())
            return;
        // 判断文件是存在，是则删除
        File bitmap = new File(fullPath);
        if (bitmap.exists()) {
            bitmap.delete();
        }
    }

    public static String pathFilter(String url) {
        String path = url.replace(":", "+");
        path = path.replace("/", "_");
        path = path.replace(".", "-");
        return path;
    }
}
