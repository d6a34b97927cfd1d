/*
 * Region screen with an ad gallery at the top, a horizontal strip of six region radio buttons, and
 * a ViewPager of DirectMailPageFragment pages below. Tapping a button switches the pager to the
 * matching page. Page scrolling moves the strip so the current button stays centred and slides an
 * indicator line beneath it. The gallery's auto-scroll is started in onResume and stopped in
 * onPause.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class OverseasDirectMailFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    View                       indicatorLine;   // 指示线
    LinearLayout               dotsContainer;   // 图片下的点容器
    HorizontalScrollView       regionScroll;    // 横向滚动
    RadioGroup                 regionGroup;     // 地区选择组
    RadioButton                chinaButton;
    RadioButton                koreaButton;     // 韩国按钮
    RadioButton                northKoreaButton;// 朝鲜按钮
    RadioButton                japanButton;     // 日本按钮
    RadioButton                usaButton;       // 美国按钮
    RadioButton                ukButton;        // 英国按钮
    private MyAdGallery       adGallery;
    ViewPager                  viewPager;       // 地区的分页滚动
    /**
     * The x position of the indicator's last animation; the next animation starts from here.
     */
    private int indicatorX;                     // 指示线x坐标
    private float screenWidth;                  // 手机屏幕的宽度
    private List<String>      regionNames = new ArrayList<String>();
    private LayoutInflater    inflater;
    private List<View>        pageViews   = new ArrayList<View>();
    private View              topBannerView;
    private View              bottomBannerView;
    private View              headerView;
    private View              footerView;
    private View              placeholderView;
    private int[]             adImageResIds = {
            R.drawable.img01, R.drawable.img02, R.drawable.img03,
            R.drawable.img04
    };
    private String[]          adImageUrls = {
            "http://img.my.csdn.net/uploads/201312/14/1386989803_3335.PNG",
            "http://img.my.csdn.net/uploads/201312/14/1386989613_6900.jpg",
            "http://img.my.csdn.net/uploads/201312/14/1386989613_6900.jpg",
            "http://img.my.csdn.net/uploads/201312/14/1386989802_7236.PNG"
    };
    private Point             screenSize;                           // 屏幕信息

    @Override
     public void initData(Bundle bundle) {
        super.initData(bundle);
        screenSize = ApiClient.getScreenSize(activity.getWindowManager());
        inflater = activity.getLayoutInflater();
        // 获得手机的宽度和高度像素单位为px
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = Float.valueOf(metrics.widthPixels);
        titleBar.setTitle("海外直邮");
    }

    @Override
    public void initView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_directmail, null);
        //顶栏栏
        adGallery = (MyAdGallery) findViewById(R.id.adgallery);
        dotsContainer = (LinearLayout) findViewById(R.id.ovalLayout);
        regionScroll = (HorizontalScrollView) findViewById(R.id.hsv);
        regionGroup = (RadioGroup) findViewById(R.id.rg);
        // The listener is registered before the buttons are looked up, but those lookups finish
        // before initView returns.
        regionGroup.setOnCheckedChangeListener(this);
        indicatorLine = findViewById(R.id.v);
        chinaButton = (RadioButton) findViewById(R.id.china);
        koreaButton = (RadioButton) findViewById(R.id.korea);
        northKoreaButton = (RadioButton) findViewById(R.id.nkorea);
        japanButton = (RadioButton) findViewById(R.id.japan);
        usaButton = (RadioButton) findViewById(R.id.usa);
        ukButton = (RadioButton) findViewById(R.id.uk);
        //地区栏
        viewPager = (ViewPager) findViewById(R.id.vp);
        // Uses the child manager, so the page fragments belong to this fragment.
        RegionPagerAdapter adapter = new RegionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        //广告栏
        adGallery.init(getActivity(), adImageUrls, adImageResIds, 3000, dotsContainer,
                R.drawable.dot_focused, R.drawable.dot_normal);
        adGallery.setMyOnItemClickListener(new MyAdGallery.OnGalleryItemClickListener() {

             public void onItemClick(int position) {
                 Toast.makeText(getActivity(), "点击的图片下标为:" + position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    // 选项栏选择监听器，参数checkedId为R.id.china，R.id.usa，R.id.korea等
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The default of 0 covers the china button and any other id. The positions 0 to 5 follow
        // the button order in the strip and the pager's page order.
        int position = 0;
        switch (checkedId) {
            case R.id.korea:
                position = 1;
                break;
            case R.id.nkorea:
                position = 2;
                break;
            case R.id.japan:
                position = 3;
                break;
            case R.id.usa:
                position = 4;
                break;
            case R.id.uk:
        position = 5;
        break;
            default:
                break;
        }
        // ViewPager reports the resulting scroll through onPageScrolled, which then moves the
        // strip and the indicator.
        viewPager.setCurrentItem(position);
    }

    @Override
    // 选项栏滚动监听器，修改水平滑动条的位置，让整个导航栏始终居中
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
            // Treats every button as chinaButton's width. With position 2, offset 0.5 and width
            // 100, distance is 250; with a pager 400 wide, the strip scrolls to 250 - 150 = 100,
            // putting that point in the centre.
            int distance = (int) ((position + positionOffset) * chinaButton.getWidth());
        Log.i("INFO", "rb_position:" + position);
                // 相对于HorizontalScrollView移动的距离
        int move_position = distance - (viewPager.getWidth() - chinaButton.getWidth()) / 2;
        // HorizontalScrollView clamps the target, so the negative values near the first pages stop
        // at 0.
        regionScroll.scrollTo(move_position, 0);
        moveIndicator(position, positionOffset);
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    // 移动指示线
    public void moveIndicator(int line_position, float positionOffset) {
        Log.i("INFO","line_position:"+line_position);
        // Relies on the group's children being the buttons in page order, so position must be
        // below the child count.
        RadioButton radioButton = (RadioButton) regionGroup.getChildAt(line_position);
        int[] location = new int[2]; //x，y坐标
        radioButton.getLocationInWindow(location);  //获取在当前窗口内的绝对坐标
        // Goes from the previous x to the button's window x plus the swiped fraction of a button
        // width. Because the x is measured in the window, it already accounts for the strip's
        // scroll. fillAfter holds the line at the end point.
        TranslateAnimation translateAnimation = new TranslateAnimation(indicatorX, location[0] + positionOffset * chinaButton.getWidth(), 0, 0);
        translateAnimation.setDuration(50);
        translateAnimation.setFillAfter(true);
        indicatorX = (int) (location[0] + positionOffset * chinaButton.getWidth());
        indicatorLine.startAnimation(translateAnimation);
    }

    @Override
    public void onResume() {
        // Auto-scroll runs only while the fragment is resumed; onPause stops it.
        adGallery.startAutoScroll();
        super.onResume();
    }

    @Override
    public void onPause() {
        adGallery.stopAutoScroll();
        super.onPause();
    }

    /**
     * Gives the pager one DirectMailPageFragment per region, reusing cached instances by position.
     */
    public class RegionPagerAdapter extends FragmentPagerAdapter {
        private String[] pageTitles       = {"pic1", "pic2", "pic3", "pic4", "pic5", "pic6"};
        private int[]    pageImageResIds  = {
                R.drawable.welcome1,
                R.drawable.welcome2,
                R.drawable.welcome3,
                R.drawable.welcome4,
                R.drawable.ticket_topbar_tabbg,
                R.drawable.account_add_book
        };

        public RegionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // All three branches make the same call, passing the page's drawable from this
            // adapter's own array.
            if(i==0)
              return DirectMailPageFragment.newInstance(i,pageImageResIds[i],null);
            else if(i==1)
                return DirectMailPageFragment.newInstance(i,pageImageResIds[i],null);
            else
                return DirectMailPageFragment.newInstance(i,pageImageResIds[i],null);
        }

        @Override
        public int getCount() {
            // Six pages, which matches the six buttons mapped in onCheckedChanged.
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}
