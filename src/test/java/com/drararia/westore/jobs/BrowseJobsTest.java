/*
 * Walks the app's browse paths under Robolectric against the rule's shop server: the home feed,
 * the category tab and its brand page, the brand index side bar, search and the barcode scanner. A
 * test clicks a view, takes the started intent with next, and checks its route code and extras. It
 * then starts the target activity and waits with awaitText until the server's goods show, also
 * asserting that a goods outside that filter is absent. The row helper scrolls a list so that a
 * row is laid out before it is read. The texts helpers flatten every TextView under the window for
 * these checks.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.BrandGoodsFragment;
import com.drararia.westore.activity.CategoryFragment2;
import com.drararia.westore.activity.GoodsListFragment;
import com.drararia.westore.activity.SearchFragment;
import com.drararia.westore.activity.GoodsListFragment6;
import com.drararia.westore.activity.GoodsListFragment8;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.SpecialGoodsFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.google.zxing.CaptureActivity;
import com.ichengsi.kutexiong.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /** The home tab's feed; its special, goods, country and category rows open their screens. */
    @Test
    public void homeFeedOpensSpecialGoodsCountryAndCategory() throws Exception {
        // The main activity starts with a null intent. The home list fills from the server, so the
        // test waits for a feed text before touching any row.
        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class, null).get();
        final ListView list = (ListView) main.findViewById(R.id.home_list);
        awaitText(main, "母婴狂欢节");

        // the running special: its banner opens 152, which lists the special's goods
        View special = row(list, 1);
        special.findViewById(R.id.iv_special_rel).performClick();
        Intent toSpecial = next(main);
        assertEquals(152, toSpecial.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals("201", toSpecial.getStringExtra("com.drararia.westore.EXTRA_DATA"));
        AgentActivity specialScreen = JobTestSupport.start(AgentActivity.class, toSpecial).get();
        assertTrue(specialScreen.getFragment() instanceof SpecialGoodsFragment);
        // The special screen must show its own goods and must not show a goods that belongs only
        // to the country screen tested further down.
        awaitText(specialScreen, "德国爱他美婴儿奶粉");
        assertFalse(texts(specialScreen).contains("日本明治巧克力"));

        // a goods of the special block opens the goods detail
        special.findViewById(R.id.good_1).performClick();
        Intent toDetail = next(main);
        assertEquals(NewGoodsDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("101", toDetail.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

        // a goods row of the feed opens the goods detail; reaching the end loads the next page
        final int firstPage = list.getAdapter().getCount();
        View goodsRow = row(list, firstPage - 1);
        String name = ((TextView) goodsRow.findViewById(R.id.tv_goods_title)).getText().toString();
        goodsRow.findViewById(R.id.ll_parent).performClick();
        toDetail = next(main);
        assertEquals(NewGoodsDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("美国Carter's婴儿连体衣", name);
        assertEquals("106", toDetail.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
        NewGoodsDetailActivity detail = JobTestSupport.start(NewGoodsDetailActivity.class, toDetail).get();
        awaitText(detail, name);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == firstPage + 2);
        assertEquals("德国双立人厨房刀具套装", ((TextView) row(list, firstPage + 1).findViewById(R.id.tv_goods_title)).getText().toString());

        // the country pager: the country image opens 519 with that country's goods
        int countryRow = 0;
        // Each feed item is a HashMap with a "type" key, and the scan stops at the first item
        // whose type equals Integer 3. A type stored as another number class would never match,
        // and a missing type throws NullPointerException.
        while (!(((java.util.HashMap<?, ?>) list.getAdapter().getItem(countryRow)).get("type").equals(3))) {
            countryRow++;
        }
        ViewPager pager = (ViewPager) row(list, countryRow).findViewById(R.id.view_pager);
        // The pager's pages are built on the main looper, so the looper is idled before the
        // country image is looked up inside the pager.
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.iv_country_image).performClick();
        Intent toCountry = next(main);
        assertEquals(519, toCountry.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals("日本", new JSONObject(toCountry.getStringExtra("com.drararia.westore.EXTRA_VALUE")).getString("czcountry_name"));
        AgentActivity countryScreen = JobTestSupport.start(AgentActivity.class, toCountry).get();
        assertTrue(countryScreen.getFragment() instanceof GoodsListFragment8);
        awaitText(countryScreen, "日本明治巧克力");
        assertFalse(texts(countryScreen).contains("德国爱他美婴儿奶粉"));

        // a category tile opens 513 with that category's goods
        row(list, 0).findViewById(R.id.btn_class_2).performClick();
        Intent toCategory = next(main);
        assertEquals(513, toCategory.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals("美妆个护", toCategory.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
        AgentActivity categoryScreen = JobTestSupport.start(AgentActivity.class, toCategory).get();
        assertTrue(categoryScreen.getFragment() instanceof GoodsListFragment6);
        awaitText(categoryScreen, "韩国兰芝睡眠面膜");
        assertFalse(texts(categoryScreen).contains("日本明治巧克力"));
    }

    /** The category tab: a category opens 256, a leaf there opens 258; the brand page opens 353. */
    @Test
    public void categoryTabOpensSubcategoriesLeafGoodsAndBrandGoods() throws Exception {
        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class, null).get();
        // Switching to the category tab loads the categories from the server; the wait for a
        // first-level name ensures the list has rows.
        main.findViewById(R.id.main_tab_category).performClick();
        awaitText(main, "母婴用品");
        ListView categories = (ListView) main.findViewById(R.id.fragment_category_level1);
        // performItemClick is called on the ListView with the laid-out row, position 0 and id 0,
        // so the list's own item click listener runs.
        categories.performItemClick(row(categories, 0), 0, 0);
        Intent toSub = next(main);
        assertEquals(256, toSub.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals("1", toSub.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

        AgentActivity sub = JobTestSupport.start(AgentActivity.class, toSub).get();
        assertTrue(sub.getFragment() instanceof CategoryFragment2);
        awaitText(sub, "纸尿裤");
        ListView subList = (ListView) sub.findViewById(R.id.fragment_category_level3);
        View leaf = row(subList, 1); // the first child of the open group 宝宝用品
        assertEquals("纸尿裤", ((TextView) leaf.findViewById(R.id.item_expand_child_view_name)).getText().toString());
        leaf.performClick();
        Intent toLeaf = next(sub);
        assertEquals(258, toLeaf.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals("111", toLeaf.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
        AgentActivity leafGoods = JobTestSupport.start(AgentActivity.class, toLeaf).get();
        assertTrue(leafGoods.getFragment() instanceof GoodsListFragment6);
        awaitText(leafGoods, "日本花王纸尿裤");
        assertFalse(texts(leafGoods).contains("日本尤妮佳婴儿湿巾"));

        // the brand page of the tab: a brand row opens 353 with that brand's goods
        main.findViewById(R.id.flash_sale_tomorrow).performClick();
        final ListView brands = (ListView) main.findViewById(R.id.brand_listview);
        ShopServerRule.awaitUi(() -> brands.getCount() > 1);
        View brandRow = row(brands, 1);
        String brandName = ((TextView) brandRow.findViewById(R.id.all_tv_EG)).getText().toString();
        brandRow.performClick();
        Intent toBrand = next(main);
        assertEquals(353, toBrand.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertEquals(brandName, toBrand.getStringExtra("com.drararia.westore.EXTRA_TITLE"));
        AgentActivity brandScreen = JobTestSupport.start(AgentActivity.class, toBrand).get();
        assertTrue(brandScreen.getFragment() instanceof BrandGoodsFragment);
        awaitText(brandScreen, "德国爱他美婴儿奶粉");
        assertFalse(texts(brandScreen).contains("日本花王纸尿裤"));
    }

    /**
     * The brand index groups by the pinyin letter of a Chinese name and puts a digit-led name under
     * '#', which sorts last; the side bar's letters jump to their groups.
     */
    @Test
    public void brandIndexGroupsByPinyinLetterWithDigitsLast() throws Exception {
        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class, null).get();
        main.findViewById(R.id.main_tab_category).performClick();
        // Idling lets the tab switch settle before the brand page button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.flash_sale_tomorrow).performClick();
        final ListView brands = (ListView) main.findViewById(R.id.brand_listview);
        ShopServerRule.awaitUi(() -> brands.getCount() > 1);
        View sideBar = main.findViewById(R.id.sidrbar);
        // The index of the final brand entry, taken once the list has loaded.
        int last = brands.getCount() - 1;

        touchLetter(sideBar, 7); // H
        assertEquals("花王", brandName(brands, brands.getFirstVisiblePosition()));
        touchLetter(sideBar, 26); // #
        // The jump to '#' must bring the final entry into view at the bottom, and that entry must
        // be the digit-led name.
        assertEquals(last, brands.getLastVisiblePosition());
        assertEquals("3M", brandName(brands, last));
    }

    /** The search box (260) opens the goods list (544) of the keyword. */
    @Test
    public void searchOpensTheKeywordsGoods() throws Exception {
        AgentActivity search = JobTestSupport.openRoute(260, null);
        assertTrue(search.getFragment() instanceof SearchFragment);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("奶粉");
        search.findViewById(R.id.btn_search).performClick();
        Intent toResults = next(search);
        assertEquals(544, toResults.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        AgentActivity results = JobTestSupport.start(AgentActivity.class, toResults).get();
        assertTrue(results.getFragment() instanceof GoodsListFragment);
        awaitText(results, "德国爱他美婴儿奶粉");
        assertFalse(texts(results).contains("日本明治巧克力"));
    }

    /** The keyboard's ENTER (key down, then key up) opens the results once. */
    @Test
    public void searchEnterKeyOpensTheResultsOnce() throws Exception {
        AgentActivity search = JobTestSupport.openRoute(260, null);
        EditText keyword = search.findViewById(R.id.search_keyword);
        keyword.setText("奶粉");
        // Both halves of one key press are sent; the later null check proves that the pair started
        // only one screen.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(544, next(search).getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** The category screen's scan button opens the scanner; a typed code lists its goods (544). */
    @Test
    public void scannerCodeOpensTheBarcodesGoods() throws Exception {
        MainTabFragmentActivity main = JobTestSupport.start(MainTabFragmentActivity.class, null).get();
        main.findViewById(R.id.main_tab_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fragment_main_button_scan).performClick();
        Intent toScanner = next(main);
        assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
        CaptureActivity scanner = JobTestSupport.start(CaptureActivity.class, toScanner).get();
        // The scanner's form is found by position, not id: its first child is the code field and
        // its second the submit button, so the order of its children matters.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("4902777000001");
        form.getChildAt(1).performClick();
        Intent toResults = next(scanner);
        assertEquals(544, toResults.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        // The code travels under the unprefixed "cz_barcode" key.
        assertEquals("4902777000001", toResults.getStringExtra("cz_barcode"));
        AgentActivity results = JobTestSupport.start(AgentActivity.class, toResults).get();
        awaitText(results, "日本明治巧克力");
        assertFalse(texts(results).contains("德国爱他美婴儿奶粉"));
    }

    /**
     * Splits the side bar's height into 27 equal slots, indexed so that 7 is H and 26 is '#', and
     * touches the middle of one slot at x 5. For example, a height of 270 with index 7 gives y =
     * 7.5 * 270 / 27 = 75. A bar not yet laid out has height 0, which puts every touch at y 0.
     */
    private static void touchLetter(View sideBar, int index) {
        float y = (index + 0.5f) * sideBar.getHeight() / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // Idles the main looper so the list's jump is applied before any visible positions are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ListView children cover only the visible rows, so the position is shifted by the first
     * visible one; a position off screen yields a null row and a NullPointerException.
     */
    private static String brandName(ListView brands, int position) {
        View row = brands.getChildAt(position - brands.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.all_tv_EG)).getText().toString();
    }

    /** The list row at a position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection followed by an idle lays the row out, and the child index is then offset by
        // the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Consumes the started intent; a missing intent fails with a clear assertion rather than a
     * later NullPointerException.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started");
        }
        return intent;
    }

    /**
     * Waits until some TextView in the window holds exactly this text; the match uses equals, not
     * a substring search.
     */
    private static void awaitText(final Activity activity, final String text) throws Exception {
        ShopServerRule.awaitUi(() -> texts(activity).contains(text));
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Collects depth first in child order: a TextView, including buttons and edit fields, adds its
     * text, a ViewGroup recurses into its children, and any other view adds nothing.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
