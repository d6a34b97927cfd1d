/*
 * Displays one image from a URL with a placeholder drawable while loading, for an empty URI and on
 * failure. The URL is set either by the one-argument constructor or by setImageUrl, and it must be
 * in place before onViewCreated runs for a load to start. getImageUrl returns it to callers.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class BigImageFragment extends Fragment {
	private ImageView bigImage;
	/**
	 * Held only in this field, not in the arguments Bundle.
	 */
	private String imageUrl;

	private DisplayImageOptions imageOptions=null;
	
	public BigImageFragment() {
	}

	@SuppressLint("ValidFragment")
	public BigImageFragment(String url) {
		imageUrl=url;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_big_image_item, null);

		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The options are rebuilt each time the view is created. They use EXACTLY scaling and
		// RGB_565, cache in memory and on disk, and honour EXIF orientation.
		imageOptions=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.jiazaitu)
		.showImageForEmptyUri(R.drawable.jiazaitu)
		.showImageOnFail(R.drawable.jiazaitu).imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		
		bigImage=(ImageView)view.findViewById(R.id.iv_big_image);
		
		// A null or empty URL starts no load at all.
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().displayImage(imageUrl, bigImage, imageOptions);
		}
	}

	public void setImageUrl(String url){
		imageUrl=url;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
}
