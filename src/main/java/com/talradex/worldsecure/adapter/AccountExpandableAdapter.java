/*
 * Backs an expandable list with a list of group titles and a map from each title to its child
 * views. The owning AccountFragment passes both in and keeps them by reference, so it can change
 * them and then call notifyDataSetChanged. A group position indexes the title list, and children
 * are looked up in the map by that title. The fragment's createChildView builds the child rows on
 * demand, and the stored view is used only when it returns null. Group rows are recycled and
 * striped by position.
 */
package com.talradex.worldsecure.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.fragment.AccountFragment;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.HashMap;
import java.util.List;

public class AccountExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Held by reference, not copied: the fragment sorts and appends to this same list, so its
     * order here is the display order.
     */
    private List<String> groupTitles;
    /**
     * Every title in groupTitles needs an entry here, or getChildrenCount and getChild throw
     * NullPointerException on the missing list.
     */
    private HashMap<String, List<View>> childViews;
    /**
     * Builds the real child rows, so it must be set before getChildView runs.
     */
    private AccountFragment fragment = null;

    public AccountExpandableAdapter(Context context, List<String> listDataHeader,
                                    HashMap<String, List<View>> listChildData, AccountFragment fragment) {
        this.context = context;
        this.groupTitles = listDataHeader;
        this.childViews = listChildData;
        this.fragment = fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Returns the stored view, which may differ from the row getChildView builds for the same
        // position.
        return this.childViews.get(this.groupTitles.get(groupPosition)).get(childPosition);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions, and hasStableIds reports false, so the list does not rely on
        // them across data changes.
        return childPosition;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildView(int, int,
     * boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

    	// convertView is ignored, so the fragment inflates each child row afresh for its group
    	// title.
    	View childView = fragment.createChildView((String) getGroup(groupPosition), parent, childPosition);
    	if(childView == null) {
    		// Fallback for groups the fragment does not build, such as the accounts group, which
    		// shows the view stored at setup.
    		childView = this.childViews.get(this.groupTitles.get(groupPosition)).get(childPosition);
    	}
        return childView;

    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        // Counts the stored views, so the lists the fragment put in the map fix a group's row
        // count even when the rows themselves are built anew.
        return this.childViews.get(this.groupTitles.get(groupPosition)).size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Object getGroup(int groupPosition) {

        return this.groupTitles.get(groupPosition);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {

        return this.groupTitles.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Titles carry a sort prefix such as "2 Products". The next line keeps the text from the
        // first space on, giving " Products", and leaves a title with no space, or one starting
        // with a space, unchanged.
        String headerTitle = (String) getGroup(groupPosition);
        // Strip the numeric sort prefix from the header
        String cleanHeaderTitle = headerTitle.indexOf(" ") > 0 ? headerTitle.substring(headerTitle.indexOf(" ")) : headerTitle;
        // The layout is inflated only when the list offers no recycled view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.product_list_add_on_group, parent, false);
        }
        // The background is set on every call because a recycled view may carry the other stripe.
        // Odd positions get list_item_evens and even positions get list_item_odds, as the resource
        // names stand.
        if(groupPosition%2 ==1) {
            convertView.setBackgroundColor(ContextCompat.getColor(WorldSecure.getInstance(), R.color.list_item_evens));
        }
        else {
            convertView.setBackgroundColor(ContextCompat.getColor(WorldSecure.getInstance(), R.color.list_item_odds));
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(cleanHeaderTitle);
        // Upper-casing is done at display time by the TextView, so the stored title keeps its
        // case.
        lblListHeader.setAllCaps(true);
        return convertView;

    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {

        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Every child row can be selected, and the rows' own click listeners set by the fragment
        // start their actions.
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

        super.registerDataSetObserver(observer);
    }

}
