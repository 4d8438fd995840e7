/*
 * Supplies the cells of the remote's twelve-key grid. Each cell is inflated once from one layout,
 * and its text and image views are cached in a tag holder. A cell then shows either the "txt"
 * value from its list map or, at two fixed positions, a drawable instead of text.
 */
package com.fenvofen.sm.remote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.view.ShaderTextView;

import java.util.HashMap;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private List<HashMap<String, Object>> list;
    private LayoutInflater mInflater = null;

    public GridViewAdapter(List<HashMap<String, Object>> mList, LayoutInflater inflater) {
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
        GridItem gridItem;
        if (convertView == null) {
            gridItem = new GridItem();
            convertView = mInflater.inflate(R.layout.remote_gridview, null);
            gridItem.itemText = (ShaderTextView) convertView.findViewById(R.id.remoteBtnText);
            gridItem.itemImg = (ImageView) convertView.findViewById(R.id.remoteBtnImage);
            convertView.setTag(gridItem);
        } else {
            gridItem = (GridItem) convertView.getTag();
        }

        switch (position) {

            case 9:
                // Both visibilities are set in every branch because a recycled view may arrive
                // still holding the other branch's state.
                gridItem.itemText.setVisibility(View.GONE);
                gridItem.itemImg.setVisibility(View.VISIBLE);
                gridItem.itemImg.setImageResource(R.drawable.remote_btn_record);
                break;
            case 11:
                gridItem.itemText.setVisibility(View.GONE);
                gridItem.itemImg.setVisibility(View.VISIBLE);
                gridItem.itemImg.setImageResource(R.drawable.remote_btn_f1);
                break;
            default:
                gridItem.itemText.setVisibility(View.VISIBLE);
                gridItem.itemImg.setVisibility(View.GONE);
                // Every map in the list must carry a "txt" entry, since its value is turned into
                // the cell's label here.
                String txt = list.get(position).get("txt").toString();
                gridItem.itemText.setText(txt);
                break;
        }
        return convertView;
    }

    private class GridItem {
        TextView itemText;
        ImageView itemImg;
    }
}
