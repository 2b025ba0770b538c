/*
 * Feeds an Android ExpandableListView from a list of entries, each pairing a Group header with the
 * Child rows shown under it. Group and child positions index straight into that list, and ids are
 * just those positions. getGroupView and getChildView reuse a recycled row when one is passed in
 * and inflate a layout otherwise, then fill in its title and value text. Child rows also show or
 * hide an icon. The adapter keeps the caller's list rather than a copy, so later changes to it are
 * read on later calls.
 */
package com.renrovel.mobterminal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import pl.com.ekotrade.mobterminal.R;

public final class RidesSummaryExpandableAdapter extends BaseExpandableListAdapter {

    public static final class Group {
        public String title;
        public String value;

        public Group(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    /**
     * iconRes is a drawable resource id, with -1 reserved for rows drawn without an icon.
     */
    public static final class Child {
        public int order;
        public int iconRes;
        public String title;
        public String value;

        public Child(int order, int iconRes, String title, String value) {
            this.title = title;
            this.value = value;
            this.order = order;
            this.iconRes = iconRes;
        }
    }

    private Context context;

    /**
     * Entry keys are the headers and entry values are their rows in display order, so list order
     * decides what appears on screen.
     */
    List<Map.Entry<Group, List<Child>>> groups;

    public RidesSummaryExpandableAdapter(Context context, List<Map.Entry<Group, List<Child>>> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // Out-of-range positions throw IndexOutOfBoundsException from List.get.
        return (this.groups.get(groupPosition).getValue().get(childPosition));
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within the group, so child 0 of every group has id 0.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Child child = (Child) this.getChild(groupPosition, childPosition);
        TextView titleView;
        TextView valueView;
        ImageView iconView;

        // A recycled row still shows whatever the previous child set, which is why every view
        // below is set again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rides_summary_explist_item, null);
        }

        titleView = (TextView) convertView.findViewById(R.id.rides_summary_explist_txt);
        valueView = (TextView) convertView.findViewById(R.id.rides_summary_explist_value);
        iconView = (ImageView) convertView.findViewById(R.id.rides_summary_explist_icon);
        // -1 means the item has no icon
        if (child.iconRes == -1) {
            iconView.setVisibility(View.GONE);
        } else {
            // Visibility is set back explicitly because a recycled row may have been hidden for an
            // earlier child that had no icon.
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(child.iconRes);
        }
        titleView.setText(child.title);
        valueView.setText(child.value);
        // The tag is the child id boxed as a Long, which equals childPosition.
        convertView.setTag(this.getChildId(groupPosition, childPosition));
        return (convertView);
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return (this.groups.get(groupPosition).getValue().size());
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return (this.groups.get(groupPosition));
    }

    @Override
    public final int getGroupCount() {
        return (this.groups.size());
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The cast is unchecked, because getGroup returns the entry typed as Object.
        Group header = ((Map.Entry<Group, List<Child>>) this.getGroup(groupPosition)).getKey();
        TextView titleView;
        TextView titleValueView;
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rides_summary_explist_group, null);
        }

        titleView = (TextView) convertView.findViewById(R.id.rides_summary_explist_title);
        // A null typeface with BOLD gives the default font family in bold, set on every bind so
        // recycled headers also get it.
        titleView.setTypeface(null, Typeface.BOLD);
        titleValueView = (TextView) convertView.findViewById(R.id.rides_summary_explist_title_value);
        titleView.setText(header.title);
        titleValueView.setText(header.value);
        return (convertView);
    }

    @Override
    public final boolean hasStableIds() {
        // False because ids are positions, which do not stay tied to an item when the list
        // changes.
        return (false);
    }

    @Override
    public final boolean isChildSelectable(int arg0, int arg1) {
        // Every child row can be selected, whatever its group or position.
        return (true);
    }
}
