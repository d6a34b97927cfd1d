/*
 * Makes a ScrollView take over a touch stream only while the drag is judged vertical, so sideways
 * drags stay with its children. A flag shared by the intercept method and the inner gesture
 * listener starts true. It latches false once one scroll step moves more sideways than up or down,
 * and is reset on ACTION_UP.
 */
package com.drararia.westore.activity.testgoods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    View.OnTouchListener touchListener;
    private GestureDetector gestureDetector = new GestureDetector(
            new ScrollGestureListener());
    private boolean vertical = true;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            vertical = true;
        }

        // The && short-circuits, so the gesture detector only sees events that the ScrollView
        // itself would already intercept.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class ScrollGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Once false, the flag stays false for the rest of the gesture, even if later steps
            // are vertical, until ACTION_UP resets it.
            if (vertical) {
                if (Math.abs(distanceY) >= Math.abs(distanceX))
                    vertical = true;
                else
                    vertical = false;
            }
            return vertical;
        }
    }

}
