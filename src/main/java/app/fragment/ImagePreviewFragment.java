/*
 * Displays a single local image file. During view setup it reads the "path" extra from the host
 * activity's intent and, when a file exists at that path, decodes it into a bitmap for the image
 * view. The title bar gets its title in onCreate and has its home view hidden in initView, and
 * activity events delivered to onEvent are ignored.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

import event.ActivityEvent;
import session.AppSession;
import listener.Listeners;

public class ImagePreviewFragment extends BaseFragment implements
        Listeners.ActivityEventListener {

    private ImageView imageView;

    private AppSession imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setTitle(R.string.tabbar_filter);
    }

    @SuppressLint("NewApi")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        titleBar.setShowHomeView(false);
        contentView = inflater.inflate(R.layout.fragment_accounr_filter, null);
        imageView = (ImageView) contentView.findViewById(R.id.goods_detail_images);
        if (getActivity().getIntent().getExtras() != null) {
            String url = getActivity().getIntent().getStringExtra("path");
            Log.i("preview-->", "000:" + url);
            // Decoding happens only for an existing file; otherwise the image view keeps whatever
            // the layout gives it.
            if (new File(url).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                imageView.setImageBitmap(bitmap);
            }

        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onEvent(ActivityEvent event) {
    }

}
