/*
 * Feeds a pager one SingleIPCamPageFragment per live node entry, in list order, and keeps each
 * created page for reuse.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleIPCamPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The caller's list itself, so the page count and page contents follow it.
	 */
	private ArrayList<LiveNodeEntry> mNodeEntries;
	private HashMap<Integer, SingleIPCamPageFragment> mDatabase;

	public SingleIPCamPagerAdapter(FragmentManager fm, ArrayList<LiveNodeEntry> nodeEntries) {
		super(fm);
        mNodeEntries = nodeEntries;
        mDatabase = new HashMap<Integer, SingleIPCamPageFragment>();
    }
    
    @Override
    public Fragment getItem(int position) {
    	// Pages are cached by position, so once made, a position always gets the same fragment.
    	SingleIPCamPageFragment fragment = mDatabase.get(position);
    	if (fragment == null) {
    		LiveNodeEntry nodeEntry = mNodeEntries.get(position);
            fragment = SingleIPCamPageFragment.create(nodeEntry.getNode(), nodeEntry.getChannel());
            mDatabase.put(position, fragment);
    	}
        return fragment;
    }
    
    @Override
    public int getCount() {
        return mNodeEntries.size();
    }
    
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that every page has changed, so notifyDataSetChanged
        // rebuilds all of them.
        return POSITION_NONE;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // The title is one-based: position 0 reads "# 1".
        return "# " + (position + 1);
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	return super.instantiateItem(container, position);
    }
}
