/*
 * Shows one pager page: a grid of six fixed titles and drawables, where a tap only logs the
 * position. newInstance returns one shared instance per position from a static cache. onDestroy
 * removes that instance, so the next request for the same position creates a new fragment.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ichengsi.kutexiong.R;

public class DirectMailPageFragment extends Fragment {
	/**
	 * Static cache keyed by page position, shared by every caller until the fragment is destroyed.
	 */
	private static      SparseArray<DirectMailPageFragment> fragmentCache       = new SparseArray<DirectMailPageFragment>();
	/**
	 * Every page shows these same six cells, whatever its position or arguments.
	 */
	private String[] pageTitles      = { "pic1", "pic2", "pic3", "pic4", "pic5", "pic6" };
    private int[]  pageImageResIds = {
			R.drawable.welcome1,
			R.drawable.welcome2,
			R.drawable.welcome3,
			R.drawable.welcome4,
			R.drawable.account_uploading_id_bg,
			R.drawable.account_add_book
	};

	private GridView gridView;

	/**
	 * imageResId is stored under "arg" only when a new instance is made; a cached instance keeps
	 * the arguments it was first given.
	 */
	public static Fragment newInstance(int position, int imageResId, Object dataObject) {
		DirectMailPageFragment fragment = fragmentCache.get(position);
		if (fragment == null) {
			fragment = new DirectMailPageFragment();
			Bundle args = new Bundle();
			args.putInt("arg", imageResId);
			fragment.setArguments(args);
		}
		fragmentCache.put(position, fragment);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.directmail_gridview, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView returns the view that onCreateView inflated, so the grid can be looked up here.
		gridView = (GridView) getView().findViewById(R.id.gridView);
		DirectMailGridAdapter adapter = new DirectMailGridAdapter(pageTitles, pageImageResIds, getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 Log.d("DirectMailFragmentItem", "position:" + position);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lookup is by value because the instance doesn't keep its own position key.
		// SparseArray.indexOfValue compares by identity.
		int index = fragmentCache.indexOfValue(this);
		if (index >= 0) {
			fragmentCache.removeAt(index);
		}
	}

}
