/*
 * Full-screen player for a goods video. It reads goods_id from the intent, asks the API for that
 * goods item's video and plays the returned path in a VideoView. A background thread checks every
 * 500 ms whether playback has begun and posts LOAD_END to the UI handler, which hides the loading
 * layout. On completion, the back and restart buttons appear with the MediaPlayer stored in their
 * tags. On an error, polling stops, the loading view hides and only back is shown.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	/**
	 * Stores the id under the same goods_id key that initViews reads back.
	 */
	public static void launch(Context context, String gid) {
		Intent intent = new Intent(context, PlayVideoActivity.class);
		intent.putExtra("goods_id", gid);
		context.startActivity(intent);
	}

	private VideoView videoView;
	private RelativeLayout loadingLayout;
	private Button backButton;
	private Button restartButton;

	private String goodsId;

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_END) {
				loadingLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Set only by the polling thread and ends its loop once playback is seen.
	 */
	private boolean videoStarted = false;
	private Thread pollThread;
	private final static int LOAD_END = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_play_video);

		initViews();
		bindListeners();
	}

	private void initViews() {
		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goods_id");

		videoView = (VideoView) findViewById(R.id.vdo_player);
		loadingLayout = (RelativeLayout) findViewById(R.id.pb_load);
		backButton = (Button) findViewById(R.id.btn_back);
		restartButton = (Button) findViewById(R.id.btn_restart);

		// Sent after the views are found, because buildRequest shows loadingLayout and the
		// response calls playVideo, which uses videoView.
		ApiClient.execute(new ApiTask(), new ApiCallback[]{new VideoLoadCallback()});
	}

	private void playVideo(String videoPath) {
		Uri uri = Uri.parse(videoPath);
		videoView.setVideoURI(uri);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.requestFocus();
		videoView.start();
		// Poll until playback has started, then hide the loading view
		pollThread = new Thread() {
			public void run() {
				// The loop sleeps before each check, so playback is detected at most about 500 ms
				// after it starts.
				while (!videoStarted) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						// An interrupt from onDestroy or onError ends the thread even if playback
						// never started.
						break;
					}
					if (videoView.isPlaying()) {
						videoStarted = true;
						uiHandler.sendEmptyMessage(LOAD_END);
					}
				}
			}
		};
		pollThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before playback starts stops the polling.
		if (pollThread != null) {
			pollThread.interrupt();
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		restartButton.setOnClickListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		backButton.setVisibility(View.VISIBLE);
		// onClick only receives the view, so the player travels in the tag for restartVideo to
		// use.
		backButton.setTag(mediaPlayer);
		restartButton.setVisibility(View.VISIBLE);
		restartButton.setTag(mediaPlayer);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Stops the polling thread, since playback will not start after an error.
		pollThread.interrupt();
		uiHandler.sendEmptyMessage(LOAD_END);
		backButton.setVisibility(View.VISIBLE);

		// Returning false reports the error as not handled, so VideoView's own error handling
		// still runs.
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back: {
				// The back button can be shown by onError without a tag, but goBack ignores its
				// argument.
				goBack((MediaPlayer) view.getTag());
				break;
			}
			case R.id.btn_restart: {
				restartVideo((MediaPlayer) view.getTag());
				break;
			}
		}
	}

	private void goBack(MediaPlayer mediaPlayer) {
		finish();
	}

	private void restartVideo(MediaPlayer mediaPlayer) {
		backButton.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		// Restart is only visible after onCompletion, which sets this tag first, so the player
		// here is the one that just finished.
		mediaPlayer.start();
	}

	// 获取商品视频
	class VideoLoadCallback implements ApiCallback {

		@Override
		public void onResponse(String result) {

			try {
				JSONObject jObject = new JSONObject(result);
				if (ApiClient.checkResponse(PlayVideoActivity.this, jObject)) {
					String videoPath = jObject.optJSONObject("data").optString("");
					// Playback and polling start only on a successful response; every other path
					// just hides the loading view.
					playVideo(videoPath);
				} else {
					loadingLayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadingLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public ApiRequest buildRequest() {

			// The loading view stays up until the polling thread sees playback or the response
			// handler hides it on failure.
			loadingLayout.setVisibility(View.VISIBLE);
			return new ApiRequest("mobileapi.goods.get_goods_video").addParam("goods_id", goodsId);
		}
	}
}
