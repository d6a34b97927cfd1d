/*
 * Fetches a list of help entries from the API and shows their titles in a ListView, either at the
 * top level or, when the arguments carry an id, under one parent node. onCreate reads the
 * arguments and sets up two parallel lists, initView wires the click handler and starts the
 * request, and HelpListCallback fills both lists in step so a clicked row's position also indexes
 * its JSON entry. Clicking a row opens either another instance of this list for a node or an
 * article screen through AgentActivity.
 */
package app.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpCentreFragment extends BaseFragment {

	private ListView listView;
	String articleId = "";
	private List<String> titles;
	private List<JSONObject> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A null or empty id means the top-level help list. TextUtils.isEmpty treats both the
			// same, so a bundle without the key ends up in the first branch.
			articleId = bundle.getString("com.drararia.westore.EXTRA_DATA");
		}
		if (TextUtils.isEmpty(articleId)) {
			titleBar.setTitle(R.string.me_item_help);
		} else {
			// This branch only runs with a non-empty id, which can only come from a non-null
			// bundle, so bundle is safe to read here.
			String title = bundle.getString("title");
			titleBar.setTitle(title);
		}
		// Both lists must exist before initView starts the request, because onResponse appends to
		// them.
		titles = new ArrayList<String>();
		items = new ArrayList<JSONObject>();

	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_help_centre, null);
		listView = (ListView) rootView.findViewById(
				R.id.fragment_helpcentre_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Position comes straight from the ListView and indexes items, which relies on
					// items and titles having been filled in the same order.
					JSONObject item = items.get(position);
					String itemType = item.optString("type");
					// a node opens a nested help list, an article opens its content
					if (itemType.equals("node")) {
						startActivity(AgentActivity
								.newIntent(activity, 325)
								.putExtra("title", item.optString("title"))
								.putExtra("com.drararia.westore.EXTRA_DATA",
										item.optString("node_id")));
					} else if(itemType.equals("article")){
						// For an article, the row's "content" is passed as the data extra and its
						// "ids" field as article_id. Any other type value does nothing on click.
						startActivity(AgentActivity
								.newIntent(activity, 328)
								.putExtra("title", item.optString("title"))
								.putExtra("com.drararia.westore.EXTRA_DATA",
										item.optString("content")).putExtra("article_id", item.optString("ids")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// The callback's buildRequest shows the loading dialog and onResponse hides it, so the two
		// always run as a pair around the request.
		new ApiTask().execute(new HelpListCallback());
	}

	private class HelpListCallback implements ApiCallback {

		@Override
		public void onResponse(String str) {

			hideLoadingDialog();

			try {
				JSONObject object = new JSONObject(str);
				if (ApiClient.checkResponse(activity, object)) {
					JSONArray array = object.getJSONArray("data");
					// Each entry is appended to items and its title to titles in the same
					// iteration, which keeps the indices aligned. If a JSONException is thrown
					// partway through, the adapter is never set and the list stays empty on
					// screen.
					for (int i = 0; i < array.length(); i++) {
						items.add(array.getJSONObject(i));
						titles.add(array.getJSONObject(i).optString("title"));
					}
					listView.setAdapter(new HelpItemAdapter(activity, titles));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {

			showLoadingDialog();
			ApiRequest apiRequest = new ApiRequest("mobileapi.article.help_item");
			// The id parameter is only sent for a nested list. The top-level request carries just
			// the method name.
			if (!TextUtils.isEmpty(articleId)) {
				apiRequest.addParam("id", articleId);
			}
			return apiRequest;
		}

	}

}
