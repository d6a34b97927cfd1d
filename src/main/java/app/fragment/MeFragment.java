/*
 * Builds the profile screen. It finds the header views when the view is created, shows the user's
 * name on resume and whenever the fragment is unhidden, and swaps two CollectionFragment pages
 * into a container as the radio tab changes. onCreateView must run first, because
 * onActivityCreated binds the tab listener to the RadioGroup found there. The host activity must
 * be a MainTabFragmentActivity, since it is cast to that type.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.MainTabFragmentActivity;

public class MeFragment extends Fragment{
    /**
     * Host activity, whose support fragment manager performs the tab swaps.
     */
    private MainTabFragmentActivity activity;
    private View rootView;
    private ImageView avatarView;
    private TextView recommendNumberView;
    private TextView  praiseNumberView;
    private TextView attentionNumberView;
    private TextView fansNumberView;
    private TextView noticeView;

    private TextView sexView;
    private TextView rankView;
    private TextView nameView;
    private RadioGroup tabGroup;
    /**
     * Two separate instances of the same page class, created each time onActivityCreated runs.
     */
    private CollectionFragment firstTabFragment;
    private CollectionFragment secondTabFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        activity=(MainTabFragmentActivity)getActivity();
        // Pages are created before the listener is bound, so a tab change never passes null to
        // switchFragment.
        initFragments();
        bindTabListener();
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me, null);
        initViews();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        showName();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showName();
        }
    }

    /** The logged-in member's name, else the layout's "not logged in". */
    private void showName() {
        UserInfo user = UserInfo.getInstance();
        nameView.setText(user.isLoggedIn() ? user.getUname() : getString(R.string.me_not_logged_in));
    }

    private void initViews() {
        avatarView=(ImageView)rootView.findViewById(R.id.fragment_me_image);
        avatarView=(ImageView)rootView.findViewById(R.id.fragment_me_image);
        nameView=(TextView)rootView.findViewById(R.id.fragment_me_name);
        sexView=(TextView)rootView.findViewById(R.id.fragment_me_sex);
        rankView=(TextView)rootView.findViewById(R.id.fragment_me_rank);
        noticeView=(TextView)rootView.findViewById(R.id.fragment_me_notice);
        recommendNumberView=(TextView)rootView.findViewById(R.id.fragment_me_recommend_number);
        praiseNumberView=(TextView)rootView.findViewById(R.id.fragment_me_praise_number);
        attentionNumberView=(TextView)rootView.findViewById(R.id.fragment_me_attention_number);
        fansNumberView=(TextView)rootView.findViewById(R.id.fragment_me_fans_number);
        tabGroup=(RadioGroup)rootView.findViewById(R.id.fragment_me_rg);
    }
    private void initFragments() {

        firstTabFragment =new CollectionFragment();
        secondTabFragment =new CollectionFragment();

    }
    private void bindTabListener() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // Button rb1 shows the first page; any other id, including -1 when the check is
                // cleared, shows the second.
                if (checkId == R.id.fragment_me_rb1) {
                    switchFragment(firstTabFragment);
                } else {
                    switchFragment(secondTabFragment);
                }
            }
        });
    }
    private void switchFragment(Fragment fragment) {
        // replace removes whatever page is in the container and adds the chosen one; commit
        // applies the change asynchronously.
        FragmentTransaction transaction=activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_me_fl,fragment);
        transaction.commit();
    }
}
