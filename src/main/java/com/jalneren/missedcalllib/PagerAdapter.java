package com.jalneren.missedcalllib;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * Serves the activity's fragment list to the pager and keeps each page's fragment tag by
 * position, so the activity can find the page's fragment again.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	/**
	 * An entry appears only once the pager has instantiated that position. Until then
	 * get(position) returns null.
	 */
	public SparseArray<String> tags = new SparseArray<String>();
	private List<SherlockFragment> fragments;

	public PagerAdapter(FragmentManager fm, List<SherlockFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the list's own instance. FragmentPagerAdapter calls this only when no fragment
		// is yet registered under the position's tag.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The tag is read after super, which either reattaches the fragment already in the
		// FragmentManager or adds this one under a generated tag.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		tags.put(position, fragment.getTag());
		return fragment;
	}
}
