/*
 * Inflates a title bar with a back icon, a title and a menu icon into this LinearLayout and
 * reports taps on the two icons to the hosting Context. The setters choose the icons and the
 * title, and an id of 0 hides an icon.
 */
package com.fenvofen.sm.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;

public class SparkMobileActionBar extends LinearLayout implements View.OnClickListener{

	private ImageView actionBarBackBtn;
	private ImageView actionBarMenuBtn;
	private TextView actionBarTitle;
	private Context mContext = null;
	private OnActionBarClickListener vOnActionClickListener;
	private Activity mParentActivity;
	
	public SparkMobileActionBar(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public SparkMobileActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	private void init(){
		// The Context must implement OnActionBarClickListener, or this cast fails during
		// construction.
		vOnActionClickListener = (OnActionBarClickListener) mContext;
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated views directly into this layout.
		View baseLayout = mInflater.inflate(R.layout.actionbar_layout, this);
		actionBarBackBtn = (ImageView) baseLayout.findViewById(R.id.actionBarBackBtn);
		actionBarTitle = (TextView) baseLayout.findViewById(R.id.actionBarTitle);
		actionBarBackBtn.setOnClickListener(this);
		actionBarMenuBtn = (ImageView) baseLayout.findViewById(R.id.actionBarMenuBtn);
		actionBarMenuBtn.setOnClickListener(this);
	}
	/**
	 * 
	 * @param vAcTitle 标题
	 * @param id 菜单按钮图片，0为无图片，不显示
	 */
	public void setViewResource(String vAcTitle,int id){
		actionBarTitle.setText(vAcTitle);
		// A non-zero id sets the image but does not make a hidden icon visible again; only
		// setMenuBarResource(int) restores VISIBLE.
		if(id == 0)
		{
			actionBarMenuBtn.setVisibility(View.GONE);
			actionBarMenuBtn.setFocusable(false);
		}
		else
		{
			actionBarMenuBtn.setImageResource(id);
			
		}
		
	}
	public void setViewResource(int viewId,String vAcTitle,int id){
		if(viewId == 0)
		{
			actionBarBackBtn.setVisibility(View.GONE);
			actionBarBackBtn.setFocusable(false);
		}
		else
		{
			actionBarBackBtn.setImageResource(viewId);
			
		}
		
		actionBarTitle.setText(vAcTitle);
		if(id == 0)
		{
			actionBarMenuBtn.setVisibility(View.GONE);
			actionBarMenuBtn.setFocusable(false);
		}
		else
		{
			actionBarMenuBtn.setImageResource(id);
			
		}
		
	}
	public void setMenuBarResource(int id){
		if(id == 0)
		{
			actionBarMenuBtn.setVisibility(View.GONE);
			actionBarMenuBtn.setFocusable(false);
		}
		else
		{
			// Unlike the other setters, a non-zero id here also re-shows an icon hidden by an
			// earlier 0.
			actionBarMenuBtn.setVisibility(View.VISIBLE);
			actionBarMenuBtn.setImageResource(id);
			
		}
		
	}
	
	/**
	 * Applies the 0-hides rule to both icons, leftId to the back icon and rightId to the menu
	 * icon.
	 */
	public void setMenuBarResource(int leftId,int rightId){
		if(rightId == 0)
		{
			actionBarMenuBtn.setVisibility(View.GONE);
			actionBarMenuBtn.setFocusable(false);
		}
		else
		{
			actionBarMenuBtn.setImageResource(rightId);
			
		}
		
		if(leftId == 0)
		{
			actionBarBackBtn.setVisibility(View.GONE);
			actionBarBackBtn.setFocusable(false);
		}
		else
		{
			actionBarBackBtn.setImageResource(leftId);
			
		}
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id, so only the two icons bound in init() produce callbacks.
		switch(v.getId()){
		case R.id.actionBarBackBtn:
			vOnActionClickListener.onActionBarBackViewClick();
			break;
			
		case R.id.actionBarMenuBtn:
			vOnActionClickListener.onActionBarMenuViewClick();
			break;
		}
		
		
	}
	
	public interface OnActionBarClickListener{
		
		public void onActionBarBackViewClick();
		
		public void onActionBarMenuViewClick();
	}

	public ImageView getActionBarMenuBtn() {
		return actionBarMenuBtn;
	}

	/**
	 * Only replaces the stored reference; the new view gets no click listener here, and the
	 * setters then act on it.
	 */
	public void setActionBarMenuBtn(ImageView actionBarMenuBtn) {
		this.actionBarMenuBtn = actionBarMenuBtn;
	}
	

}
