/*
 * Captures a file's type, permissions, name, size, modification time, path and hidden state,
 * either from a File or by parsing the pipe-separated line that toString writes
 * ("drwx|name|length|lastModified"). toJSONObject exports the fields plus a prefixed Base64 form
 * of the path. The path and the hidden state are not part of the string form, so a round trip
 * through a String leaves path null and isHide false.
 */
package com.fenvofen.sm.util;

import android.util.Base64;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {

	public boolean isDirectory = false;

	public boolean canRead = false;

	public boolean canWrite = false;

	public boolean canExecute = false;

	public String name;

	public long length;
	
	public long lastModified;
	
	public String path;
	
	public boolean isHide;
	public FileInfo(File f){
		isDirectory=f.isDirectory();
		canRead=f.canRead();
		canWrite=f.canWrite();
		canExecute=f.canExecute();
		name=f.getName();
		// For a directory this stores the size of its partition (getTotalSpace), not the size of
		// its contents.
		length=f.isDirectory()?f.getTotalSpace():f.length();
		lastModified=f.lastModified();
		path=f.getAbsolutePath();
		isHide=f.isHidden();
	}
	
	/**
	 * convert String to FileInfo
	 * @param fileInfo
	 */
	public FileInfo(String fileInfo){
	    // The pipe is escaped because split takes a regex; a name that contains "|" gives more
	    // than four parts.
	    String[] tmp=fileInfo.split("\\|");
	    // Any other number of parts silently leaves every field at its default.
	    if(tmp.length==4){
		    try{	
    	    	// Parsing stops at the first failure, so earlier fields keep their parsed values;
    	    	// "d-w-|a|x|5" sets the flags and the name but leaves length and lastModified at
    	    	// 0.
    	    	isDirectory=tmp[0].charAt(0)=='d';
     	        canRead=tmp[0].charAt(1)=='r';
    	        canWrite=tmp[0].charAt(2)=='w';
    	        canExecute=tmp[0].charAt(3)=='x';
    	        name=tmp[1];
    	        length=Long.parseLong(tmp[2]);
    	        // trim strips the trailing newline that toString adds.
    	        lastModified=Long.parseLong(tmp[3].trim());
		    }catch(Exception e){
			    e.printStackTrace();
		    }
	    }
	}
	
	/**
	 * convert FileInfo to String
	 */
	public String toString(){
		String result="";
		result+=isDirectory?"d":"-";
		result+=canRead?"r":"-";
		result+=canWrite?"w":"-";
		result+=canExecute?"x":"-";
		result+="|";
		result+=name;
		result+="|";
		result+=length;
		result+="|";
		result+=lastModified;
		// Each record ends in a newline, so joined records form one line per file.
		result+="\n";
		return result;
	}
	
    public JSONObject toJSONObject(String pref){
    	JSONObject jsonObj=new JSONObject();
    	try{
    		jsonObj.put("isDir", this.isDirectory);
    		jsonObj.put("displayName", this.name);
    		jsonObj.put("path", this.path);
    		jsonObj.put("size", this.length);
    		jsonObj.put("isHide", this.isHide);
    		jsonObj.put("r", this.canRead);
    		jsonObj.put("w", this.canWrite);
    		jsonObj.put("x", this.canExecute);
    		jsonObj.put("dateModified", this.lastModified);
    		// Encodes the path's bytes in the platform default charset; NO_WRAP keeps the Base64
    		// text on one line before pref is prepended.
    		String data=Base64.encodeToString(this.path.getBytes(), Base64.NO_WRAP);
    		jsonObj.put("isHdd", false);
    		jsonObj.put("data", pref+data);
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    	
    	return jsonObj;
    }
	
}
