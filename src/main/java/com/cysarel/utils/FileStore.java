/*
 * Singleton that finds and empties the ad cache folder under a root fixed by the first getInstance
 * call. getCacheDir creates the folder when it is needed and reports failure as an empty string.
 * clearCacheDir treats that empty string as nothing to delete.
 */
package com.cysarel.utils;

import java.io.File;

/**
 * 广告缓存目录，位于 init 时给出的根目录之下
 */
public class FileStore {
    private static final String TAG = "FileStore";
    private static final String CACHE_DIR = "playable_cache";
    private static FileStore instance;
    private final String mRootPath;

    private FileStore(String rootPath) {
        mRootPath = rootPath;
    }

    /**
     * 第一次调用给出根目录，之后的调用可传 null
     */
    public static synchronized FileStore getInstance(String rootPath) {
        // Only the first call's rootPath is kept and later paths are ignored; a null first path
        // makes getCacheDir return an empty string for this instance.
        if (instance == null) {
            instance = new FileStore(rootPath);
        }
        return instance;
    }

    /**
     * @return 已存在的缓存目录，无法创建时返回 ""
     */
    public String getCacheDir() {
        if (mRootPath == null) {
            return "";
        }
        File dir = new File(mRootPath, CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            PALog.e(TAG, "cache dir not available: " + dir);
            return "";
        }
        return dir.getPath();
    }

    /**
     * 删除上次运行留下的广告缓存
     */
    public void clearCacheDir() {
        String dir = getCacheDir();
        // Deletes the folder's contents but keeps the folder itself.
        File[] files = dir.isEmpty() ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private void delete(File file) {
        // Works depth first, deleting children before their parent because File.delete fails on a
        // non-empty directory. listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete is only logged, and the other files are still tried.
        if (!file.delete()) {
            PALog.d(TAG, "delete failed: " + file);
        }
    }
}
