/*
 * Supplies the pages of the camera grid to a ViewPager, giving each page the slice of the node
 * list that fits one split-mode screen. Fragments are cached by position in mDatabase.
 * refreshFragment replaces the page count and the node list and empties the cache. Because
 * getItemPosition reports POSITION_NONE for every page, the pager then rebuilds every page from
 * the new list.
 */
package com.obnonor.iProSecu2.QuadIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class QuadIPCamPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count supplied by the caller; it is not derived from the size of the node list.
     */
    private int NUM_ITEMS;
    private HashMap<Integer, QuadIPCamPageFragment> mDatabase = new HashMap<Integer, QuadIPCamPageFragment>();
    private ArrayList<LiveNodeEntry> mNodeEntries;
    private int mSplitMode = 4;

    public QuadIPCamPagerAdapter(FragmentManager fm, int page,
                                 ArrayList<LiveNodeEntry> nodeEntries) {
        super(fm);
        this.NUM_ITEMS = page;
        mNodeEntries = nodeEntries;
    }

    @Override
    public Fragment getItem(int position) {
        QuadIPCamPageFragment fragment = mDatabase.get(position);
        if (fragment == null) {
            // fetch the items of this page and inject them in the fragment
            ArrayList<Integer> idList = new ArrayList<Integer>();
            ArrayList<Integer> channelList = new ArrayList<Integer>();

            if (IPCamApplication.getInstance().inIPCamMode())
                mSplitMode = IPCamApplication.getInstance().getIpcamSplitMode();
            else
                mSplitMode = IPCamApplication.getInstance().getDvrSplitMode();

            // Page p takes entries split*p through split*p+split-1. With split 4, page 2 and ten
            // entries, the page gets indices 8 and 9 only, leaving two slots empty.
            for (int i = 0; i < mSplitMode; i++) {
                int num = mSplitMode * position + i;
                if (num < mNodeEntries.size()) {
                    LiveNodeEntry nodeEntry = mNodeEntries.get(num);
                    // Only the site ID and the channel go into the arguments; the fragment looks
                    // the controller up again from the pool.
                    idList.add(nodeEntry.getNode().getSite().getId());
                    channelList.add(nodeEntry.getChannel());
                }
            }

            fragment = QuadIPCamPageFragment.create(idList, channelList);
            mDatabase.put(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are one-based: position 0 is shown as "# 1".
        return "# " + (position + 1);
    }

    public void refreshFragment(int page,
                                ArrayList<LiveNodeEntry> nodeEntries) {
        this.NUM_ITEMS = page;
        mNodeEntries = nodeEntries;
        mDatabase.clear();
        notifyDataSetChanged();
    }
}
