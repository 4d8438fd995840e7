/*
 * Paints its text with a vertical gradient set once on the text paint at construction, white at
 * the top to black 100 pixels down and clamped to black below.
 */
package com.fenvofen.sm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShaderTextView extends TextView {

	public ShaderTextView(Context context) {
		super(context);
		init();
	}

	public ShaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LinearGradient shader = new LinearGradient(0, 0, 0,100, Color.WHITE,Color.BLACK,Shader.TileMode.CLAMP); 
		getPaint().setShader(shader);

	}
}
