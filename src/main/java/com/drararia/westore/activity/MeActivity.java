/*
 * Profile screen that looks up its avatar, name, rank and counter views, creates two fragments
 * once and switches between them with a radio group. Each change of the checked button replaces
 * the content of the fragment_me_fl container with one of the two fragment instances. The same
 * instances are reused on every switch, so each keeps its object state across toggles. initViews
 * must run before initListeners, because the listener is attached to the radio group found there.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import app.fragment.CollectionFragment;
import app.fragment.SentimeFragment;

public class MeActivity extends FragmentActivity {
    private ImageView avatarView;
    private TextView nameView;
    private TextView sexView;
    private TextView rankView;
    private TextView noticeView;
    private TextView recommendNumberView;
    private TextView praiseNumberView;
    private TextView attentionNumberView;
    private TextView fansNumberView;

    private RadioGroup radioGroup;

    /**
     * Created once in initFragments and reused on every switch rather than rebuilt.
     */
    private CollectionFragment firstFragment;
    private SentimeFragment secondFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_me);
        initViews();
        initFragments();
        initListeners();
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        avatarView=(ImageView) findViewById(R.id.fragment_me_image);

        avatarView=(ImageView) findViewById(R.id.fragment_me_image);
        nameView=(TextView) findViewById(R.id.fragment_me_name);
        sexView=(TextView) findViewById(R.id.fragment_me_sex);
        rankView=(TextView) findViewById(R.id.fragment_me_rank);
        noticeView=(TextView) findViewById(R.id.fragment_me_notice);
        recommendNumberView=(TextView) findViewById(R.id.fragment_me_recommend_number);
        praiseNumberView=(TextView) findViewById(R.id.fragment_me_praise_number);
        attentionNumberView=(TextView) findViewById(R.id.fragment_me_attention_number);
        fansNumberView=(TextView) findViewById(R.id.fragment_me_fans_number);

        radioGroup=(RadioGroup) findViewById(R.id.fragment_me_rg);
    }

    private void initFragments() {
        firstFragment=new CollectionFragment();
        secondFragment=new SentimeFragment();
    }

    private void initListeners() {
        // Only reacts to changes made after it is attached; a button already checked in the layout
        // does not trigger it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rb1, including -1 when the group is cleared, shows the second
                // fragment.
                if (checkedId==R.id.fragment_me_rb1) {
                    showFragment(firstFragment);
                } else {
                    showFragment(secondFragment);
                }
            }
        });
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment sits in the container before adding this one; the
        // commit is scheduled and applied asynchronously.
        transaction.replace(R.id.fragment_me_fl, fragment);
        transaction.commit();
    }
}
