/*
 * Backs an expandable list with a list of messages that callers can replace or add to at the
 * front. Rows use the platform single-line layouts and reuse a recycled view when one is given.
 * Callers must call notifyDataSetChanged after changing the rows.
 */
package com.solletia.model;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// a group row a message, one child row with when it arrived
public class ExpandableMessagesListAdapter extends BaseExpandableListAdapter {

    private List<Message> rows = new ArrayList<>();

    public void setRows(List<Message> rows) {
        // Stores the caller's list itself, so later changes to that list appear in the adapter,
        // and addMessage writes into it.
        this.rows = rows;
    }

    public List<Message> getRows() {
        return rows;
    }

    public void addMessage(Message message) {
        // Index 0 puts the newest message at the top.
        rows.add(0, message);
    }

    @Override
    public int getGroupCount() {
        return rows.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Message getGroup(int groupPosition) {
        return rows.get(groupPosition);
    }

    @Override
    public Message getChild(int groupPosition, int childPosition) {
        // Returns the group's own Message, because the only child row shows that message's time.
        return rows.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the device message id, but hasStableIds is false, so the list does
        // not rely on an id staying with one row.
        return rows.get(groupPosition).getDeviceMessageID();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, convertView, parent,
                getGroup(groupPosition).getText());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1, convertView, parent,
                DateFormat.format("dd/MM/yyyy HH:mm", getChild(groupPosition, childPosition).getTimestamp()));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private View row(int layout, View convertView, ViewGroup parent, CharSequence text) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
