/*
 * Base class giving a callback an int tag, 0 until settag is called; gettag returns it.
 */
package com.fenvofen.sm.callback;

/**
 * 带有整数tag的回调基类
 * */
public class TagCallback {
	
	private int tag = 0;
	
	public void settag(int tag){
		this.tag = tag;
	}
	
	public int gettag(){
		return tag;
	}
}
