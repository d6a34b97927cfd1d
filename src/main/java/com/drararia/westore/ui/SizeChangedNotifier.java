package com.drararia.westore.ui;

import android.view.View;

/**
 * Implemented by views that report size changes to a listener registered through
 * setOnSizeChangedListener.
 */
public interface SizeChangedNotifier {
	/*
	 * provided size change interface callback
	 */
	public interface OnSizeChangedListener {
    	/*
    	 * on size changed
    	 */
        public void onSizeChanged(View view,int w, int h, int oldw, int oldh);
    }
	
    public void setOnSizeChangedListener(OnSizeChangedListener l);
}
