/*
 * Backs an expandable list with string groups and their string children, filled through addItem
 * before display. Groups keep the order in which they were first added, and each group's children
 * sit in a list looked up by the group name. Group and child rows both come fresh from
 * createChildView; group rows are enlarged and bolded.
 */
package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alsaro.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupedListAdapter extends BaseExpandableListAdapter {
    /**
     * Insertion order here sets group positions; childrenByGroup holds the rows for each group
     * name.
     */
    ArrayList<String> groups = new ArrayList<>();
    HashMap<String, ArrayList<String>> childrenByGroup = new HashMap<>();

    private Context context;

    public GroupedListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Group names and child names are both de-duplicated: adding ("A","x"), ("A","x"), ("A","y")
     * gives group A with children x and y. contains scans the lists linearly.
     */
    public void addItem(String groupName, String displayName) {
        ArrayList<String> childList;
        if (!groups.contains(groupName)) {
            childList = new ArrayList<>();
            childList.add(displayName);
            groups.add(groupName);
            childrenByGroup.put(groupName, childList);
        } else {
            childList = childrenByGroup.get(groupName);
            if (!childList.contains(displayName))
                childList.add(displayName);
        }
    }


    /**
     * Start padding comes from the expandable-list item padding attribute; getDimensionPixelSize
     * returns the -1 default when it finds no value. Bottom padding is 6 dp.
     */
    public TextView createChildView() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setId(android.R.id.text1);
        textView.setLayoutParams(lp);

        // The minimum height is in raw pixels.
        textView.setMinimumHeight(64);


        // Center the text vertically
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Set the text starting position
        TypedValue value = new TypedValue();
        int[] attrs = {android.R.attr.expandableListPreferredItemPaddingLeft};
        int resourceId = value.resourceId;
        TypedArray array = context.obtainStyledAttributes(resourceId, attrs);
        int indent = array.getDimensionPixelSize(0, -1);
        array.recycle();
        textView.setPadding(indent, 0, 0, AppUtils.dpToPx(context, 6));
        return textView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupName = groups.get(groupPosition);
        ArrayList<String> childList = childrenByGroup.get(groupName);
        return childList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, and hasStableIds reports them as stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is not reused; each call builds a new row.
        TextView textView = createChildView();
        textView.setText(getChild(groupPosition, childPosition).toString());
        return textView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String groupName = groups.get(groupPosition);
        ArrayList<String> childList = childrenByGroup.get(groupName);
        return childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = getGroup(groupPosition).toString();
        TextView textView = createChildView();
        // getTextSize is in pixels, so a group label is 6 px larger than a child label.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 6);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        int newPadding = AppUtils.dpToPx(context, 3);
        textView.setPadding(textView.getPaddingLeft(), newPadding, textView.getPaddingRight(), newPadding);

        textView.setText(groupName);
        return textView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected.
        return false;
    }
}
