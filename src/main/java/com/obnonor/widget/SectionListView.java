/*
 * Turns a two-level list into ListView rows. SectionListAdapter numbers the rows so each section's
 * header comes before its children, and it implements the BaseAdapter methods by mapping a row to
 * a section and child with locate. Headers and children get separate view types so recycled views
 * are not mixed. SectionListView adds a click listener that uses the same mapping to report header
 * and child clicks separately.
 */
package com.obnonor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list of sections, each a header row followed by its child rows.
 */
public class SectionListView extends ListView {

	/**
	 * Receives clicks through setOnItemClickListener(OnSectionItemClickListener): header clicks
	 * give the section index, child clicks the section and child index.
	 */
	public interface OnSectionItemClickListener {
		public void onSectionItemClick(AdapterView<?> parent, View view, int sectionPosition, long sectionItemId);

		public void onChildItemClick(AdapterView<?> parent, View view, int groupPos, int childPos, long sectionItemId);
	}

	/**
	 * Lays the sections out as list rows: row 0 is the header of section 0, rows 1 to
	 * getChildCount(0) are its children, and so on.
	 */
	public static abstract class SectionListAdapter extends BaseAdapter {
		public abstract int getSectionCount();

		public abstract View getSectionView(int position, View convertView, ViewGroup parent);

		public abstract long getSectionItemId(int position);

		public abstract Object getSectionItem(int position);

		public abstract int getChildCount(int sectionPosition);

		public abstract View getChildView(int sectionPosition, int itemPosition, View convertView, ViewGroup parent);

		public abstract long getChildItemId(int sectionPosition, int itemPosition);

		public abstract Object getChildItem(int sectionPosition, int itemPosition);

		/**
		 * {section, child} of a row; child is -1 for the section's header.
		 */
		public int[] locate(int position) {
			int section = 0;
			// Walks the sections, subtracting each one's rows (its children plus the header); what
			// remains is 0 for the header, or 1 plus the child index. Example with child counts 2
			// and 3: row 4 drops section 0's 3 rows to 1 in section 1, giving {1, 0}; row 3 gives
			// {1, -1}, the header.
			while (position > getChildCount(section)) {
				position -= getChildCount(section) + 1;
				section++;
			}
			return new int[] { section, position - 1 };
		}

		@Override
		public int getCount() {
			int count = 0;
			for (int i = 0; i < getSectionCount(); i++) {
				// Each section adds its children plus one header row, so child counts 2 and 3 give
				// 7.
				count += getChildCount(i) + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			int[] at = locate(position);
			// locate runs on every call and loops over the sections, so the cost grows with the
			// section index.
			return at[1] < 0 ? getSectionItem(at[0]) : getChildItem(at[0], at[1]);
		}

		@Override
		public long getItemId(int position) {
			int[] at = locate(position);
			return at[1] < 0 ? getSectionItemId(at[0]) : getChildItemId(at[0], at[1]);
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a header and 1 a child, so the convertView passed to getSectionView or
			// getChildView always comes from a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return locate(position)[1] < 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] at = locate(position);
			return at[1] < 0 ? getSectionView(at[0], convertView, parent) : getChildView(at[0], at[1], convertView, parent);
		}
	}

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This overload wraps the listener in a plain OnItemClickListener, replacing any listener set
	 * before; the adapter must be a SectionListAdapter for the cast.
	 */
	public void setOnItemClickListener(final OnSectionItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int[] at = ((SectionListAdapter) getAdapter()).locate(position);
				if (at[1] < 0) {
					// id is the row's value from getItemId, so it is the section's or the child's
					// own id.
					listener.onSectionItemClick(parent, view, at[0], id);
				} else {
					listener.onChildItemClick(parent, view, at[0], at[1], id);
				}
			}
		});
	}
}
