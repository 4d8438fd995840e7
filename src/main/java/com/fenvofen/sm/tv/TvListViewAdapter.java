/*
 * Shows one text row per map, using the keys "Name", "No" and "count". "No" is stored as the text
 * view's plain tag and "count" as a keyed tag, so click handlers can read both from the same view.
 */
package com.fenvofen.sm.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvofen.sm.R;

import java.util.List;
import java.util.Map;

public class TvListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<Map<String, String>> list;

	public TvListViewAdapter(List<Map<String, String>> mList, LayoutInflater inflater) {
		this.list = mList;
		this.mInflater = inflater;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		GridItem listItem = null;
		if (convertView == null) {
			listItem = new GridItem();
			convertView = mInflater.inflate(R.layout.tv_list_item, null);
			listItem.itemText = (TextView) convertView.findViewById(R.id.tvCategroyListItemText);
			convertView.setTag(listItem);
		} else {
			listItem = (GridItem) convertView.getTag();
		}
		String txt = list.get(position).get("Name");
		listItem.itemText.setText(txt);
		String tagNo = list.get(position).get("No");
		listItem.itemText.setTag(tagNo);
		String count = list.get(position).get("count");
		// Keyed tags need a resource id as the key; the layout id serves as that key. This tag
		// sits beside the plain tag set from "No" and does not replace it.
		listItem.itemText.setTag(R.layout.tv_list_item, count);
		return convertView;
	}

	private class GridItem {
		TextView itemText;
	}

}
