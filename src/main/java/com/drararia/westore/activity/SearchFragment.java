/*
 * Reads a keyword from the search box and opens screen 544 with it. The keyboard's action key and
 * the search button both lead to search(). search() hides the keyboard, starts the new activity
 * with the trimmed keyword as an extra, and finishes the activity hosting this screen.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

/**
 * The search box of every search bar: the keyword opens the goods list (544) filtered by it.
 */
public class SearchFragment extends BaseFragment {
	private EditText keywordView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("搜索");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search, null);
		keywordView = (EditText) findViewById(R.id.search_keyword);
		keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft-keyboard action keys deliver a null event. A hardware Enter key fires the
				// listener on both down and up, so only the down press searches and the search
				// runs once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					search();
				}
				return true;
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_search) {
			search();
		}
	}

	private void search() {
		hideSoftInput(keywordView);
		startActivity(AgentActivity.newIntent(activity, 544)
				.putExtra("com.drararia.westore.EXTRA_KEYWORDS", keywordView.getText().toString().trim()));
		// Finishing the host activity drops the search screen from the back stack, so Back from
		// the results does not return here.
		activity.finish();
	}
}
