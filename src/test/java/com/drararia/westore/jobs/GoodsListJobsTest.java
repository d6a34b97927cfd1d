/*
 * Checks the goods list screens reached through AgentActivity routes, and the special-row timer of
 * SpecialListAdapter, against the rule's shop server. Most tests open a route with openList, which
 * takes the hosted fragment from the activity's fragment field and waits until a named list field
 * fills. Later steps read and tap the fragment's private views by field name through field.
 * DropDownMenu is walked by child position (tab strip at index 0, popup container at index 2), so
 * those indices must match the menu's layout. Where a test needs different data, it changes the
 * server's goods maps in place through reflection on shop.server.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.dropmenu.DropDownMenu;
import com.drararia.westore.ui.RushSpecialTimerView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshGridView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.ichengsi.kutexiong.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.SpecialListAdapter;
import api.ApiRequest;
import model.GoodsItem;
import model.SpecialBlockData;
import model.SpecialGoodData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsListJobsTest {
	/**
	 * The rule's server answers every request the screens make; some tests also edit its goods
	 * map.
	 */
	@Rule
	public ShopServerRule shop = new ShopServerRule();

	/**
	 * Walks from the runtime class up through its superclasses, so fields declared on a base class
	 * are found. The first class that declares the name wins; only after the walk passes Object
	 * does it throw. Example: a name declared in both a subclass and its base gives the subclass
	 * field.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Reads the arguments in pairs, key then value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. Every value goes in as a String extra.
	 */
	private static Intent extras(String... keysAndValues) {
		Intent intent = new Intent();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		return intent;
	}

	/** Opens the route and waits until its list (the fragment's field) holds goods. */
	private static Object openList(int code, Intent extras, String listField) throws Exception {
		// The list object is read once and kept, so the wait relies on the fragment filling that
		// same instance rather than assigning a new list.
		AgentActivity activity = JobTestSupport.openRoute(code, extras);
		final Object fragment = field(activity, "fragment");
		final List<?> list = (List<?>) field(fragment, listField);
		ShopServerRule.awaitUi(() -> !list.isEmpty());
		return fragment;
	}

	/**
	 * Casts every element to GoodsItem; the JSONObject-based lists further down are read by hand
	 * instead.
	 */
	private static List<String> ids(Object fragment, String listField) throws Exception {
		List<String> ids = new ArrayList<>();
		for (Object goods : (List<?>) field(fragment, listField)) {
			ids.add(((GoodsItem) goods).getGoodsId());
		}
		return ids;
	}

	/**
	 * position counts every child of the menu's first child, the tab strip; the tests use 0, 2, 4
	 * and 6.
	 */
	private static TextView tab(DropDownMenu menu, int position) {
		return (TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(position);
	}

	/** The grid of the drop-down view at the given index. */
	private static GridView menuGrid(DropDownMenu menu, int index) {
		// The menu's third child, then that child's third child, holds one popup view per tab; in
		// the menu test, index 0 is the category popup and index 1 the brand popup.
		ViewGroup popups = (ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(2);
		return (GridView) popups.getChildAt(index).findViewById(R.id.constellation);
	}

	@Test
	public void categoryListFiltersThroughTheDropDownMenu() throws Exception {
		Object f = openList(513, extras("com.drararia.westore.EXTRA_CLASS_ID", "1",
				"com.drararia.westore.EXTRA_TITLE", "母婴用品"), "goodsList");
		final List<?> names = (List<?>) field(f, "categoryNames");
		ShopServerRule.awaitUi(() -> !names.isEmpty());
		// Sorted before comparing, so the check does not depend on the order the server returns.
		List<String> page = ids(f, "goodsList");
		page.sort(null);
		assertEquals(Arrays.asList("101", "102", "106", "112"), page);

		DropDownMenu menu = (DropDownMenu) field(f, "dropDownMenu");
		assertEquals("母婴用品", tab(menu, 0).getText().toString());
		tab(menu, 0).performClick();
		GridView grid = menuGrid(menu, 0);
		assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());
		// The category's grid position comes from the fragment's own names list rather than being
		// hard-coded.
		int pos = names.indexOf("纸尿裤");
		// No row view is passed, so the pick must work from position and id alone.
		grid.performItemClick(null, pos, pos);
		// Picking closes the popup, renames the tab and reloads, leaving only goods 101.
		assertEquals(View.GONE, ((View) grid.getParent()).getVisibility());
		assertEquals("纸尿裤", tab(menu, 0).getText().toString());
		final List<?> list = (List<?>) field(f, "goodsList");
		ShopServerRule.awaitUi(() -> !list.isEmpty());
		assertEquals(Arrays.asList("101"), ids(f, "goodsList"));
	}

	@Test
	public void countryPavilionSortTabsReorderTheList() throws Exception {
		Object f = openList(547, extras("country_id", "1", "com.drararia.westore.EXTRA_TITLE", "日本"), "goodsList");
		final TextView title = (TextView) field(f, "titleView");
		ShopServerRule.awaitUi(() -> "日本馆".equals(title.getText().toString()));
		final List<?> list = (List<?>) field(f, "goodsList");
		((View) field(f, "priceSortView")).performClick();
		ShopServerRule.awaitUi(() -> list.size() == 4);
		assertEquals(Arrays.asList("107", "112", "101", "105"), ids(f, "goodsList"));
		((View) field(f, "salesSortView")).performClick();
		ShopServerRule.awaitUi(() -> list.size() == 4);
		assertEquals(Arrays.asList("112", "107", "105", "101"), ids(f, "goodsList"));
	}

	@Test
	public void countryPavilionGridItemClickOpensItsGoods() throws Exception {
		Object f = openList(547, extras("country_id", "1", "com.drararia.westore.EXTRA_TITLE", "日本"), "goodsList");
		GridView grid = ((PullToRefreshGridView) field(f, "goodsListView")).getRefreshableView();
		// Idling lets the grid lay out its children, so getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(0), 0, 0); // as a D-pad centre press does
		Intent next = shadowOf(((Fragment) f).getActivity()).getNextStartedActivity();
		assertEquals(NewGoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The launched intent carries the first goods id the list holds.
		assertEquals(ids(f, "goodsList").get(0), next.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
	}

	@Test
	public void countryGoodsShowTheCountryHandedOverAndLockItsTab() throws Exception {
		// EXTRA_VALUE is a JSON string with country id 2 and name 韩国. The screen must show that
		// name in its title and in tab 4, and make the tab unclickable.
		Object f = openList(519, extras("com.drararia.westore.EXTRA_VALUE",
				"{\"czcountry_id\":\"2\",\"czcountry_name\":\"韩国\"}"), "goodsList");
		final List<?> names = (List<?>) field(f, "countryNames");
		ShopServerRule.awaitUi(() -> !names.isEmpty());
		List<String> page = ids(f, "goodsList");
		page.sort(null);
		assertEquals(Arrays.asList("104", "109"), page);
		assertEquals("韩国", ((TextView) field(f, "titleView")).getText().toString());
		DropDownMenu menu = (DropDownMenu) field(f, "dropDownMenu");
		assertEquals("韩国", tab(menu, 4).getText().toString());
		assertFalse(tab(menu, 4).isClickable());
	}

	@Test
	public void brandListRowOpensTheGoodsDetail() throws Exception {
		Object f = openList(528, extras("com.drararia.westore.EXTRA_CLASS_ID", "2",
				"com.drararia.westore.EXTRA_TITLE", "Aptamil爱他美"), "goodsList");
		assertEquals(Arrays.asList("102"), ids(f, "goodsList"));
		ListView list = ((PullToRefreshListView) field(f, "pullListView")).getRefreshableView();
		// Idling lays out the rows. The row's ll_parent takes the click, and the launched intent
		// must carry ad_id equal to the brand id 2 given as EXTRA_CLASS_ID.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.ll_parent).performClick();
		Intent next = shadowOf(((Fragment) f).getActivity()).getNextStartedActivity();
		assertEquals(NewGoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("102", next.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
		assertEquals("2", next.getStringExtra("ad_id"));
	}

	@Test
	public void virtualCategoryListPagesOnScrollUpToTheTotal() throws Exception {
		Object f = openList(529, new Intent(), "goods");
		final List<?> list = (List<?>) field(f, "goods");
		// The first page holds 10 of the 12 goods.
		assertEquals(10, list.size());
		ListView view = ((PullToRefreshListView) field(f, "pullRefreshListView")).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting row 9, the last loaded row, must fetch the next page, which brings the list to
		// 12.
		view.setSelection(9);
		ShopServerRule.awaitUi(() -> list.size() == 12);
		view.setSelection(11);
		// Selecting row 11 must mark the list as fully loaded, with pageNo left at 3.
		ShopServerRule.awaitUi(() -> (Boolean) field(f, "allLoaded"));
		assertEquals(12, list.size());
		assertEquals(3, field(f, "pageNo"));
		// Scrolling away and back to the end must not fetch again, so pageNo stays 3.
		view.setSelection(0);
		view.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, field(f, "pageNo"));
	}

	@Test
	public void searchResultsHoldTheKeywordMatches() throws Exception {
		Object f = openList(544, extras("com.drararia.westore.EXTRA_KEYWORDS", "日本"), "goodsItems");
		List<String> page = ids(f, "goodsItems");
		page.sort(null);
		assertEquals(Arrays.asList("101", "105", "107", "112"), page);
	}

	@Test
	public void threeDayDeliveryListKeepsToItsStorehouse() throws Exception {
		// No extras at all: null is passed on to openRoute.
		Object f = openList(514, null, "goodsList");
		List<String> page = ids(f, "goodsList");
		page.sort(null);
		assertEquals(Arrays.asList("105", "106", "107", "110", "112"), page);
		DropDownMenu menu = (DropDownMenu) field(f, "dropDownMenu");
		final List<?> names = (List<?>) field(f, "storehouseNames");
		ShopServerRule.awaitUi(() -> !names.isEmpty());
		// Tab 6 is fixed to this list's storehouse and cannot be clicked.
		assertEquals("3日达", tab(menu, 6).getText().toString());
		assertFalse(tab(menu, 6).isClickable());
	}

	@Test
	public void overseasListFiltersThroughItsPopup() throws Exception {
		Object f = openList(515, null, "goodsItems");
		final List<?> list = (List<?>) field(f, "goodsItems");
		// countryArray is filled by its own reply; the popup needs it before it has entries.
		ShopServerRule.awaitUi(() -> field(f, "countryArray") != null);
		List<String> page = ids(f, "goodsItems");
		page.sort(null);
		assertEquals(Arrays.asList("101", "102", "103", "104", "108", "109", "111"), page);

		((View) field(f, "countryLayout")).performClick();
		PopupWindow popup = (PopupWindow) field(f, "countryPopup");
		assertTrue(popup.isShowing());
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_screen);
		JSONArray countries = (JSONArray) field(f, "countryArray");
		// Grid positions run one ahead of countryArray, so the search starts at pos 1 and checks
		// entry pos-1. Example: a match at index 1 leaves pos at 2. A name that is not there ends
		// in a JSONException.
		int pos = 1;
		while (!"澳大利亚".equals(countries.getJSONObject(pos - 1).getString("czcountry_name"))) {
			pos++;
		}
		// getView builds a fresh cell and clicks it directly, so the cell's own listener does the
		// selection.
		grid.getAdapter().getView(pos, null, grid).performClick();
		assertFalse(popup.isShowing());
		assertEquals("澳大利亚", ((TextView) field(f, "countryText")).getText().toString());
		ShopServerRule.awaitUi(() -> !list.isEmpty());
		page = ids(f, "goodsItems");
		page.sort(null);
		assertEquals(Arrays.asList("103", "108"), page);
	}

	@Test
	public void brandPageListsTheBrandAndTogglesItsFavourite() throws Exception {
		JobTestSupport.login();
		// a second goods of the brand, from another country (韩国)
		((java.util.Map<?, JSONObject>) field(shop.server, "goods")).get("104").put("brand_id", "1");
		// brand_count and brand_num are passed as String extras, like every value from extras.
		Object f = openList(353, extras("com.drararia.westore.DETAIL_BRAND", "1", "com.drararia.westore.EXTRA_TITLE", "花王",
				"brand_count", "2", "brand_num", "1"), "goodsItems");
		assertEquals(Arrays.asList("101", "104"), ids(f, "goodsItems"));
		final View header = (View) field(f, "headerView");
		ShopServerRule.awaitUi(() -> header.getVisibility() == View.VISIBLE);
		assertEquals("花王", ((TextView) header.findViewById(R.id.brand_name)).getText().toString());
		// The filter reply lists the brand's countries and storehouses; picking one reloads the list.
		assertEquals(Arrays.asList("全部", "日本", "韩国"), field(f, "countryNames"));
		assertEquals(2, ((List<?>) field(f, "storehouseNames")).size());
		JobTestSupport.touch(((Fragment) f).getActivity(), (View) field(f, "countryLayout"));
		PopupWindow popup = (PopupWindow) field(f, "countryPopup");
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_screen);
		// Three cells: 全部 plus the two countries, with 日本 at position 1.
		assertEquals(3, grid.getAdapter().getCount());
		grid.getAdapter().getView(1, null, grid).performClick();
		assertFalse(popup.isShowing());
		assertEquals("日本", ((TextView) field(f, "countryNameText")).getText().toString());
		final List<?> list = (List<?>) field(f, "goodsItems");
		ShopServerRule.awaitUi(() -> !list.isEmpty());
		assertEquals(Arrays.asList("101"), ids(f, "goodsItems"));

		// The heart toggles: the first tap makes brand 1 a favourite and the second removes it;
		// each state is confirmed on the server through brandFavoured.
		View heart = (View) field(f, "favoriteIcon");
		heart.performClick();
		ShopServerRule.awaitUi(() -> "品牌收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(brandFavoured("1"));
		heart.performClick();
		ShopServerRule.awaitUi(() -> "取消品牌收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(brandFavoured("1"));
	}

	/**
	 * Reads favStatus from the server's brand reply, independent of how the heart icon looks.
	 */
	private static boolean brandFavoured(String brandId) throws Exception {
		return JobTestSupport.call(new ApiRequest("mobileapi.goods.brand").addParam("brand_id", brandId))
				.getJSONObject("data").getJSONObject("brand").getBoolean("favStatus");
	}

	@Test
	public void dropDownMenuOpensOneTabAtATimeAndCloses() throws Exception {
		Object f = openList(547, extras("country_id", "1", "com.drararia.westore.EXTRA_TITLE", "日本"), "goodsList");
		DropDownMenu menu = (DropDownMenu) field(f, "dropDownMenu");
		// The grids' parents are the panels whose visibility changes. The mask is the container's
		// second child and is shown along with an open panel.
		View catPopup = (View) menuGrid(menu, 0).getParent(), brandPopup = (View) menuGrid(menu, 1).getParent();
		View mask = ((ViewGroup) menu.getChildAt(2)).getChildAt(1);

		tab(menu, 2).performClick();
		assertEquals(View.VISIBLE, brandPopup.getVisibility());
		assertEquals(View.VISIBLE, mask.getVisibility());
		tab(menu, 0).performClick(); // another tab swaps the popup
		assertEquals(View.GONE, brandPopup.getVisibility());
		assertEquals(View.VISIBLE, catPopup.getVisibility());
		// setTabText renames the open tab, here tab 0.
		menu.setTabText("护肤");
		assertEquals("护肤", tab(menu, 0).getText().toString());
		tab(menu, 0).performClick(); // the open tab again closes
		assertEquals(View.GONE, catPopup.getVisibility());
		assertEquals(View.GONE, mask.getVisibility());
		menu.setTabText("无"); // no open tab: no tab changes
		assertEquals("护肤", tab(menu, 0).getText().toString());
		assertEquals("品牌", tab(menu, 2).getText().toString());
		tab(menu, 2).performClick();
		mask.performClick(); // a tap beside the popup closes it
		assertEquals(View.GONE, brandPopup.getVisibility());
	}

	@Test
	public void specialShowsItsGoodsAndCountsDownFromTheServerTime() throws Exception {
		// EXTRA_DATA names special 201.
		Object f = openList(152, extras("com.drararia.westore.EXTRA_DATA", "201"), "goodsItems");
		List<String> page = ids(f, "goodsItems");
		page.sort(null);
		assertEquals(Arrays.asList("101", "102", "106", "112"), page);
		Object titleBar = field(f, "titleBar");
		assertEquals("母婴狂欢节", ((TextView) field(titleBar, "titleView")).getText().toString());
		assertEquals(View.VISIBLE, ((View) field(f, "timeLayout")).getVisibility());
		// The special ends three days after the server started: the first tick shows 2 days 23:59:xx.
		final TextView hourHigh = (TextView) field(f, "hourHighText");
		// Waits until the hours' first digit shows 2 (from 23), which means the first tick has
		// run; the full line then reads 02 23:59.
		ShopServerRule.awaitUi(() -> "2".equals(hourHigh.getText().toString()));
		assertEquals("02 23:59", text(f, "dayHighText") + text(f, "dayLowText") + " " + text(f, "hourHighText")
				+ text(f, "hourLowText") + ":" + text(f, "minuteHighText") + text(f, "minuteLowText"));
		Field running = f.getClass().getDeclaredField("countdownRunning"); // ends the ticking thread
		running.setAccessible(true);
		running.set(f, false);
	}

	private static String text(Object fragment, String view) throws Exception {
		return ((TextView) field(fragment, view)).getText().toString();
	}

	@Test
	public void specialRowCountdownCarriesWholeDaysAndStopsAtZero() {
		// A bare Activity only supplies a context; no route or server is involved.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		// 86400 + 30 seconds is one whole day plus 30 s, shown as 1天00:00:30; 60 s gives
		// 0天00:01:00.
		assertEquals("1天00:00:30", specialRowTimer(list, 86400 + 30)); // a day and a bit
		assertEquals("0天00:01:00", specialRowTimer(list, 60));
		View row = specialRow(list, 86400);
		activity.setContentView(row);
		// One second of looper time ticks a one-day row down to 0天23:59:59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0天23:59:59", timerText(row.findViewById(R.id.fragment_special_item_time_buy)));
		// A row with 1 s left must reach 0天00:00:00 after one tick and stay there for three more
		// seconds instead of going below zero.
		row = specialRow(list, 1);
		activity.setContentView(row);
		RushSpecialTimerView timer = (RushSpecialTimerView) row.findViewById(R.id.fragment_special_item_time_buy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0天00:00:00", timerText(timer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // and stays there
		assertEquals("0天00:00:00", timerText(timer));
	}

	/** The count-down of a running special's home row that ends the given seconds from now. */
	private static View specialRow(ListView list, long secondsLeft) {
		// All times are in whole seconds: the special began 10 s ago, server time is now, and it
		// ends secondsLeft from now.
		long now = System.currentTimeMillis() / 1000;
		SpecialBlockData block = new SpecialBlockData();
		block.setShowTime("true");
		block.setBeginTime(now - 10);
		block.setSystemTime(now);
		block.setEndTime(now + secondsLeft);
		block.setGoods(new ArrayList<SpecialGoodData>());
		HashMap<String, Object> row = new HashMap<>();
		// The row map uses the keys type and value; TYPE_SPECIAL selects the special row.
		row.put("type", SpecialListAdapter.TYPE_SPECIAL);
		row.put("value", block);
		SpecialListAdapter adapter = new SpecialListAdapter(list.getContext(), new ArrayList<>(Arrays.asList(row)));
		// With no convert view, getView builds a fresh row on each call.
		return adapter.getView(0, null, list);
	}

	private static String specialRowTimer(ListView list, long secondsLeft) {
		return timerText(specialRow(list, secondsLeft).findViewById(R.id.fragment_special_item_time_buy));
	}

	/**
	 * Joins the text of every child in order, assuming each child is a TextView.
	 */
	private static String timerText(View view) {
		ViewGroup timer = (ViewGroup) view;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < timer.getChildCount(); i++) {
			text.append(((TextView) timer.getChildAt(i)).getText());
		}
		return text.toString();
	}

	@Test
	public void seasonSpecialListsTheSpecialAndOpensAGoods() throws Exception {
		AgentActivity activity = JobTestSupport.openRoute(402, extras("com.drararia.westore.EXTRA_DATA", "203"));
		Object f = field(activity, "fragment");
		final List<?> goods = (List<?>) field(f, "goodsList");
		ShopServerRule.awaitUi(() -> !goods.isEmpty());
		// Idling after the data arrives lets the list lay out its rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, goods.size());
		assertEquals("秋冬进补", text(f, "titleView"));
		assertEquals("秋冬进补", text(f, "headerNameView"));
		ListView list = ((PullToRefreshListView) field(f, "listView")).getRefreshableView();
		View row = list.getChildAt(1); // 0 is the header
		String goodsId = ((JSONObject) goods.get(0)).getString("goods_id");
		assertEquals(((JSONObject) goods.get(0)).getString("name"),
				((TextView) row.findViewById(R.id.goods_item_column_title)).getText().toString());
		// Position and id 1 are passed because the header takes position 0.
		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewGoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(goodsId, next.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
	}

	@Test
	public void directDeliveryLoadsItsGoodsAndCategoryBar() throws Exception {
		// EXTRA_VALUE 2 selects the category; the title comes from EXTRA_TITLE.
		AgentActivity activity = JobTestSupport.openRoute(401, extras("com.drararia.westore.EXTRA_VALUE", "2",
				"com.drararia.westore.EXTRA_TITLE", "美妆个护"));
		Object f = field(activity, "fragment");
		final List<?> goods = (List<?>) field(f, "goodsItems");
		ShopServerRule.awaitUi(() -> !goods.isEmpty());
		assertEquals("美妆个护", text(field(f, "titleBar"), "titleView"));
		// These goods are JSON objects keyed by iid, so their ids are gathered by hand instead of
		// through ids.
		List<String> ids = new ArrayList<>();
		for (Object g : goods) {
			ids.add(((JSONObject) g).getString("iid"));
		}
		ids.sort(null);
		assertEquals(Arrays.asList("104", "109"), ids);
		// The category bar's first entry must be cat_id 21.
		JSONObject bar = (JSONObject) ((List<?>) field(f, "categories")).get(0);
		assertEquals("21", bar.getString("cat_id"));
		assertTrue((Boolean) field(f, "noMoreData")); // fewer than a page: the end

		// the rows show the server's names (goods in the grid, categories in the bar)
		final RecyclerView grid = (RecyclerView) field(f, "goodsList");
		final RecyclerView categoryBar = (RecyclerView) field(f, "classificationList");
		// Waits until the RecyclerViews have laid out two goods rows and one category row.
		ShopServerRule.awaitUi(() -> grid.getChildCount() == 2 && categoryBar.getChildCount() == 1);
		List<String> titles = Arrays.asList(rowText(grid, 0, R.id.fragment_goods_item_title), rowText(grid, 1, R.id.fragment_goods_item_title));
		// A list from Arrays.asList can be sorted, since sorting only sets elements; this makes
		// the check independent of layout order.
		titles.sort(null);
		assertEquals(Arrays.asList("韩国兰芝睡眠面膜", "韩国雪花秀滋阴水"), titles);
		assertEquals("护肤", rowText(categoryBar, 0, R.id.tv_name));

		// a category with sub-categories opens its own screen; there a leaf reloads the goods in place
		categoryBar.getChildAt(0).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("21", next.getStringExtra("com.drararia.westore.EXTRA_VALUE"));
		Object sub = field(JobTestSupport.openRoute(401, next), "fragment");
		final RecyclerView subBar = (RecyclerView) field(sub, "classificationList");
		final List<?> subGoods = (List<?>) field(sub, "goodsItems");
		ShopServerRule.awaitUi(() -> subBar.getChildCount() == 2 && subGoods.size() == 2);
		subBar.getChildAt(1).performClick(); // 面膜, a leaf
		ShopServerRule.awaitUi(() -> subGoods.size() == 1);
		assertEquals("109", ((JSONObject) subGoods.get(0)).getString("iid"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void directDeliveryPullDownLoadsItsGoodsAgain() throws Exception {
		ShadowView.setUseRealViewAnimations(true); // the refresh starts at the end of the spinner's view animation
		try {
			// Opens category 21 directly; its grid holds two goods.
			AgentActivity activity = JobTestSupport.openRoute(401, extras("com.drararia.westore.EXTRA_VALUE", "21"));
			final RecyclerView grid = (RecyclerView) field(field(activity, "fragment"), "goodsList");
			ShopServerRule.awaitUi(() -> grid.getChildCount() == 2);
			@SuppressWarnings("unchecked")
			JSONObject sleepingMask = ((Map<String, JSONObject>) field(shop.server, "goods")).get("109");
			sleepingMask.put("name", "韩国兰芝夜间面膜");

			// A drag built by hand: down 10 px below the grid's top on its centre line, ten moves
			// 60 px apart every 20 ms, then up at +610 px after 220 ms, for a 600 px pull.
			int[] at = new int[2];
			grid.getLocationInWindow(at);
			float x = at[0] + grid.getWidth() / 2f;
			long now = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, at[1] + 10, 0));
			for (int i = 1; i <= 10; i++) {
				activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, at[1] + 10 + 60 * i, 0));
			}
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, at[1] + 610, 0));
			// Twenty frames 50 ms apart give the spinner animation one second of drawn time.
			drawFrames(activity, 20);
			// Goods 109 may sit in either row, so both titles are joined before the check.
			ShopServerRule.awaitUi(() -> (rowText(grid, 0, R.id.fragment_goods_item_title)
					+ rowText(grid, 1, R.id.fragment_goods_item_title)).contains("韩国兰芝夜间面膜"));
		} finally {
			// Restored in finally, so later tests are back on Robolectric's default view animation
			// handling.
			ShadowView.setUseRealViewAnimations(false);
		}
	}

	/** Draws the window frame by frame, 50 ms apart, as the screen would while view animations run. */
	private static void drawFrames(Activity activity, int frames) {
		// The bitmap matches the decor's size, so drawing covers the whole window.
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Each frame copies uptimeMillis into the attach info's drawing time, which view
			// animations read while drawing.
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(canvas);
		}
	}

	/**
	 * row is an index among the laid-out children, not an adapter position.
	 */
	private static String rowText(RecyclerView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
