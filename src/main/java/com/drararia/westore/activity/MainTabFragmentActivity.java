/*
 * Shows one of four tab fragments at a time in main_tab_content. A check on the tab bar, by the
 * user, by onNewIntent or by an ActionEvent, calls showPage. showPage hides the current fragment
 * and shows or first adds the chosen one under the tag "page" plus its index. onCreate registers
 * the activity with EventDispatcher and onDestroy unregisters it.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.drararia.westore.DoActivity;
import com.ichengsi.kutexiong.R;

import app.fragment.MeFragment;
import event.ActionEvent;
import eventbus.EventDispatcher;

/**
 * The main screen that every start path ends in: home, category, group buy and me tabs. An
 * ActionEvent of type 1 switches to the category tab; a new start returns to the home tab.
 */
public class MainTabFragmentActivity extends DoActivity implements EventDispatcher.ActionEventListener {
    /**
     * The order must match the order of the buttons in the tab bar, since a page is picked by its
     * button's child index.
     */
    private final Fragment[] pages = new Fragment[4];
    private RadioGroup tabBar;
    /**
     * -1 means no page is shown yet, so the first showPage has nothing to hide.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // After a recreation the fragment manager brings back the old tagged pages; they are
        // removed so the new instances below are not added on top of them.
        if (savedInstanceState != null) {
            FragmentTransaction cleanup = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < pages.length; i++) {
                Fragment old = getSupportFragmentManager().findFragmentByTag("page" + i);
                if (old != null) {
                    cleanup.remove(old);
                }
            }
            cleanup.commitAllowingStateLoss();
        }
        pages[0] = new HomeFragment();
        pages[1] = new ClassFragment();
        pages[2] = new GroupBuyFragment();
        pages[3] = new MeFragment();
        tabBar = (RadioGroup) findViewById(R.id.main_tab_bar);
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's position among the group's children is the page index: the
                // third button shows GroupBuyFragment.
                showPage(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // The listener is set before this check, so the check itself shows the home page.
        tabBar.check(R.id.main_tab_home);
        EventDispatcher.register(this);
    }

    private void showPage(int index) {
        // Checking the tab already shown does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(pages[current]);
        }
        // A page is added once and afterwards only hidden and shown, so its view and state stay
        // across tab switches.
        if (pages[index].isAdded()) {
            transaction.show(pages[index]);
        } else {
            transaction.add(R.id.main_tab_content, pages[index], "page" + index);
        }
        // Allows committing after the state is saved, as onNewIntent or an event may arrive then.
        transaction.commitAllowingStateLoss();
        current = index;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tabBar.check(R.id.main_tab_home);
    }

    @Override
    public void onActionEvent(ActionEvent event) {
        if (event.type == 1) {
            tabBar.check(R.id.main_tab_category);
        }
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.unregister(this);
        super.onDestroy();
    }
}
