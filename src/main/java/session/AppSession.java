/*
 * Gives the app one shared object that hands image loading to Universal Image Loader's global
 * loader. Plain pictures use the loader's default options, and avatars use a fixed option set with
 * a placeholder.
 */
package session;

import android.content.Context;
import android.widget.ImageView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads the app's images (goods pictures, avatars) through the shared image loader.
 */
public class AppSession {
    /**
     * Created lazily by getInstance, then shared by every caller for the life of the process.
     */
    private static AppSession instance;

    /**
     * Used only by loadAvatar. The avatar drawable shows while loading, for an empty uri and on
     * failure, and loaded avatars are cached in memory and on disk.
     */
    private final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.account_avatar)
            .showImageForEmptyUri(R.drawable.account_avatar)
            .showImageOnFail(R.drawable.account_avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Synchronized so that two threads calling at once cannot each create an instance. The context
     * argument is not used.
     */
    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public void displayImage(ImageView imageView, String url) {
        // Uses the loader's default display options, so unlike loadAvatar it sets no placeholder.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public void loadAvatar(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, avatarOptions);
    }
}
