/*
 * Shows backup photo batches as an expandable list: each group row is one batch, and its children
 * are grid rows of thumbnails. The group header data comes from mParentList. The thumbnail views
 * come from the BackupPhotoDataAdapter at the same index in mChildAdapterList, so both lists must
 * stay index-aligned. The expandable list asks getChildrenCount for ceil(items / rowCount) rows.
 * getChildView then fills each row with up to rowCount views borrowed from the group's adapter.
 * Tapping a group's checkbox flips the Boolean stored in that group's map and sends a Message to
 * the supplied Handler.
 */
package com.fenvofen.backup.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.uploadimage.LoadImage;

import java.util.HashMap;
import java.util.List;

public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;

    /**
     * Number of thumbnails per child row; it drives both getChildrenCount and the index math in
     * getChildView.
     */
    private int rowCount = 3;

    /**
     * One map per group; getGroupView reads "backupItemSelect" (Boolean), "backupAddTime" and
     * "backupItemDataCount" from it.
     */
    private List<HashMap<String, Object>> mParentList;

    private List<BackupPhotoDataAdapter> mChildAdapterList;

    private Context mContext;

    private MyOnClickListener myClickListener;

    private Handler myHandler;

    public MyExpandableListViewAdapter(Context context,
            List<HashMap<String, Object>> parentList,
            List<BackupPhotoDataAdapter> childAdapterList, LoadImage loadImage,
            SparkController mController, Handler myHandler) {
        this.mContext = context;
        this.mParentList = parentList;
        this.mChildAdapterList = childAdapterList;
        this.myHandler = myHandler;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myClickListener = new MyOnClickListener();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildAdapterList.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater
                    .inflate(R.layout.child_item, parent, false);
        }

        BackupPhotoDataAdapter childAdapter = mChildAdapterList
                .get(groupPosition);
        // The root of child_item must be a LinearLayout, because thumbnails are added to it
        // directly as slots.
        LinearLayout row = (LinearLayout) convertView;
        // A recycled row may hold more views than rowCount; the extra ones are dropped so that
        // slot i always maps to item i of this row.
        if (row.getChildCount() > rowCount)
            row.removeViews(rowCount, row.getChildCount() - rowCount);

        // Each child row shows up to rowCount items of the group's adapter
        for (int i = 0; i < rowCount; ++i) {
            View cachedView = null;
            // Slot i of a recycled row is offered to the child adapter for reuse.
            if (row.getChildCount() > i) {
                cachedView = row.getChildAt(i);
            }

            // For example, with rowCount 3 and child row 2, the slots show items 6, 7 and 8.
            int realChildPosition = rowCount * (childPosition) + i;

            if (realChildPosition < childAdapter.getCount()) {
                View newView = childAdapter.getView(realChildPosition,
                        cachedView, row);
                // There are three cases: an empty slot gets the new view appended, a replaced view
                // is swapped in at the same index, and a reused view is made visible again in case
                // it was hidden earlier.
                if (cachedView == null) {
                    row.addView(newView);
                } else if (cachedView != newView) {
                    row.removeViewAt(i);
                    row.addView(newView, i);
                } else {
                    cachedView.setVisibility(View.VISIBLE);
                }

            } else {
                // Past the end of the group's items, leftover slots are hidden rather than
                // removed, so they can be reused later. With 7 items, row 2 shows item 6 and hides
                // slots 1 and 2.
                if (cachedView != null) {
                    cachedView.setVisibility(View.GONE);
                }

            }
        }
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The float division keeps the remainder. For example, 7 items give ceil(7/3.0) = 3 rows,
        // and 0 items give 0 rows.
        return (int) Math.ceil(mChildAdapterList.get(groupPosition).getCount()
                / (float) rowCount);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        HashMap<String, Object> dataMap = mParentList.get(groupPosition);
        ParentHolder cellHolder = null;
        if (convertView == null) {
            cellHolder = new ParentHolder();
            convertView = mInflater
                    .inflate(R.layout.parent_item, parent, false);
            cellHolder.backupSelectItemAllBtn = (CheckBox) convertView
                    .findViewById(R.id.backupSelectItemAllBtn);
            cellHolder.backupDataTime = (TextView) convertView
                    .findViewById(R.id.backupDataTime);
            convertView.setTag(cellHolder);
        } else {
            cellHolder = (ParentHolder) convertView.getTag();
        }

        // The group position is stored on the checkbox so the shared click listener can tell which
        // group was tapped.
        cellHolder.backupSelectItemAllBtn.setTag(groupPosition);
        // The cast unboxes the map value, so every group map must hold a non-null Boolean under
        // "backupItemSelect".
        cellHolder.backupSelectItemAllBtn.setChecked((boolean) dataMap
                .get("backupItemSelect"));
        cellHolder.backupSelectItemAllBtn.setTag(groupPosition);
        cellHolder.backupSelectItemAllBtn
                .setOnClickListener(myClickListener);

        // This produces text such as "<time>  Photos (12)" from the map's time and count values.
        cellHolder.backupDataTime.setText(dataMap.get("backupAddTime") + "  "
                + "Photos" + " (" + dataMap.get("backupItemDataCount") + ")");
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The IDs are simply the group and child positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ParentHolder {
        private CheckBox backupSelectItemAllBtn;

        private TextView backupDataTime;
    }

    /**
     * One instance is shared by every group checkbox; the group comes from the view's tag.
     */
    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int group = ((Integer) v.getTag()).intValue();
            HashMap<String, Object> dataMap = mParentList.get(group);
            BackupPhotoDataAdapter itemAdapter = mChildAdapterList.get(group);
            int listSize = itemAdapter.getCount();
            boolean isChecked = (boolean) dataMap.get("backupItemSelect");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            // The message code reflects the state before the tap: 3 when the group was selected, 2
            // when it was not. The bundle carries the group index and its item count.
            if (isChecked) {
                msg.what = 3;
            } else {
                msg.what = 2;
            }
            bundle.putSerializable("size", listSize);
            bundle.putInt("group", group);
            msg.setData(bundle);
            // The message is queued before the checkbox and the map are flipped. The receiver
            // should therefore rely on msg.what, not on the map's value, to know the previous
            // state.
            myHandler.sendMessage(msg);
            ((CheckBox) v).setChecked(!isChecked);
            dataMap.put("backupItemSelect", !isChecked);
        }

    }

    /**
     * Clears the handler reference that onClick sends to.
     */
    public void removeHandler() {
        myHandler = null;
    }
}
