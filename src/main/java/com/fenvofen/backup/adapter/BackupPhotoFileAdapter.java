/*
 * Shows photo backup folders as cells with a cover image, a name, an item count and an optional
 * selection mark, ending in an add cell. While not editing, the list's last entry is drawn as the
 * add cell and its map is never read; once setEdit(true) is in effect, that entry is drawn as a
 * normal folder. Cells are recycled through a CellHolder kept in the view tag, and the cover's tag
 * records the URL already requested, so a reused cell reloads only when that URL changes.
 */
package com.fenvofen.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.uploadimage.LoadImage;

import java.util.HashMap;
import java.util.List;

public class BackupPhotoFileAdapter extends BaseAdapter {
    private List<HashMap<String, Object>> mContentList;
    private Context mContext;
    private LayoutInflater mInflater;
    private static final String TAG = "adapter";
    private LoadImage loadImage;
    private SparkController mController;
    /**
     * Read only in getView, so a change through setEdit affects rows drawn afterwards.
     */
    private boolean isEdit = false;
    
    public BackupPhotoFileAdapter(Context context,
            List<HashMap<String, Object>> mCotentList, LoadImage loadImage,
            SparkController mController) {
        super();
        this.mContentList = mCotentList;
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadImage = loadImage;
        this.mController = mController;

    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mContentList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> dataMap = mContentList.get(position);
        CellHolder cellHolder = null;
        // Fresh rows cache their child views and recycled rows reuse the holder, so both branches
        // below reset every view they touch.
        if (convertView == null) {
            cellHolder = new CellHolder();
            convertView = mInflater.inflate(R.layout.backup_photo_file_item, parent, false);
            cellHolder.backupFileRootView = convertView.findViewById(R.id.backupPhotoFileRootView);
            cellHolder.backupBgView = cellHolder.backupFileRootView.findViewById(R.id.backupPhotoBgView);
            cellHolder.backupFileInfoParent = cellHolder.backupFileRootView.findViewById(R.id.backupPhotoFileInfoParent);
            cellHolder.backupFileName = (TextView)cellHolder.backupFileRootView.findViewById(R.id.backupPhotoFileName);
            cellHolder.backupFileImage = (ImageView)cellHolder.backupFileRootView.findViewById(R.id.backupPhotoFileImage);
            cellHolder.backupFileSelectImage = (ImageView)cellHolder.backupFileRootView.findViewById(R.id.backupPhotoFileSelectImage);
            cellHolder.backupFileNumber = (TextView)cellHolder.backupFileRootView.findViewById(R.id.backupPhotoFileNumber);

            convertView.setTag(cellHolder);
        } else {
            cellHolder = (CellHolder) convertView.getTag();
        }
        
        // The last cell is the "add" entry unless the list is being edited
        if(position==(mContentList.size()-1)&&!isEdit){
            cellHolder.backupFileRootView.setBackgroundResource(R.color.transparent);
            cellHolder.backupBgView.setBackgroundResource(R.color.white);
            cellHolder.backupFileInfoParent.setVisibility(View.GONE);
            cellHolder.backupFileImage.setScaleType(ImageView.ScaleType.CENTER);
            // An empty-string tag, not null, marks that no URL is loaded. Because it differs from
            // any real URL, a recycled add cell always loads the cover of the folder it is reused
            // for.
            cellHolder.backupFileImage.setTag("");
            cellHolder.backupFileImage.setImageResource(R.drawable.photo_fav_list_add);
            cellHolder.backupFileSelectImage.setVisibility(View.GONE);
        }else {
            String fileName = ""+dataMap.get("backupFileName");
            cellHolder.backupFileRootView.setBackgroundResource(R.drawable.photo_folder);
            cellHolder.backupBgView.setBackgroundResource(R.color.transparent);
            cellHolder.backupFileInfoParent.setVisibility(View.VISIBLE);
            cellHolder.backupFileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            String realName = fileName;
            // The stored default folder name is compared against one string resource and displayed
            // with another, so the default folder shows a separate display label.
            if(fileName.equals(mContext.getString(R.string.defalut_file_name_value))){
                realName = mContext.getString(R.string.defalut_file_name);
            }
            cellHolder.backupFileName.setText(realName);
            cellHolder.backupFileNumber.setText(""+dataMap.get("backupFileNumber"));
            
            // A null value hides the mark. A false value on the default folder also hides it, so
            // that folder shows the mark only when it is selected.
            Object isSelected = dataMap.get("isSelected");
            if(isSelected==null){
                cellHolder.backupFileSelectImage.setVisibility(View.GONE);
            }else{
                cellHolder.backupFileSelectImage.setVisibility(View.VISIBLE);
                if((Boolean)isSelected){
                    cellHolder.backupFileSelectImage.setImageResource(R.drawable.sign_selected);
                }else {
                    if(fileName.equals(mContext.getString(R.string.defalut_file_name_value))){
                        cellHolder.backupFileSelectImage.setVisibility(View.GONE);
                    }else {
                        cellHolder.backupFileSelectImage.setImageResource(R.drawable.sign_unselected);
                    }
                }
            }
            
            Object itemImage = dataMap.get("backupFileImage");
            // A non-empty URL loads only if it differs from the tag, and the old cover is blanked
            // first. A missing or empty image blanks the cover and sets the tag to an empty
            // string.
            if (itemImage != null) {
                String url = (String) itemImage;
                if (!url.equals("")) {
                    Object tag = cellHolder.backupFileImage.getTag();
                    if (tag == null) {
                        loadImage(url, cellHolder.backupFileImage);
                    } else {
                        if (!tag.equals(url)) {
                            cellHolder.backupFileImage.setImageResource(R.color.transparent);
                            loadImage(url, cellHolder.backupFileImage);
                        }
                    }

                } else {
                    cellHolder.backupFileImage.setTag("");
                    cellHolder.backupFileImage.setImageResource(R.color.transparent);
                }
            } else {
                cellHolder.backupFileImage.setTag("");
                cellHolder.backupFileImage.setImageResource(R.color.transparent);
            }
        }
        
        return convertView;
    }

    private void loadImage(String url, ImageView img) {
        img.setTag(url);

        // The local thumbnail type here is fixed to photo. Any URL containing http goes to the
        // remote loader, and local paths load only with a controller, though the tag is set either
        // way.
        if (url.indexOf("http") > -1) {
            loadImage.loadImage(url, img);
        } else {
            if (mController != null) {
                loadImage.loadImage(url, img, "localsmall", "photo");
            }
        }
    }

    private class CellHolder {
        private View backupFileRootView;
        private View backupBgView;
        private View backupFileInfoParent;
        
        private ImageView backupFileImage;
        private TextView backupFileName;
        private ImageView backupFileSelectImage;
        private TextView backupFileNumber;
    }

    /**
     * Rows already on screen keep their add-cell or folder look until getView runs for them again.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }
}
