package com.jalneren.missedcalllib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of tabs_viewpager_layout. It keeps the views of all three tabs alive: the logbook
 * page's layout holds LogbookFragment, which can't be inflated a second time.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With three pages, a limit of 2 keeps both other pages attached from any position, so no
		// page view is ever destroyed.
		setOffscreenPageLimit(2);
	}
}
