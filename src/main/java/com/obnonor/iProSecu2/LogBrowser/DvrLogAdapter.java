/*
 * Groups a list of DVR event records into day sections for a sectioned list view and renders each
 * section header and record row. The constructor walks the list once, recording one day string per
 * section and the count of records in each. Row lookups then turn a section and row position into
 * a flat list index by summing the counts of earlier sections. Rows look up channel names through
 * the DVR that was selected in the application when the adapter was built.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.R;
import com.obnonor.widget.SectionListView;

import java.util.ArrayList;

public class DvrLogAdapter extends SectionListView.SectionListAdapter{

    private ArrayList<DvrEventLog> mLogList;
    private ArrayList<String> mSections = new ArrayList<String>();
    private ArrayList<Integer> mDataIndex = new ArrayList<Integer>();
    /**
     * Both fields are read from the application singleton during construction, so a later change
     * of selected DVR does not reach this adapter.
     */
    private Integer mDvrSn = IPCamApplication.getInstance().getDvrSelected();
    private DvrController mDvr = IPCamApplication.getInstance()
            .getIPCamPool().getDvr(mDvrSn);

    public DvrLogAdapter(ArrayList<DvrEventLog> logList) {
        mLogList = logList;
        generateSectionList();
    }

    /**
     * Consecutive records with the same UTC day form one section, so the list should arrive
     * grouped by day; a day that reappears later starts another section. Trace for days A,A,B,B,B:
     * at the first B accumulate is 2 and is stored, then reset to 0 for that B; it ends at 2 and
     * the final add stores 3, giving counts 2 and 3. An empty list gives no sections and a single
     * count of 0.
     */
    private void generateSectionList() {
        String lastDay = null;
        String day;
        Integer accumulate = -1; //lagged by 1. Correct at the end;
        for (int i = 0; i < mLogList.size(); i++) {
            accumulate++;
            DvrEventLog log = mLogList.get(i);
            // The first ten characters of "yyyy-MM-dd HH:mm:ss" are the date part.
            day = log.getTimeString().substring(0, 10);
            if (!day.equals(lastDay)) {
                mSections.add(day);
                lastDay = day;
                if (i > 0) {
                    mDataIndex.add(accumulate);
                    accumulate = 0;
                }
            }
        }

        //take care of the last one
        mDataIndex.add(accumulate + 1);
    }

    private int translateDataIndex(int n) {
        int location = mDataIndex.get(n);
        return location;
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public View getSectionView(int position, View convertView, ViewGroup parent) {
        String sectionName = mSections.get(position);
        LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
        View item = inflater.inflate(R.layout.pick_directory_dialog_item, null);
        TextView logTimeText = (TextView)item.findViewById(R.id.directory_name);

        logTimeText.setText(sectionName);

        return item;
    }

    @Override
    public long getSectionItemId(int position) {
        return 0;
    }

    @Override
    public Object getSectionItem(int position) {
        return null;
    }

    @Override
    public int getChildCount(int sectionPosition) {
        return mDataIndex.get(sectionPosition);
    }

    @Override
    public View getChildView(int sectionPosition, int itemPosition, View convertView,
            ViewGroup parent) {

        int i;
        int location = 0;

        // Example: with section counts 2 and 3, section 1 row 1 maps to flat index 2 + 1 = 3.
        for (i = 0; i < sectionPosition; i++) {
            location += getChildCount(i);
        }
        location += itemPosition;

        DvrEventLog log = mLogList.get(location);

        LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
        View item = inflater.inflate(R.layout.log_browser_log_item, null);
        TextView logTimeText = (TextView)item.findViewById(R.id.log_time);
        TextView logTypeText = (TextView)item.findViewById(R.id.log_type);
        TextView logExtText = (TextView)item.findViewById(R.id.log_ext);

        // From index 11 onward the string is the HH:mm:ss part.
        logTimeText.setText(log.getTimeString().substring(11));
        logTypeText.setText(log.getTypeString());
        final int channel = log.getChannel();

        // If the log is produced by channel, set the text to channel name.
        // Otherwise, leave it blank and not show it.
        if (channel != 0) {
            // The lookup is passed channel - 1, so channel 1 reads entry 0; when it returns null
            // the "CH n" label is shown instead.
            String ext = mDvr.getSite().getChannelName(channel - 1);
            if (ext == null) {
                ext = log.getChannelString();
            }
            logExtText.setText(ext);
        } else {
            // INVISIBLE keeps the text's space in the row layout, so rows line up whether or not a
            // channel is shown.
            logExtText.setVisibility(View.INVISIBLE);
        }

        return item;
    }

    @Override
    public long getChildItemId(int sectionPosition, int itemPosition) {
        return 0;
    }

    @Override
    public DvrEventLog getChildItem(int sectionPosition, int itemPosition) {
        int i;
        int location = 0;

        for (i = 0; i < sectionPosition; i++) {
            // Same summing as getChildView, reading the counts directly.
            location += mDataIndex.get(i);
        }
        location += itemPosition;

        return mLogList.get(location);
    }


}
