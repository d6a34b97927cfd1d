/*
 * Fragment that only inflates the fragment_sentime layout as its view and has no logic of its own.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ichengsi.kutexiong.R;

@SuppressLint("NewApi")
public class SentimeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_sentime, container, false);
    }
}
