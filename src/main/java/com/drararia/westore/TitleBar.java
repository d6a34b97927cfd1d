/*
 * Builds a page frame in code: a vertical LinearLayout with a fixed-height bar row on top and a
 * FrameLayout below that takes all remaining height, where callers place page content through
 * getContainerView. Every bar control except the title starts GONE, and each setter both fills a
 * control and makes it visible. The right-hand controls sit in one horizontal group, so showing or
 * hiding one shifts the others sideways.
 */
package com.drararia.westore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drararia.westore.activity.BackClickListener;
import com.drararia.westore.activity.MainTabFragmentActivity;

/**
 * The frame of a page: the title bar (back button, title, home view that opens the main screen,
 * right buttons) above the container that holds the page's content.
 */
public class TitleBar extends LinearLayout {
    /**
     * Hiding bar through setShowTitleBar leaves containerView in place, which then grows to the
     * full height because of its weight.
     */
    private final RelativeLayout bar;
    private final TextView backButton;
    private final TextView titleView;
    private final TextView homeView;
    private final TextView rightButton;
    private final ImageView rightImageButton;
    private final ImageView secondRightButton;
    private final FrameLayout containerView;

    /**
     * The context must be an Activity, since the back button's listener casts it; any other
     * Context throws ClassCastException here.
     */
    public TitleBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Bar height in pixels; at density 2.0 this is 48 * 2 + 0.5 = 96.
        int barHeight = dp(48);
        bar = new RelativeLayout(context);
        bar.setBackgroundColor(Color.parseColor("#E8380D"));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

        backButton = textButton(context, "返回");
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(new BackClickListener((Activity) context));
        // These RelativeLayout params replace the LinearLayout params set inside textButton,
        // pinning the button to the left edge at full bar height.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(backButton, backParams);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title is centred on the whole bar, not in the space between the side buttons.
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleView, titleParams);

        // Children are added left to right: home, second image button, image button, text button.
        LinearLayout right = new LinearLayout(context);
        right.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.addView(right, rightParams);
        homeView = textButton(context, "首页");
        homeView.setVisibility(GONE);
        homeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen with no intent flags, using this view's context.
                getContext().startActivity(new Intent(getContext(), MainTabFragmentActivity.class));
            }
        });
        right.addView(homeView);
        secondRightButton = imageButton(context);
        right.addView(secondRightButton);
        rightImageButton = imageButton(context);
        right.addView(rightImageButton);
        rightButton = textButton(context, "");
        rightButton.setVisibility(GONE);
        right.addView(rightButton);

        containerView = new FrameLayout(context);
        // Height 0 with weight 1 gives the container whatever height the bar leaves over.
        addView(containerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 12dp at density 1.5 gives 18 + 0.5 = 18.5, truncated to 18.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView textButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), 0, dp(12), 0);
        // These params fit the right-hand LinearLayout, where height MATCH_PARENT fills the bar;
        // the back button gets other params when it is added.
        button.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    private ImageView imageButton(Context context) {
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setVisibility(GONE);
        // Fixed 40dp wide, with CENTER_INSIDE shrinking larger pictures to fit and centring them.
        button.setLayoutParams(new LayoutParams(dp(40), ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public void setShowBackButton(boolean show) {
        backButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowTitleBar(boolean show) {
        bar.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowHomeView(boolean show) {
        homeView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public View getBackButton() {
        return backButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * resId is a string (the button's text) or a drawable (its picture).
     */
    public void setRightButton(int resId, OnClickListener listener) {
        // The resource type decides the mode: a drawable becomes the button's background with its
        // text cleared, any other type is passed to setText as a string id; an unknown id makes
        // getResourceTypeName throw Resources.NotFoundException.
        if ("drawable".equals(getResources().getResourceTypeName(resId))) {
            rightButton.setText("");
            rightButton.setBackgroundResource(resId);
        } else {
            rightButton.setText(resId);
        }
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(VISIBLE);
    }

    /**
     * Uses the same button as setRightButton but with literal text, so either call replaces the
     * text and listener the other set.
     */
    public void setRightTitleButton(String text, OnClickListener listener) {
        rightButton.setText(text);
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(VISIBLE);
    }

    public void setRightImageButton(int resId, OnClickListener listener) {
        rightImageButton.setImageResource(resId);
        rightImageButton.setOnClickListener(listener);
        rightImageButton.setVisibility(VISIBLE);
    }

    /**
     * This button sits just left of the one set by setRightImageButton.
     */
    public void setSecondRightButton(int resId, OnClickListener listener) {
        secondRightButton.setImageResource(resId);
        secondRightButton.setOnClickListener(listener);
        secondRightButton.setVisibility(VISIBLE);
    }

    /**
     * Only visibility changes; the text, background and listener set earlier stay and reappear on
     * show.
     */
    public void setShowRightButton(boolean show) {
        rightButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowRightImageButton(boolean show) {
        rightImageButton.setVisibility(show ? VISIBLE : GONE);
    }
}
