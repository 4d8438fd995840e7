/*
 * Draws rows from a list of HashMap rows that the caller shares and changes; each row's look is
 * chosen by its backupFileType value: "ablum" (folder with optional tick dot), "add" (new-folder
 * icon only), "check" (file with tick dot and artist line), an empty string (no icon), or anything
 * else. Row views are recycled through CellHolder, so getView resets the visibility of the parts a
 * previous use of the view may have changed. Only reads the maps; it never writes selection flags.
 */
package com.fenvofen.sm.backup.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvofen.sm.R;

import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: BackupMusicAdapter
 * @Description: 音乐备份列表的Adapter
 */
public class BackupMusicAdapter extends BaseAdapter {
    private static final String TAG = "musicadapter";
    /**
     * Held by reference, so changes made by the owner show after notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> mContentList;
    private LayoutInflater mInflater;
    private Context mContext;


    public BackupMusicAdapter(Context context,
            List<HashMap<String, Object>> mCotentList) {
        this.mContentList = mCotentList;
        this.mContext = context;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContentList.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> dataMap = mContentList.get(position);
        CellHolder cellHolder = null;
        // Inflates and caches the child views only for a new row; recycled rows reuse the
        // CellHolder stored in the tag.
        if (convertView == null) {
            cellHolder = new CellHolder();
            convertView = mInflater.inflate(R.layout.backup_music_list_item,parent, false);
            cellHolder.backupItemTitle = (TextView) convertView.findViewById(R.id.backupItemTitle);
            cellHolder.backupItemImage = (ImageView) convertView.findViewById(R.id.backupItemImage);
            cellHolder.backupAblumCheckImage = (ImageView) convertView.findViewById(R.id.backupAblumCheckImage);
            cellHolder.backupItemPrivateImage = (ImageView) convertView.findViewById(R.id.backupItemPrivateImage);
            cellHolder.backupItemDescript = (TextView) convertView.findViewById(R.id.backupItemDescript);
            convertView.setTag(cellHolder);
        } else {
            cellHolder = (CellHolder) convertView.getTag();
        }

        // 默认隐藏私密图标
        cellHolder.backupItemPrivateImage.setVisibility(View.GONE);

        // String concatenation turns a missing key into "null", so the hidden-icon branch runs
        // only for an explicit empty string.
        String type = "" + dataMap.get("backupFileType");
        // The second line defaults to the file path; "check" rows replace it with the artist.
        String descript = "" + dataMap.get("backupItemDir");

        if (type.equals("")) {
            cellHolder.backupItemImage.setVisibility(View.GONE);
        } else {
            cellHolder.backupItemImage.setVisibility(View.VISIBLE);

            if (type.equals("ablum")) {// 对文件夹而言
                cellHolder.backupItemImage.setImageResource(R.drawable.music_folder);
                // Folder rows use the key isSelected, unlike file rows, which use
                // backupItemSelect.
                Object isSelect = dataMap.get("isSelected");

                if (isSelect == null) {
                    cellHolder.backupAblumCheckImage.setVisibility(View.GONE);
                } else {
                    cellHolder.backupAblumCheckImage.setVisibility(View.VISIBLE);

                    if ((Boolean) isSelect) {
                        cellHolder.backupAblumCheckImage.setImageResource(R.drawable.music_select_dot_select);
                    } else {
                        // An unticked folder whose name equals the default folder name shows no
                        // dot at all.
                        if (dataMap.get("backupItemName").equals(mContext.getString(R.string.defalut_file_name_value))) {
                            cellHolder.backupAblumCheckImage.setVisibility(View.GONE);
                        } else {
                            cellHolder.backupAblumCheckImage.setImageResource(R.drawable.music_select_dot_nor);
                        }
                    }
                }
            } else if (type.equals("add")) {// 对于新建文件夹而言
                // The "add" row hides its text; the block near the end restores it for other rows
                // when a view is reused.
                cellHolder.backupAblumCheckImage.setVisibility(View.GONE);
                cellHolder.backupItemImage.setImageResource(R.drawable.music_new_folder);
                cellHolder.backupItemTitle.setVisibility(View.GONE);
                cellHolder.backupItemDescript.setVisibility(View.GONE);
            } else if (type.equals("check")) {
                descript = "" + dataMap.get("backupItemArt");
                Object isSelect = dataMap.get("backupItemSelect");
                if (isSelect == null) {
                    cellHolder.backupItemImage.setVisibility(View.GONE);
                } else {
                    cellHolder.backupItemImage.setVisibility(View.VISIBLE);
                    if ((Boolean) isSelect) {
                        cellHolder.backupItemImage.setImageResource(R.drawable.music_select_dot_select);
                    } else {
                        cellHolder.backupItemImage.setImageResource(R.drawable.music_select_dot_nor);
                    }
                }

                // 设置私密图标
                Object isPrivate = dataMap.get("backupItemPrivacy");
                // The icon appears only when backupItemPrivacy exists and holds false; the rows
                // built by BackUpMusicSelectActivity do not set this key, so for them it stays
                // hidden.
                if (isPrivate != null && !((Boolean) isPrivate).booleanValue()) {// 如果不是私密项的话
                    cellHolder.backupItemPrivateImage.setVisibility(View.VISIBLE);
                }
            }
        }

        // Every row type except "add" sets and shows both text lines, undoing any hiding left over
        // from a recycled "add" row.
        if (!type.equals("add")) {
            cellHolder.backupItemTitle.setText("" + dataMap.get("backupItemName"));
            cellHolder.backupItemDescript.setText(descript);

            cellHolder.backupItemTitle.setVisibility(View.VISIBLE);
            cellHolder.backupItemDescript.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the child views of one row so findViewById runs only when a view is first inflated.
     */
    private class CellHolder {
        private TextView backupItemTitle;
        private ImageView backupItemImage;
        private ImageView backupAblumCheckImage;
        private ImageView backupItemPrivateImage;
        private TextView backupItemDescript;
    }
}
