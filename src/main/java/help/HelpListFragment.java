/*
 * Shows one help article in a WebView. The title comes from the intent in onCreate. initView reads
 * the HTML content and the article id from the intent: given content is shown at once, otherwise
 * the id is used to fetch mobileapi.article.get_detail. An accepted reply then replaces both the
 * title and the page.
 */
package help;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONObject;

/**
 * One help article: its title and HTML content come with the intent (title, EXTRA_DATA), or only
 * its id does (EXTRA_ARTICLE_ID) and the article is fetched from the server.
 */
public class HelpListFragment extends BaseFragment {
	private WebView webView;
	/**
	 * Kept as a field because buildRequest reads it later, when the request is built.
	 */
	private String articleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle(activity.getIntent().getStringExtra("title"));
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_webview, null);
		webView = (WebView) findViewById(R.id.webview);
		Intent intent = activity.getIntent();
		String content = intent.getStringExtra("com.drararia.westore.EXTRA_DATA");
		articleId = intent.getStringExtra("com.drararia.westore.EXTRA_ARTICLE_ID");
		// Content wins whenever it is non-empty; with neither content nor an id, showContent is
		// still called with the missing content.
		if (TextUtils.isEmpty(content) && !TextUtils.isEmpty(articleId)) {
			ApiClient.execute(new ApiTask(), new ArticleCallback());
		} else {
			showContent(content);
		}
	}

	private void showContent(String content) {
		// Relative links and images in the article HTML resolve against the server URL.
		webView.loadDataWithBaseURL(ApiClient.getServerUrl(), content, "text/html", "utf-8", null);
	}

	private class ArticleCallback implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.article.get_detail").addParam("article_id", articleId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// Only a reply that checkResponse accepts changes the title and page; a parse
				// error is printed and leaves the page as it was.
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.getJSONObject("data");
					titleBar.setTitle(data.optString("title"));
					showContent(data.optString("content"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
