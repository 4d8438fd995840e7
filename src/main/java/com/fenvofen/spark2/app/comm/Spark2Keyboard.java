/*
 * Collects remote-control key codes as int constants, so input handling can compare an event's key
 * code with a named value. Every value is distinct, so they can all serve as case labels of one
 * switch. The only behavior is a toString that reports the class name.
 */
package com.fenvofen.spark2.app.comm;

public final class Spark2Keyboard {
	/*keybord function define*/	
    public static final int KEYCODE_HOME      =  3;
    public static final int KEYCODE_UP        = 19;
    public static final int KEYCODE_DOWN      = 20;
    public static final int KEYCODE_LEFT      = 21;
    public static final int KEYCODE_RIGHT     = 22;
    public static final int KEYCODE_OK        = 66;
    public static final int KEYCODE_VOL_LEFT  = 24;
    public static final int KEYCODE_VOL_RIGHT = 25;
    public static final int KEYCODE_POWER     = 26;
    public static final int KEYCODE_TV        = 53;
    public static final int KEYCODE_MENU      = 82;
    public static final int KEYCODE_ESCAPE    = 111;
    public static final int KEYCODE_F1		  = 131;
    public static final int KEYCODE_PGUP      = 132;
    public static final int KEYCODE_PGDN      = 133;
    public static final int KEYCODE_FIND      = 134;
    /**
     * Red, green, yellow and blue take the consecutive values 135 to 138.
     */
    public static final int KEYCODE_RED   	  = 135;
    public static final int KEYCODE_GREEN     = 136;
    public static final int KEYCODE_YELLOW    = 137;
    public static final int KEYCODE_BLUE      = 138;
    public static final int KEYCODE_BACK      = 4;
    public static final int KEYCODE_MUTE      = 164;
    public static final int KEYCODE_INFO      = 165;
    public static final int KEYCODE_EPG       = 172;
    public static final int KEYCODE_RECORD    = 173;
    /**
     * Digits run consecutively from 7 to 16, so digit d is KEYCODE_0 + d; for example, 5 gives 7 +
     * 5 = 12.
     */
    public static final int KEYCODE_0 = 7;
    public static final int KEYCODE_1 = 8;
    public static final int KEYCODE_2 = 9;
    public static final int KEYCODE_3 = 10;
    public static final int KEYCODE_4 = 11;
    public static final int KEYCODE_5 = 12;
    public static final int KEYCODE_6 = 13;
    public static final int KEYCODE_7 = 14;
    public static final int KEYCODE_8 = 15;
    public static final int KEYCODE_9 = 16;    
    public static final int KEYCODE_APP = 48;
    
	private static final String CLASS_NAME = "Spark2Keyboard";
	
    /**
     * Returns the fixed text "CLASS_NAME: Spark2Keyboard" and includes no key values.
     */
    @Override
    public String toString() {    	
    	return "CLASS_NAME: " + CLASS_NAME;
    }
}
