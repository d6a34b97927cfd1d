/*
 * Inflates the collection layout, finds its grid view and returns the inflated root as the
 * fragment's view, keeping a reference to the host activity once that activity has been created.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ichengsi.kutexiong.R;

/**
 * Shown as a tab page in the profile screen.
 */
public class CollectionFragment extends Fragment {
    private FragmentActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        activity = getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the layout's root element are not applied,
        // because the inflater has no parent to build layout params from.
        View rootView = inflater.inflate(R.layout.fragment_collection,null);
        GridView girdview = (GridView) rootView.findViewById(R.id.fragment_collection_girdview);
        return rootView;

    }
    private void initData() {

    }

    private void initViews() {

    }
}
