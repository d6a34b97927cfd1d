package com.drararia.westore.imageloader;

import android.os.Environment;

/**
 * Where the image loader keeps its disk cache.
 */
public class ImageCacheConfig {
    public static String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/westore/images";
}
