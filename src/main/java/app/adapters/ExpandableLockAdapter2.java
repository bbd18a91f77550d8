/*
 * Shows work orders grouped by name in an expandable list. Each group header shows the group name
 * in bold and the size of its work-order list. Each group has a single child row that hosts a
 * RecyclerView listing all of that group's work orders through a RequestHistoryAdapter. The child
 * adapters made while binding are kept per group name, so filterChildren can pass one search
 * string to all of them. setData swaps both the group list and the map, then redraws.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;

import java.util.HashMap;
import java.util.List;

import app.model.WorkOrder;

public class ExpandableLockAdapter2 extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groups;
	private HashMap<String, List<WorkOrder>> childrenByGroup;
	/**
	 * Filled only as child rows are bound, one adapter per group name, each replacing the previous
	 * one for that name; a group never expanded has no entry here and is not reached by
	 * filterChildren.
	 */
	private HashMap<String, RequestHistoryAdapter> adaptersByGroup = new HashMap<>();

	public ExpandableLockAdapter2(Context context, List<String> groups, HashMap<String, List<WorkOrder>> childrenByGroup){
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	/**
	 * Returns the group's whole work-order list, whatever childPosition is, because the group's
	 * single child row shows the full list.
	 */
	public Object getChild(int groupPosition, int childPosition){
		return childrenByGroup.get(groups.get(groupPosition));
	}

	public long getChildId(int groupPosition, int childPosition){
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
		View view = convertView;

		if (view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.list_expand_item, null);
		}

		RecyclerView recyclerView = view.findViewById(R.id.access_rc);
		// A fresh layout manager and adapter are set on every bind, so a recycled row shows the
		// current group's list rather than the one it held before.
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		final List<WorkOrder> items = (List<WorkOrder>) getChild(groupPosition, childPosition);
		String group = (String) getGroup(groupPosition);

		RequestHistoryAdapter adapter = new RequestHistoryAdapter(context, items);
		recyclerView.setAdapter(adapter);

		adaptersByGroup.put(group, adapter);

		return view;
	}

	/**
	 * One child per group, the row holding the whole list: a group with 7 work orders reports 1
	 * child here while its header count shows 7.
	 */
	public int getChildrenCount(int groupPosition){
		return 1;
	}

	public Object getGroup(int groupPosition){
		return groups.get(groupPosition);
	}

	public int getGroupCount(){
		return groups.size();
	}

	public long getGroupId(int groupPosition){
		return groupPosition;
	}

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
        String title = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_group_item, null);
        }

		TextView listTitleText = convertView.findViewById(R.id.text_list_title);

		TextView itemCountView = convertView.findViewById(R.id.text_list_count);
		// The count comes from the map, not from the group's adapter, so it stays at the full size
		// while a filter narrows the child list.
		int count = childCount(groupPosition);
		itemCountView.setText(String.valueOf(count));

		listTitleText.setTypeface(null, Typeface.BOLD);
		listTitleText.setText(title);
		return convertView;
    }

	public boolean hasStableIds(){
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition){
		return true;
	}

	private int childCount(int pos) {
		String groupName = groups.get(pos);
		// Every group name must have an entry in the map, since size() is called on the looked-up
		// list.
		return childrenByGroup.get(groupName).size();
	}

	/**
	 * Each adapter keeps this string's effect until filtered again; an empty string gives each
	 * adapter back its full list.
	 */
	public void filterChildren(String filter) {
		for (RequestHistoryAdapter adapter : adaptersByGroup.values()) {
			adapter.getFilter().filter(filter);
		}
	}

	public void setData(List<String> groups,
						HashMap<String, List<WorkOrder>> childrenByName) {
		this.groups = groups;
		this.childrenByGroup = childrenByName;
		notifyDataSetChanged();
	}
}
