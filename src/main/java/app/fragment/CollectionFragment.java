package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.activity.MeActivity;

/**
 * Shown as a tab page in the profile screen. The host activity must be a MeActivity.
 */
public class CollectionFragment extends Fragment {
    private MeActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any host other than MeActivity throws ClassCastException here.
        activity = (MeActivity) getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection,null);
        GridView girdview = (GridView) rootView.findViewById(R.id.fragment_collection_girdview);
        return rootView;

    }
    private void initData() {

    }

    private void initViews() {

    }
}
