/*
 * Supplies a support-library fragment that only inflates main_fragment without attaching it; the
 * topic pager in ZcGoodsFragment creates one per page.
 */
package com.drararia.westore.activity.zcgoods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ichengsi.kutexiong.R;

public class MainFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

}
