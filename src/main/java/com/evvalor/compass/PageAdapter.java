/*
 * Supplies a ViewPager with one PageFragment per PointModel id, taking the id array from
 * PointModel.getIds when constructed and on recount. Fragments are kept in a five-entry LRU cache
 * of weak references keyed by point id, so a page can be reused while it is still reachable.
 * getItemPosition maps a fragment back to the current index of its id, which lets
 * notifyDataSetChanged drop pages whose point is gone.
 */
package com.evvalor.compass;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;

import java.lang.ref.WeakReference;

public class PageAdapter extends FragmentStatePagerAdapter {

	private LruCache<Long, WeakReference<PageFragment>> fragments = new LruCache<>(5);
	private long ids[];

	public PageAdapter(FragmentManager fm) {
		super(fm);
		ids = PointModel.getIds();
	}

	public void recount() {
		ids = PointModel.getIds();
		// The ids must be replaced before notifying, because the pager then calls getCount and
		// getItemPosition against the new array.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {

		if (ids == null)
			return null;

		long id = ids[position];
		PageFragment fragment = getCachedItem(id);
		if (fragment == null) {
			fragment = PageFragment.newInstance(88, id);
			fragments.put(id, new WeakReference<>(fragment));
		}
		// A cached fragment carrying a different id is replaced by a new one under the same key.
		if (fragment.id != id) {
			fragment = PageFragment.newInstance(88, id);
			fragments.remove(id);
			fragments.put(id, new WeakReference<>(fragment));
		}
		return fragment;
	}

	@Override public int getItemPosition(Object object) {
		long id = ((PageFragment)object).id;
		for (int i = 0; ids != null && i < ids.length; i++) {
			if (ids[i] == id)
				return i;
		}
		// Returned when the fragment's point is no longer in ids, so the pager destroys that page.
		return FragmentStatePagerAdapter.POSITION_NONE;
	}

	@Override public int getCount() {
		return ids == null ? 0 : ids.length;
	}

	public PageFragment getCachedItem(long id) {
		WeakReference<PageFragment> fragmentWeakReference = fragments.get(id);
		if (fragmentWeakReference == null)
			return null;
		return fragmentWeakReference.get();
	}
}
