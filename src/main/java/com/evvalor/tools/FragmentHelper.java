/*
 * Keeps a stack of fragments in one container of a FragmentActivity, showing the container when a
 * fragment is started and hiding it when the back stack is emptied. All state is static and is set
 * by init, which must run before any other method. Each fragment is added under one generated name
 * used as both its tag and its back stack entry name, which lets getTopmostFragment find the top
 * fragment from the back stack.
 */
package com.evvalor.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.evvalor.compass.R;

public class FragmentHelper {

	private static FragmentActivity context = null;
	private static FrameLayout fragmentContainer = null;
	private static int fragmentSeed = 0;

	public void init(FragmentActivity activity, FrameLayout fragmentContainer)
	{
		context = activity;
		FragmentHelper.fragmentContainer = fragmentContainer;
	}
	
	public static void startFragment(Fragment fragment) {
		fragmentContainer.setVisibility(View.VISIBLE);
		// The counter is shared by all classes, so each name is unique; e.g. the first two
		// fragments started end in -frag-0 and -frag-1.
		String fname = fragment.getClass().getName() + "-frag-" + fragmentSeed;
		fragmentSeed++;
		context.getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container, fragment, fname)
				.addToBackStack(fname)
				.commit();
	}

	public static Fragment fragmentFinish() {

		if (context.getSupportFragmentManager().getBackStackEntryCount() == 0)
			Log.i("+++", "Finishing last fragment");
		else
			Log.i("+++", "MainHostActivity. finishing fragment:"
				+ context.getSupportFragmentManager()
						.getBackStackEntryAt(
                                context.getSupportFragmentManager()
                                        .getBackStackEntryCount() - 1).getName());

		// Taken before the pop; popBackStackImmediate runs at once, so the count checked next
		// already reflects it.
		Fragment frag = getTopmostFragment(); // return this...
		context.getSupportFragmentManager().popBackStackImmediate();
		if (context.getSupportFragmentManager().getBackStackEntryCount() == 0)
			fragmentContainer.setVisibility(View.GONE);
		return frag;
	}

	public void popFragmentsStack(int count) {
		for (int i = 0; i < count; i++)
			context.getSupportFragmentManager().popBackStackImmediate();
	}

	public static Fragment getTopmostFragment() {
		FragmentManager fm = context.getSupportFragmentManager();
		int stackSize = fm.getBackStackEntryCount();
		if (stackSize > 0) {
			String topTag = fm.getBackStackEntryAt(stackSize - 1).getName();
			Fragment topFragment = fm.findFragmentByTag(topTag);
			return (topFragment);
		} else
			return (null);
	}

	public void clearBackStack() {
		// Pops every entry, but unlike the immediate pops this transaction runs later.
		context.getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentContainer.setVisibility(View.GONE);
	}

}
