/*
 * Keeps decoded bitmaps in a synchronized map in memory, backed by image files on external
 * storage, both indexed by a key derived from the URL. putBitmap stores the bitmap in memory, then
 * writes its encoded bytes to disk. getBitmap tries memory, then disk, and keeps in memory what it
 * loads. Disk reads and writes here share the static mIoLock, so within this class a read never
 * overlaps a write.
 */
package common.image;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 图像缓存
 */
public class ImageCache {

    private static ImageCache mInstance = new ImageCache();

    private Map<String, Bitmap> cache;

    public static Object mIoLock = new Object();

    private ImageCache() {
        cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }

    public static ImageCache getInstance() {
        return mInstance;
    }

    public boolean putBitmap(Bitmap val, String key) {
        boolean isWriten = false;
        key = makeKey(key);
        if (TextUtils.isEmpty(key) || val == null || val.isRecycled())
            return isWriten;
        // The memory entry is kept even when the disk write fails; only the return value reports
        // the failure.
        cache.put(key, val);
        synchronized (mIoLock) {
            try {
                String ret = DiskTools.saveBitmapToPath(getPath(), key,
                        ImageUtils.getBitmapBytes(val));
                if (!TextUtils.isEmpty(ret)) {
                    isWriten = true;
                }
                else {
                    DiskTools.removeBitmap(DiskTools.makeFullPath(getPath(), key));
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                return false;
            }

        }
        return isWriten;
    }

    public Bitmap getBitmap(String url) {
        Bitmap bt = null;
        String key = makeKey(url);

        if (cache.get(key) != null) {
            bt = cache.get(key);
        }
        else if (!isResourceExist(url)) {
            return bt;
        }
        else {
            synchronized (mIoLock) {
                if (cache.get(key) == null) {
                    bt = DiskTools.getBitmapFromDiskByPath(getPath(),
                            makeKey(url));
                }
            }
            if (bt != null)
                cache.put(key, bt);
        }

        return bt;

    }

    public String makeKey(String key) {
        if (TextUtils.isEmpty(key))
            return null;
        String filterUrl = urlFilter(key);
        String[] values = filterUrl.split("-");
        int size = values.length;
        String last = "";
        if (size > 0) {
            last = values[size - 1];
        }
        filterUrl = filterUrl.hashCode() + last;
        return filterUrl;
    }

    private static String urlFilter(String url) {
        String path = url.replace(":", "+");
        path = path.replace("/", "_");
        path = path.replace(".", "-");
        return path;
    }

    public boolean isResourceExist(String key) {
        boolean ret = false;
        key = makeKey(key);
        if (!TextUtils.isEmpty(key)) {
            File resource = new File(
                    DiskTools.makeFullPath(getPath(), key));
            // A zero-length file counts as missing, so callers treat an empty file as absent.
            if (resource.exists() && resource.isFile() && resource.length() > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public String getPath() {
        // One fixed directory under external storage, used by reads, writes and existence checks.
        return Environment.getExternalStorageDirectory()
                + "/mivabex/person/img";
    }

    /**
     * Empties only the memory map; files on disk stay.
     */
    public void clear() {
        cache.clear();
    }

}
