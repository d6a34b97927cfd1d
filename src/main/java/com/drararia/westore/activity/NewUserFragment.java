/*
 * Shows a new-user page whose register area opens an AgentActivity screen only for a user who is
 * not logged in; a logged-in user gets a toast instead. The title bar is set up in initView here,
 * and image display options are built in onCreate.
 */
package com.drararia.westore.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;

/**
 * 新人专享
 * @package com.drararia.westore.activity
 */
public class NewUserFragment extends BaseFragment {

	/** 图片加载设置*/
	private DisplayImageOptions imageOptions = null;
	/**
	 * Set from the activity in onCreate(); inside initView, the parameter of the same name hides this
	 * field.
	 */
	private LayoutInflater inflater;
	private LinearLayout registerLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = activity.getLayoutInflater();
		
		// All image states fall back to the default drawable, with memory and disk caching and the
		// RGB_565 bitmap format.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_image) 		// 在ImageView加载过程中显示图片
		.showImageForEmptyUri(R.drawable.default_image) 			// image连接地址为空时
		.showImageOnFail(R.drawable.default_image) 				// image加载失败
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true) 										// 加载图片时会在内存中加载缓存
		.cacheOnDisk(true) 											// 加载图片时会在磁盘中加载缓存
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		titleBar.setShowTitleBar(true);
		titleBar.setShowHomeView(true);
		titleBar.setTitle("新人专享");
		// The layout is inflated without a parent, and rootView has to be set before findViewById
		// can locate the register view.
		rootView = inflater.inflate(R.layout.fragment_new_enjoy, null);
		registerLayout = (LinearLayout) findViewById(R.id.now_register);
		
		registerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login state is checked on each tap, so logging in somewhere else changes what
				// the next tap does.
				if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
					Toast.makeText(activity, "您已登录", Toast.LENGTH_LONG).show();
				}else {
				// The intent comes from AgentActivity.newIntent with a fixed numeric argument.
				startActivity(AgentActivity.newIntent(activity, 263));
				}
			}
		});
	}
	
}
