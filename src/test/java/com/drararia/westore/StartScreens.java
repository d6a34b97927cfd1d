/*
 * Drives the app's first two launches against the local shop server and writes a PNG of each
 * screen shown. Each hop is taken by reading the Intent the previous activity started and building
 * that activity with Robolectric. It waits on the main looper for server-fed content before every
 * capture. The advert step runs only when the splash count-down targets AdFragment, and otherwise
 * the splash leads straight to the main tabs.
 */
package com.drararia.westore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.drararia.westore.activity.AdFragment;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.LauncherActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.ichengsi.kutexiong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the shop server's replacement, then the app as its
 * launcher icon does, twice: the first start (first-run guide, main tabs) and a later one (splash, advert, main tabs).
 * It saves a PNG of each screen it shows in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreens {
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * The build.dir system property chooses the parent folder, defaulting to "target".
     */
    private final File dir = new File(System.getProperty("build.dir", "target"), "screens");

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity first = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // On a first launch the launcher starts the guide, so the next started Intent is built as
        // an AgentActivity.
        Activity guide = Robolectric.buildActivity(AgentActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        save(guide, "1-guide");
        ViewPager pages = guide.findViewById(R.id.splash_pages);
        // Jumps to the last page (index count - 1, for example 2 of 3 pages) and idles so the page
        // change settles before the next button is clicked.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.splash_pages_next).performClick();
        showMainTabs(shadowOf(guide).getNextStartedActivity(), "2-main-tabs");

        // Same launch Intent again. The state saved by the first run is still present, so the
        // launcher now shows the splash instead of the guide.
        Activity splash = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        save(splash, "3-splash");
        Intent next = countDown(splash);
        // The advert screen appears only when the count-down chose AdFragment. In that case its
        // own count-down supplies the Intent for the main tabs.
        if (next.getComponent().getClassName().equals(AdFragment.class.getName())) {
            Activity advert = Robolectric.buildActivity(AdFragment.class, next).setup().get();
            View skip = advert.findViewById(R.id.jump_to);
            // Waits for the skip button so the capture shows the loaded advert.
            ShopServerRule.awaitUi(() -> skip.getVisibility() == View.VISIBLE);
            save(advert, "4-advert");
            next = countDown(advert);
        }
        showMainTabs(next, "5-main-tabs");
        System.out.println("screens saved in " + dir.getAbsolutePath());
    }

    private void showMainTabs(Intent intent, String name) throws Exception {
        Activity main = Robolectric.buildActivity(MainTabFragmentActivity.class, intent).setup().get();
        ListView home = main.findViewById(R.id.home_list);
        // The home list fills from a server reply, so the capture waits for its first row.
        ShopServerRule.awaitUi(() -> home.getChildCount() > 0);
        save(main, name);
    }

    /** Lets the screen's count-down run out and returns the screen it starts. */
    private static Intent countDown(Activity activity) throws Exception {
        // Waits for the advert preference to become non-empty, which shows the advert reply has
        // been handled before the count-down is timed.
        ShopServerRule.awaitUi(() -> !"".equals(ApiClient.getPrefString(activity, "advert_display", "")));
        // Advances looper time one second at a time, at most 10 seconds, and stops early once the
        // screen finishes.
        for (int second = 0; second < 10 && !activity.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Null if the screen started nothing within those 10 seconds.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void save(Activity activity, String name) throws Exception {
        // About 3 seconds of real time (30 × 100 ms), idling the main looper so that image-loader
        // results posted there are drawn.
        for (int i = 0; i < 30; i++) { // the pictures arrive from the server on the image loader's threads
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view. With the configured qualifiers, w360dp and h640dp at
        // xhdpi (2×), that is about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
