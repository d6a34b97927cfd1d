/*
 * Robolectric tests that walk the app's start-up jobs: the manifest launcher, the splash with
 * saved-credential login, the advert screen and its targets, the first-run guide, the main tabs
 * and me tab, and the crash report. Each test gets a server from the rule, and some tests first
 * change that server's advert setting through reflection. The start-up count-downs are driven by
 * advancing the main looper clock. Each step is checked by popping the intents that a screen
 * started from its shadow. The shared UserInfo singleton is logged out before every test, so login
 * state comes only from what a test does.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drararia.westore.ApiClient;
import com.drararia.westore.CrashHandler;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.AdFragment;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.ClassFragment;
import com.drararia.westore.activity.GroupBuyFragment;
import com.drararia.westore.activity.HomeFragment;
import com.drararia.westore.activity.LauncherActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.SplashActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.ichengsi.kutexiong.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import app.fragment.CollectionFragment;
import app.fragment.MeFragment;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * A fresh rule instance is made for each test, because JUnit builds a new test object per
     * method; shop.server is the server whose advert setting the tests edit.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * UserInfo.getInstance is a shared instance that outlives single tests, so its login state has
     * to be reset in loggedOut.
     */
    private final UserInfo user = UserInfo.getInstance();

    @Before
    public void loggedOut() {
        // Clearing both the flag and the data means any later isLoggedIn or member id can only
        // come from the login the test triggers.
        user.setLoggedIn(false);
        user.setData(null);
    }

    /** The server's advert setting (seeded displayable). */
    private static JSONObject advert(ShopServer server) throws Exception {
        // Reads the server's private "advert" field by reflection. Field.get returns the same
        // JSONObject the server holds, so put calls on it change the replies the server gives from
        // then on.
        Field field = ShopServer.class.getDeclaredField("advert");
        field.setAccessible(true);
        return (JSONObject) field.get(server);
    }

    /** The first-run guide of this version was left before: the start shows the splash. */
    private static void guideSeen() {
        // Saves the running package info as the seen version. Without this call the launcher
        // routes to the guide (code 520), as firstRunGuideEndsInTheMainTabs shows.
        ApiClient.saveVersionInfo(RuntimeEnvironment.getApplication(), ApiClient.getPackageInfo(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper's clock forward, as the count-down's delayed ticks need. */
    private static void waitSeconds(int seconds) {
        // Delayed posts on the main looper only run once its clock is advanced. Without this, the
        // count-down ticks and the timed start of the next screen never fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes and returns the most recently started intent, so repeated
        // calls read starts newest first and each intent is consumed once; null means nothing
        // further was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started after " + activity, intent);
        // Compares by class name of the explicit component; an intent without a component would
        // fail here with a null pointer rather than an assertion.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean shown(Fragment fragment) {
        // All four checks are needed: a fragment can be added yet hidden, or hold a view that sits
        // under an invisible parent, which isShown catches by walking up the ancestors.
        return fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null && fragment.getView().isShown();
    }

    private static Fragment tabPage(MainTabFragmentActivity main, Class<?> type) {
        // Searches only the activity's top-level fragment manager and returns the first instance
        // of the type. It gives null when no such page has been added, which callers treat as not
        // shown.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static MainTabFragmentActivity openMainTabsWithHome() throws Exception {
        // Waits for both adapter items and laid-out rows, since later steps read
        // list.getChildAt(0) and that is null until rows exist.
        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabFragmentActivity.class)).get();
        ListView list = main.findViewById(R.id.home_list);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return main;
    }

    // (1) The launcher of the manifest shows the splash; the saved credentials log in; the count-down opens the
    // main tabs, whose home tab is filled from the server.
    @Test
    public void startLogsInAndCountsDownToTheMainTabs() throws Exception {
        // With the advert disabled the splash writes "false" to advert_display and its count-down
        // goes to the main tabs instead of the advert screen.
        advert(shop.server).put("enabled", false);
        guideSeen();
        // Saved credentials the splash logs in with; the server answers this user with member id
        // "1", checked below.
        ApiClient.putPref(RuntimeEnvironment.getApplication(), "logined_username", "test");
        ApiClient.putPref(RuntimeEnvironment.getApplication(), "logined_user_password", "123456");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the MAIN/LAUNCHER intent against the manifest proves LauncherActivity is the
        // declared entry point, not just a class the test chooses.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(LauncherActivity.class.getName(), launcher.activityInfo.name);

        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // SplashActivity is hosted as a fragment in the launcher's container, so it is found
        // through the fragment manager rather than started as its own activity.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.do_activity_fragment) instanceof SplashActivity);
        // Both the login and the advert preference must be done before the clock moves, or the
        // count-down could decide before the advert setting is known.
        ShopServerRule.awaitUi(() -> user.isLoggedIn()
                && "false".equals(ApiClient.getPrefString(splash, "advert_display", "")));
        assertEquals("1", user.getMemberId());
        // One second of looper time is enough for the splash to start the main tabs and finish
        // itself.
        waitSeconds(1);
        Intent next = nextStarted(splash, MainTabFragmentActivity.class);
        assertTrue(splash.isFinishing());

        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class, next).get();
        assertEquals(R.id.main_tab_home, ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getCheckedRadioButtonId());
        ListView list = main.findViewById(R.id.home_list);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() > 0);
        assertTrue(shown(tabPage(main, HomeFragment.class)));
        // category grid, specials, countries, the title row and the goods
        assertTrue(list.getAdapter().getCount() > 4);
    }

    // (2) A displayable advert: the splash hands over to AdFragment, which shows it and counts down; a tap opens
    // the advert's goods above the main tabs.
    @Test
    public void advertShowsCountsDownAndTapOpensItsTarget() throws Exception {
        guideSeen();
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The seeded advert is displayable, so the splash stores "true" and its count-down starts
        // AdFragment, which is started as an activity despite its name.
        ShopServerRule.awaitUi(() -> "true".equals(ApiClient.getPrefString(splash, "advert_display", "")));
        waitSeconds(1);
        Intent next = nextStarted(splash, AdFragment.class);
        assertTrue(splash.isFinishing());

        AdFragment ad = JobTestSupport.start(AdFragment.class, next).get();
        View skip = ad.findViewById(R.id.jump_to);
        ShopServerRule.awaitUi(() -> skip.getVisibility() == View.VISIBLE);
        TextView time = ad.findViewById(R.id.time_text);
        // After one second of looper time the count-down text reads "3".
        waitSeconds(1);
        assertEquals("3", time.getText().toString());

        ad.findViewById(R.id.image_loader).performClick();
        // the latest first: the goods, started above the main tabs
        Intent target = nextStarted(ad, NewGoodsDetailActivity.class);
        nextStarted(ad, MainTabFragmentActivity.class);
        // "101" is the id of the goods in the server's advert, passed on under this extra key.
        assertEquals("101", target.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
        assertTrue(ad.isFinishing());
        NewGoodsDetailActivity detail = JobTestSupport.start(NewGoodsDetailActivity.class, target).get();
        TextView name = detail.findViewById(R.id.tv_goods_name);
        ShopServerRule.awaitUi(() -> name.getText().length() > 0);
        // the count-down stopped with the tap: no second main tab screen
        waitSeconds(4);
        assertNull(shadowOf(ad).getNextStartedActivity());
    }

    // (2) The advert's other ways out: its skip button, and an advert that is no longer displayable. The picture that
    // the first start downloads from the server shows once it is in.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void advertSkipAndUndisplayableAdvertLeadToTheMainTabs() throws Exception {
        // Started with a null intent, as the advert screen needs no extras from the splash to load
        // its advert.
        AdFragment ad = JobTestSupport.start(AdFragment.class, null).get();
        View skip = ad.findViewById(R.id.jump_to);
        ShopServerRule.awaitUi(() -> skip.getVisibility() == View.VISIBLE);
        ImageView image = ad.findViewById(R.id.image_loader);
        ShopServerRule.awaitUi(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // NATIVE graphics mode makes the downloaded picture really decode, so the bitmap has the
        // image's width of 120 pixels instead of a placeholder.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        skip.performClick();
        nextStarted(ad, MainTabFragmentActivity.class);
        assertTrue(ad.isFinishing());
        // the count-down stopped with the skip: no second main tab screen
        waitSeconds(4);
        assertNull(shadowOf(ad).getNextStartedActivity());

        // Now the advert is undisplayable: the screen finishes on its own, goes to the main tabs
        // and never shows its skip button.
        advert(shop.server).put("enabled", false);
        AdFragment gone = JobTestSupport.start(AdFragment.class, null).get();
        ShopServerRule.awaitUi(() -> gone.isFinishing());
        nextStarted(gone, MainTabFragmentActivity.class);
        assertEquals(View.GONE, gone.findViewById(R.id.jump_to).getVisibility());
    }

    // (2) An advert reply that fails or is no JSON also leads on to the main tabs.
    @Test
    public void advertReplyWithoutAnAdvertLeadsToTheMainTabs() throws Exception {
        // Two replies with no usable advert: a failure envelope whose rsp is "fail", and a body
        // that is not JSON at all.
        for (String reply : new String[] {"{\"rsp\":\"fail\",\"res\":\"\",\"data\":\"系统繁忙\"}", "<html>502</html>"}) {
            AdFragment ad = JobTestSupport.start(AdFragment.class, null).get();
            // Calls the loader's response handler directly with the canned reply, bypassing the
            // server, so the parse paths are tested in isolation.
            ad.new AdvertLoader().onResponse(reply);
            nextStarted(ad, MainTabFragmentActivity.class);
            assertTrue(reply, ad.isFinishing());
        }
    }

    // (2) Each kind of advert target opens its screen with the advert's id and title.
    @Test
    public void advertTargetsOpenTheirScreens() throws Exception {
        // Each row gives advert_name, advert_id, the expected AgentActivity route code and a text
        // the routed screen must show. The last row has an empty id and no text, so only its route
        // is checked.
        String[][] targets = { // advert_name, advert_id, route code, text the screen shows
                {"appspecil", "202", "152", "日韩美妆专场"},
                {"catedetail", "2", "513", "花王纸尿裤限时特惠"},
                {"countrydetail", "1", "547", "日本馆"},
                {"branddetail", "1", "353", "花王纸尿裤限时特惠"},
                {"sanridetail", "", "514", null}};
        for (String[] target : targets) {
            // JSONObject.put returns the same object, so both keys are set on the server's live
            // advert before the screen is started.
            advert(shop.server).put("advert_name", target[0]).put("advert_id", target[1]);
            AdFragment ad = JobTestSupport.start(AdFragment.class, null).get();
            ShopServerRule.awaitUi(() -> ad.findViewById(R.id.jump_to).getVisibility() == View.VISIBLE);
            ad.findViewById(R.id.image_loader).performClick();
            Intent route = nextStarted(ad, AgentActivity.class);
            // The advert_name is the assertion message, so a failure names the row that broke.
            assertEquals(target[0], Integer.parseInt(target[2]), route.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
            Activity screen = Robolectric.buildActivity(AgentActivity.class, route).setup().get();
            if (target[3] != null) {
                ShopServerRule.awaitUi(() -> hasText(screen.getWindow().getDecorView(), target[3]));
            }
            // Finishing each routed screen keeps the loop's screens from stacking up across rows.
            screen.finish();
        }
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search of the view tree; only a TextView that is visible on screen and whose
        // whole text equals the wanted string counts, never a substring.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // (3) The first start opens the first-run guide: its pages, the button on the last page opens the main tabs and
    // remembers the version, so the next start shows the splash.
    @Test
    public void firstRunGuideEndsInTheMainTabs() throws Exception {
        // No version is saved in this test, so the launcher treats this as the first run and
        // routes to the guide.
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent route = nextStarted(first, AgentActivity.class);
        assertEquals(520, route.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertTrue(first.isFinishing());
        Activity guide = Robolectric.buildActivity(AgentActivity.class, route).setup().get();
        ViewPager pager = guide.findViewById(R.id.splash_pages);
        View next = guide.findViewById(R.id.splash_pages_next);
        assertEquals(3, pager.getAdapter().getCount());
        // The next button stays GONE on every page but the last of the three.
        assertEquals(View.GONE, next.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.GONE, next.getVisibility());
        pager.setCurrentItem(2);
        // The visibility change for the last page only shows after the main looper has run its
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        nextStarted(guide, MainTabFragmentActivity.class);
        assertTrue(guide.isFinishing());
        // Clicking next stores the package's version code and name, which is what guideSeen does
        // in other tests.
        assertEquals("1", ApiClient.getPrefString(guide, "version_code", ""));
        assertEquals("1.0", ApiClient.getPrefString(guide, "version_name", ""));
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // With the version now stored, a new launch shows the splash fragment instead of the
        // guide.
        assertTrue(later.getSupportFragmentManager().findFragmentById(R.id.do_activity_fragment) instanceof SplashActivity);
    }

    // (4) Each tab shows its page; the "more" tile after the home feed's categories switches to the category tab.
    @Test
    public void mainTabsSwitchAndMoreCategoriesOpensTheCategoryTab() throws Exception {
        MainTabFragmentActivity main = openMainTabsWithHome();
        RadioGroup bar = main.findViewById(R.id.main_tab_bar);
        // Home is clicked last, so the loop ends on the home tab, which the "more" tile check
        // below needs.
        int[] tabs = {R.id.main_tab_category, R.id.main_tab_group, R.id.main_tab_me, R.id.main_tab_home};
        Class<?>[] pages = {ClassFragment.class, GroupBuyFragment.class, MeFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], bar.getCheckedRadioButtonId());
            for (Class<?> page : pages) {
                Fragment fragment = tabPage(main, page);
                // For each tab exactly one page passes shown: the page paired with the clicked tab
                // by index; every other page must be absent or not shown.
                assertEquals(page.getSimpleName(), page == pages[i], fragment != null && shown(fragment));
            }
        }

        ListView list = main.findViewById(R.id.home_list);
        // four top categories, then the "more" tile
        View more = list.getChildAt(0).findViewById(R.id.btn_class_5);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.main_tab_category, bar.getCheckedRadioButtonId());
        assertTrue(shown(tabPage(main, ClassFragment.class)));
        assertFalse(shown(tabPage(main, HomeFragment.class)));
    }

    // (23) The me tab: its header with the member's name, and its two sub-tabs switch the page below.
    @Test
    public void meTabShowsHeaderAndSwitchesItsSubTabs() throws Exception {
        MainTabFragmentActivity main = openMainTabsWithHome();
        main.findViewById(R.id.main_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MeFragment me = (MeFragment) tabPage(main, MeFragment.class);
        assertTrue(shown(me));
        TextView name = me.getView().findViewById(R.id.fragment_me_name);
        assertTrue(name.isShown());
        // Before login the header shows the logged-out label.
        assertEquals("未登录", name.getText().toString());
        // After logging in, switching away and back makes the header show the member's name
        // "test".
        JobTestSupport.login();
        main.findViewById(R.id.main_tab_home).performClick();
        main.findViewById(R.id.main_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test", name.getText().toString());
        assertTrue(me.getView().findViewById(R.id.fragment_me_image).isShown());

        RadioGroup subTabs = me.getView().findViewById(R.id.fragment_me_rg);
        subTabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment second = main.getSupportFragmentManager().findFragmentById(R.id.fragment_me_fl);
        assertTrue(second instanceof CollectionFragment && shown(second));
        subTabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.fragment_me_fl);
        // Going back to the first sub-tab puts a different CollectionFragment instance in the
        // container, checked with first != second.
        assertTrue(first instanceof CollectionFragment && shown(first) && first != second);
        assertTrue(first.getView().findViewById(R.id.fragment_collection_girdview).isShown());
    }

    // (30) The crash handler writes a report: device and version lines, then the trace with its causes.
    @Test
    public void crashHandlerWritesItsReport() throws Exception {
        // With external storage mounted the handler writes to ApiClient.LOG_DIR; the folder is
        // deleted first so exactly one report can be counted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = new File(ApiClient.LOG_DIR);
        FileUtils.deleteQuietly(dir);
        // handleException is private, so it is called by reflection with a chained exception
        // rather than by throwing on a thread.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        handle.invoke(CrashHandler.getInstance(), new IllegalStateException("boom", new ArithmeticException("cause")));

        File[] reports = dir.listFiles();
        assertEquals(1, reports.length);
        // Report names follow crash-, eight digits, six digits, then a number, ending in .log.
        assertTrue(reports[0].getName().matches("crash-\\d{8}-\\d{6}-\\d+\\.log"));
        String report = FileUtils.readFileToString(reports[0], "UTF-8");
        assertTrue(report.contains("versionName=1.0\n"));
        assertTrue(report.contains("versionCode=1\n"));
        assertTrue(report.contains("MODEL="));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        // The cause's line must be in the report, so the trace is written with its causes.
        assertTrue(report.contains("java.lang.ArithmeticException: cause"));
    }
}
