/*
 * Draws a Button that, when the airshow flag is set, paints an icon bitmap to the left of its text
 * before the normal button drawing.
 */
package com.fenvofen.sm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenvofen.sm.R;

public class CustomButton extends Button{
	public boolean isAirShow = false ;
	/** 
     * Instanciated by javacode. 
     */  
    public CustomButton(Context context) 
    {  
        super(context); 
    }
  
    /** 
     * Instanciated by xml layout. 
     */  
    public CustomButton(Context context, AttributeSet attrs) {  
        super(context, attrs); 
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) 
    {  
    	// While the flag is set the text must be non-empty, since its first character picks the
    	// offset rule.
    	if(isAirShow)
    	{
    		Paint paint =new Paint() ;  
            Bitmap btm = BitmapFactory.decodeResource(getResources(), R.drawable.airshow_icon);
            int canvasWidth  = canvas.getWidth();
            int canvasHeight = canvas.getHeight() ;
            
            int btmWidth  = btm.getWidth();
            int btmHeight = btm.getHeight();
            char name = this.getText().charAt(0);
            boolean islet = isLetter(name);
            int width =0;
            if(islet)
            {
            	// Example: text "Go" at size 40 starts with an ASCII char, so width = 2*40/2-20 =
            	// 20 and the icon's left edge is canvasWidth/2 - btmWidth/2 - 20; a non-ASCII
            	// first char uses length*size instead, e.g. 80 for two characters.
            	width = (int)(this.getText().length()*this.getTextSize()/2-20);
            }else{
            	width = (int)(this.getText().length()*this.getTextSize());
            }
    		canvas.drawBitmap(btm, canvasWidth/2 - btmWidth/2 - width, canvasHeight/2 - btmHeight/2, paint);
            canvas.save(); 
    	}
  	
        // The icon is drawn before this call, so the button text is painted after it.
        super.onDraw(canvas);

    }  
    
    public int lengths(String value){  
        int valueLength = 0;  
    /* 获取字段值的长度，非ASCII字符长度为2，否则为1 */  
        if (value == null){
        	return 0;
        }	
        // Example: "a中" gives 1 + 2 = 3.
        char[] char_t = value.toCharArray();
        for (int i = 0; i < char_t.length; i++) { 
            valueLength += 1; 
            /* 判断是否为非ASCII字符 */ 
            if(!isLetter(char_t[i])) valueLength += 1;
        }  
        return valueLength;  
    } 
    
    public boolean isLetter(char letter) {  	    
    	// Integer division by 128 yields 0 only for codes 0 to 127, e.g. 'A' (65) gives true and
    	// any char from 128 up gives false.
    	return ((letter / 128) == 0);   
    }
  
	public boolean isAirShow() {
		return isAirShow;
	}
	
	public void setAirShow(boolean isAirShow) {
		this.isAirShow = isAirShow;
	} 
}
