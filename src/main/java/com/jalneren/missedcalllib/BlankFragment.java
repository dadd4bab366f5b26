/*
 * Supplies a page whose view is a bare, empty View made on the hosting activity; the inflater,
 * container and saved state are not used.
 */
package com.jalneren.missedcalllib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The free build's empty map page.
 */
public class BlankFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
