/*
 * Shows help articles for one category, grouped under their node names, in a LinearLayout built by
 * hand instead of a ListView. onCreate takes the title and category id from the arguments,
 * initView starts the request, and the callback stores each node's articles before addNodeSections
 * creates a grey header per node followed by one row per article. Each row carries its article
 * JSON as a view tag, and one shared listener opens that article when the row is clicked.
 */
package app.help;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpUsingFragment extends BaseFragment {

	private String categoryId;
	private LinearLayout container; 
	/**
	 * Node name to its articles. nodeNames keeps the response order, which the HashMap does not.
	 */
	private Map<String, List<JSONObject>> articlesByNode=new HashMap<String, List<JSONObject>>();
	private List<String> nodeNames=new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			title = bundle.getString("title");
			categoryId = bundle.getString("ids");
		}
		titleBar.setTitle(title);

	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_help_using, null);
		this.container=(LinearLayout)rootView.findViewById(R.id.fragment_help_using_content_layout);
		new ApiTask().execute(new HelpUsingCallback());
	}

	private class HelpUsingCallback implements ApiCallback {

		@Override
		public void onResponse(String str) {

			hideLoadingDialog();

			try {
				JSONObject object = new JSONObject(str);
				if (ApiClient.checkResponse(activity, object)) {
					JSONArray array = object.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject nodeObject=array.getJSONObject(i);
						// Every node must have an "article" array and a "node_name". If either is
						// missing, a JSONException ends parsing, and sections are only added once
						// the whole array has been read.
						JSONArray articleArray=nodeObject.getJSONArray("article");
						List<JSONObject> articles=new ArrayList<JSONObject>();
						for(int j=0;j<articleArray.length();j++){
							articles.add(articleArray.getJSONObject(j));
						}
						String nodeName=nodeObject.getString("node_name");
						// A duplicate node name overwrites the earlier list here but is added to
						// nodeNames twice, so that section is drawn twice with the later articles.
						articlesByNode.put(nodeName, articles);
						nodeNames.add(nodeName);
					}
					addNodeSections();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {

			showLoadingDialog();
			ApiRequest apiRequest = new ApiRequest("mobileapi.article.help_item");
			// categoryId is sent even when the arguments carried no "ids" value.
			apiRequest.addParam("id", categoryId);
			return apiRequest;
		}

	}
	// opens the article stored as the tag of the clicked row; header rows carry no tag
	private View.OnClickListener itemClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Object tag=v.getTag();
			if(tag!=null){
				JSONObject item=(JSONObject)tag;
				String title=item.optString("title");
				// The id is read from "article_id" on the article object and passed under the same
				// extra key.
				String articleId=item.optString("article_id");
				String content=item.optString("content");
				startActivity(AgentActivity
						.newIntent(activity, 328)
						.putExtra("title", title)
						.putExtra("article_id", articleId)
						.putExtra("com.drararia.westore.EXTRA_DATA",
								content));
			}
		}
	};
	private void addNodeSections(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < nodeNames.size(); i++) {
			TextView textView = new TextView(activity);
			textView.setText(nodeNames.get(i));
			textView.setPadding(20, 20, 0, 20);
			textView.setLayoutParams(lp);
			textView.setBackgroundColor(Color.LTGRAY);
			container.addView(textView);
			
			List<JSONObject> nodeArticles=articlesByNode.get(nodeNames.get(i));
			List<String> articleName=new ArrayList<String>();
			for(int j=0;j<nodeArticles.size();j++){
				articleName.add(nodeArticles.get(j).optString("title"));
			}
			HelpItemAdapter adapter = new HelpItemAdapter(activity,articleName,false);
			for (int j = 0; j < articleName.size(); j++) {
				// getView is called with a null convertView, so each call inflates a new row. A
				// null parent is fine because the adapter inflates without a parent.
				View itemView=adapter.getView(j, null, null);
				itemView.setTag(nodeArticles.get(j));
				container.addView(itemView);
			}
		}
		// This loop runs after every section is added, so header TextViews get the listener too.
		// Their tag is null, so clicks on them are ignored.
		for(int i=0;i<container.getChildCount();i++){
			container.getChildAt(i).setOnClickListener(itemClickListener);
		}
	}
	private void addStaticSections(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(activity);
		textView.setText(R.string.safe_pay);
		textView.setPadding(20, 20, 0, 20);
		textView.setLayoutParams(lp);
		textView.setBackgroundColor(Color.LTGRAY);
		container.addView(textView);
		List<String> names=new ArrayList<String>();
		names.add(getString(R.string.arrive_pay));
		names.add(getString(R.string.online_pay));
		// The adapter keeps a reference to names rather than a copy, so its rows are built before
		// names is cleared and refilled for the next section.
		HelpItemAdapter adapter = new HelpItemAdapter(activity,names,false);
		for (int i = 0; i < names.size(); i++) {
			View itemView=adapter.getView(i, null, null);
			container.addView(itemView);
		}
		
		 textView = new TextView(activity);
		textView.setText(R.string.delivery_flow);
		textView.setPadding(20, 20, 0, 20);
		textView.setLayoutParams(lp);
		textView.setBackgroundColor(Color.LTGRAY);
		container.addView(textView);
		names.clear();
		names.add(getString(R.string.delivery_zone_time));
		names.add(getString(R.string.qian_shou));
		adapter = new HelpItemAdapter(activity,names,false);
		for (int i = 0; i < names.size(); i++) {
			View itemView=adapter.getView(i, null, null);
			container.addView(itemView);
		}
		
		textView = new TextView(activity);
		textView.setText(R.string.saled_service);
		textView.setPadding(20, 20, 0, 20);
		textView.setTag("23");
		textView.setBackgroundColor(Color.LTGRAY);
		textView.setLayoutParams(lp);
		container.addView(textView);
		names.clear();
		names.add(getString(R.string.exchange_tip));
		adapter = new HelpItemAdapter(activity,names,false);
		for (int i = 0; i < names.size(); i++) {
			View itemView=adapter.getView(i, null, null);
			container.addView(itemView);
		}
		
		for(int i=0;i<container.getChildCount();i++){
			container.getChildAt(i).setOnClickListener(itemClickListener);
		}
	
	}
}
