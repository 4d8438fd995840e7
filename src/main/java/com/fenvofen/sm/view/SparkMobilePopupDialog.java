/*
 * Shows a focusable drop-down list of icon-and-text menu rows anchored under a view and reports
 * the chosen row index to a Handler as a Message whose data bundle holds "position". Each
 * constructor fills the row list, either with three built-in backup, download and delete rows or
 * with a caller list, and then builds the popup. The EditInterface constructor supplies its own
 * handler, which turns positions 0, 1 and 2 into the matching interface calls. showWindow() opens
 * the popup at the stored offsets, and setPopupDialogLoaction() can replace them.
 */
package com.fenvofen.sm.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.fenvofen.sm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SparkMobilePopupDialog {

    private Context mContext = null;

    private PopupWindow selectMenuPopup = null;

    private Handler mPopupHandler;
    
    private int xPos = 0;
    
    private int yPos ;
    
    private float density = 0;
    
    private int menuSelectPostion = 0;
    
    /**
     * Rows are maps keyed by menuImage and menuText, the keys the adapter binds to the item image
     * and text views.
     */
    private List<HashMap<String, Object>> menList;
    
    private EditInterface mEditInferface = null;
    
    public SparkMobilePopupDialog(Context context , Handler handler){
        mContext = context;
        mPopupHandler = handler;
        menList = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("menuImage", R.drawable.edit_pop_backup);
        map.put("menuText", mContext.getString(R.string.menu_backup));
        menList.add(map);
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("menuImage", R.drawable.edit_pop_download);
        map1.put("menuText", mContext.getString(R.string.menu_download));
        menList.add(map1);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("menuImage", R.drawable.edit_pop_del);
        map2.put("menuText", mContext.getString(R.string.menu_delete));
        menList.add(map2);
        initPopupWindow();
    }
    
    public SparkMobilePopupDialog(Context context , EditInterface editInterface){
        mContext = context;
        mEditInferface = editInterface;
        // Created on the constructing thread, so that thread needs a Looper, and the menu
        // callbacks run on it.
        mPopupHandler = new MyPopupHandler();
        menList = new ArrayList<HashMap<String,Object>>();
        // The order of these three rows must stay in step with the 0, 1 and 2 cases of
        // MyPopupHandler.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("menuImage", R.drawable.edit_pop_backup);
        map.put("menuText", mContext.getString(R.string.menu_backup));
        menList.add(map);
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("menuImage", R.drawable.edit_pop_download);
        map1.put("menuText", mContext.getString(R.string.menu_download));
        menList.add(map1);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("menuImage", R.drawable.edit_pop_del);
        map2.put("menuText", mContext.getString(R.string.menu_delete));
        menList.add(map2);
        initPopupWindow();
    }

    public SparkMobilePopupDialog(Context context , List<HashMap<String,Object>> menuList, Handler handler){
        mContext = context;
        mPopupHandler = handler;
        // The caller's list is kept as is and read by the adapter, and each map must use the
        // menuImage and menuText keys.
        menList = menuList;
        initPopupWindow();
    }

    private void initPopupWindow() {
        
        
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = layoutInflater.inflate(R.layout.popup_menu_layout, null);
        ListView menuList = (ListView) myView.findViewById(R.id.menuListView);
        SimpleAdapter mAdapter = new SimpleAdapter(mContext, menList,
                R.layout.popup_menu_item, new String[] { "menuImage", "menuText" }, new int[] {
                        R.id.menuItemImage, R.id.menuItemText });
        menuList.setAdapter(mAdapter);

        selectMenuPopup = new PopupWindow(myView, 200, 200);
        selectMenuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectMenuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background drawable and focus, touches outside the popup and the back key dismiss
        // it.
        selectMenuPopup.setBackgroundDrawable(new BitmapDrawable());
        selectMenuPopup.setFocusable(true);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // getWidth() returns the width value set just above, the WRAP_CONTENT constant, not a
        // measured pixel width.
        xPos = wm.getDefaultDisplay().getWidth() - selectMenuPopup.getWidth();
        // The Context must be an Activity for this cast.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        density = dm.density;    
        // A density-scaled upward shift, e.g. -32 px at density 2.0, which pulls the popup 16 dp
        // up over the anchor.
        yPos = (int) (-16 * density);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int positon, long arg3) {
                // Sends the tapped row index before closing the popup; with the built-in rows, 0
                // is backup, 1 is download and 2 is delete.
                menuSelectPostion = positon;
                Message selMsg = new Message();
                Bundle myBun = new Bundle();
                myBun.putInt("position", menuSelectPostion);
                selMsg.setData(myBun);
                mPopupHandler.sendMessage(selMsg);
                selectMenuPopup.dismiss();
            }
        });
    }

    public void showWindow(View parent) {
        // The offsets are relative to the anchor's bottom-left corner.
        selectMenuPopup.showAsDropDown(parent, xPos, yPos);
    }
    
    /**
     * Set the PopDialog Loaction. 
     * @param x the xPos you want 
     * @param y the yPos you want
     */
    public void setPopupDialogLoaction(int x , int y){
        // Takes effect on the next showWindow() call; an open popup is not moved.
        xPos = x;
        yPos = y;
    }
    
    public interface EditInterface {
        public void postBackUp();
        
        public void postDownLoad();
        
        public void postDelete();
    }
    
    class MyPopupHandler extends Handler {
        public MyPopupHandler() {
        }
        public MyPopupHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message without the position key reads 0, which would trigger postBackUp.
            int postion = msg.getData().getInt("position");
            Log.d("MyPopupHandler","handleMessage......" + postion);
            // Positions outside 0 to 2 are ignored.
            switch (postion) {
            case 0:
                mEditInferface.postBackUp();
                break;
            case 1:
                mEditInferface.postDownLoad();
                break;   
            case 2:
                mEditInferface.postDelete();
                break;
            default:
                break;
            }
        }
    }
}
