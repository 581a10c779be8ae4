package com.evvalor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the main screen's point pages.
 */
public class ViewPagerPatched extends ViewPager {

	public ViewPagerPatched(Context context) {
		super(context);
	}

	public ViewPagerPatched(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
