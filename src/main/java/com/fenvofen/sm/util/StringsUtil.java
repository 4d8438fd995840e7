/*
 * Shared constants and static helpers: intent action names, map keys and field positions for media
 * records, and storage folder paths under one root. Favourite media records travel as single
 * strings whose fields are joined by splitSgin. The get...FavInfo methods build those strings from
 * a map, and the set...FavInfo methods split them back using the ...Index constants for field
 * order. Media URLs carry a Base64-encoded file path after a video/audio/image/download segment,
 * which several methods decode. File names are escaped and unescaped by a matching pair of
 * methods, and a Chinese character is reduced to an initial letter through a GB2312 range table.
 */
package com.fenvofen.sm.util;

import android.util.Base64;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringsUtil {
	public static final int NORMAL = -1;	
	public static final int DOWNLOAD =1;
	public static final int DELETE =2;
	/**
	 * Every storage folder below is a relative path built on ROOT; all except CACHDIR end in "/",
	 * so a file name can be appended to them directly.
	 */
	private static final String ROOT = "/sparkmobile";
	public static final String DOWNLOADURL =ROOT+"/download/";
	public static final String SCREENSHOT =ROOT+"/screenshot/";
	public static final String CACHDIR =ROOT+"/cache";
	public static final String RECORDCACHDIR =ROOT+"/cache/recordCache/voice/";
	public static final String RECORDCACHTEMPDIR =ROOT+"/cache/recordCache/temp/";
	public static final String RECORDCOMPAREDIR =ROOT+"/cache/recordCache/compare/";
	public static final String Fav ="FAV";
	public static final String Tv ="Tv";
	public static final String Phone ="Phone";
	public static final String Backup = "Backup";
	
	/**
	 * BACKUP and BKNORMAL share the value 0, so a switch over these flags cannot treat them as
	 * separate cases.
	 */
	public static final int BACKUP = 0;
	public static final int BKEDIT = 1;
	public static final int BKNORMAL = 0;
	public static final int BKSELECTALL = 2;
	public static final int BKSELECTCANCEL = 3;
	
	public static final int CONTROL = 0;
	public static final int EDIT = 1;
	public static final int PRIVATE = 3;
	public static final String ISPREV = "ISPREV";
	public static final String ISHIDE = "ISHIDE";
	public static final String notificationAction ="ACTION";
	/**
	 * Field separator for the favourite strings; String.split treats it as a regex, and since it
	 * holds no metacharacters it matches literally.
	 */
	public static final String splitSgin ="%@%";
	public static final String SONG_PATH ="SONG_PATH";
	public static final String SELECTED = "SELECTED";
	public static final String SONG_NAME ="SONG_NAME";
	public static final String SONG_DISPLAY_NAME ="SONG_DISPLAY_NAME";
	public static final String SONG_SIZE="SONG_SIZE";
	public static final String SONG_TIME ="SONG_TIME";
	public static final String SONG_DURATION ="SONG_DURATION";
	public static final String ARTIST = "ARTIST";
	public static final String ALBUM = "ALBUM";
	public static final String ALBUM_KEY = "ALBUM_KEY";
	public static final String ALBUM_ART = "ALBUM_ART";
	public static final String FILE_TYPE = "FILE_TYPE";
	public static final String SONG_LIST ="SONG_LIST";
	public static final String SONG_NUM ="SONG_NUM";
	/**
	 * Field positions in a music favourite string, in the order getMusicFavInfo writes them: path,
	 * name, display name, time, artist, duration.
	 */
	public static final int songPathIndex = 0;
	public static final int songNameIndex = 1;
	public static final int songDisPlayNameIndex = 2;
	public static final int songTimeIndex = 3;	
	public static final int songArtIndex = 4;	
	public static final int songDurationIndex = 5;
	public static final String SONG_TYPE ="SONG_TYPE";
	
	public static final String videoType ="videoType";
	public static final String videoPath ="videoPath";
	public static final String videoName ="videoName";
	public static final String videoImage="videoImage";
	public static final String videoTime ="videoTime";
	public static final String videoSelected ="videoSelected";
	public static final String videoSize ="videoSize";
	public static final String videoId = "videoId";
	public static final String videoTitle ="videoTitle";
	public static final String videoArtist ="videoArtist";
	public static final String videoLanguage ="videoLanguage";
	public static final String videoReslution ="videoReslution";
	public static final String videoReleaseDate ="videoReleaseDate";
	public static final String videoAlbum ="videoAlbum";
	/**
	 * Field positions in a video favourite string; they are declared out of order but match the
	 * write order of getVideoFavInfo, where path comes first and album (12) last, giving 13
	 * fields.
	 */
	public static final int videoTypeIndex = 3;
	public static final int videoPathIndex = 0;
	public static final int videoNameIndex = 2;	
	public static final int videoImageIndex = 5;	
	public static final int videoTimeIndex = 1;
	public static final int videoSelectedIndex = 6;
	public static final int videoSizeIndex = 4;
	public static final int videoTitleIndex = 7;	
	public static final int videoArtistIndex = 8;	
	public static final int videoLanguageIndex = 9;
	public static final int videoReslutionIndex = 10;
	public static final int videoReleaseDateIndex = 11;	
	public static final int videoAlbumIndex = 12;	
	
	public static final String music_play = "fenvofen.intent.action.MUSIC_PLAY";
	public static final String music_play_url = "fenvofen.intent.action.MUSIC_PLAY_URL";
	public static final String music_play_next = "fenvofen.intent.action.MUSIC_PLAY_NEXT";
	public static final String music_play_pre = "fenvofen.intent.action.MUSIC_PLAY_PRE";
	public static final String music_play_start = "fenvofen.intent.action.MUSIC_PLAY_START";
	public static final String music_is_play = "fenvofen.intent.action.MUSIC_IS_PLAY";
	public static final String music_play_end = "fenvofen.intent.action.MUSIC_PLAY_END";
	public static final String music_pause = "fenvofen.intent.action.MUSIC_PAUSE";
	public static final String music_seek_stop = "fenvofen.intent.action.MUSIC_SEEK_STOP";
	public static final String music_seek_start = "fenvofen.intent.action.MUSIC_SEEK_START";
	public static final String music_progress = "fenvofen.intent.action.MUSIC_PROGRESS";
	public static final String music_save_data = "fenvofen.intent.action.MUSIC_SAVE_DATA";
	public static final String music_update_ui = "fenvofen.intent.action.MUSIC_UPDATE_UI";
	public static final String music_update_playmodel = "fenvofen.intent.action.MUSIC_UPDATE_PLAYMODEL";
	public static final String music_list_init = "fenvofen.intent.action.MUSIC_LIST_INIT";
	public static final String music_add = "fenvofen.intent.action.MUSIC_ADDED";
	public static final String music_remove = "fenvofen.intent.action.MUSIC_REMOVED";
	public static final String music_permission = "com.fenvofen.sm.permission.MUSIC_CONTROL";
	public static final String video_play = "fenvofen.intent.action.VIDEO_PLAY";
	public static final String video_remove = "fenvofen.intent.action.VIDEO_REMOVED";
	public static final String video_add = "fenvofen.intent.action.VIDEO_ADDED";
	
	/**
	 * The values do not follow declaration order: random play is 2 and list order play is 3.
	 */
	public static final int PLAY_MODE_SINGLE_CYCLE=0;
	public static final int PLAY_MODE_LIST_CYCLE = 1;
	public static final int PLAY_MODE_LIST_ORDER_PLAY = 3;
	public static final int PLAY_MODE_RANDOM_PLAY = 2;
	
	public static final String COMPAREACTION="fenvofen.intent.action.RECORD_COMPARE";
	public static final String SETTINGACTION="fenvofen.intent.action.RECORD_SETTING";
	public static final String CHECKED = "CHECKED";
	public static final int SETTINGFLAG = 0;
	public static final int COMPAREFLAG = 1;
	
	
	public static final String playModel="playModel";
	public static final String recordType="recordType";
	public static final String recordUrl="recordUrl";
	public static final String recordPrompt="recordPrompt";
	public static final String controlCommand = "controlCommand";
	public static final String channelCommand="channelCommand";
	public static final String softwareCommand="softwareCommand";
	public static final String fromType = "fromType";
	public static final String fileName = "fileName";
	public static final String filePath = "filePath";
	public static final String fileImage = "fileImage";
	public static final String isHide = "isHide";
	public static final String fileListCount = "fileListCount";
	
	// GB2312 section/position boundaries used to map a character to its pinyin initial
	static int GB_SP_DIFF = 160;
    /**
     * Holds 24 boundaries that form 23 consecutive ranges; range i runs from entry i up to entry i
     * + 1 and maps to firstLetter[i], so the loop in convert depends on this array being one
     * longer than firstLetter.
     */
    static int[] secPosValueList = { 1601, 1637, 1833, 2078, 2274, 2302, 2433,
            2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086,
            4390, 4558, 4684, 4925, 5249, 5600 };
    /**
     * 23 letters; i, u and v have no entry, so convert never returns them from this table.
     */
    static String[] firstLetter = { "a", "b", "c", "d", "e", "f", "g", "h",
            "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "w", "x",
            "y", "z" };
   
    
    /**
     * Turns a zero-based index into a one-based number padded to three digits: 0 gives "001", 8
     * gives "009", 9 gives "010", 98 gives "099", 99 gives "100", and larger values are left
     * unpadded.
     */
    public static String changeNumber(int num){
		String number;
		if(num<9){
			number = "00"+(num+1);
		}else if(num>=9&&num<99){
			number = "0"+(num+1);
		}else{
			number = (num+1)+"";
		}
		
		return number;
	}
   
    /**
     * Sorts the list in place in descending order of the value under key: sortOrder 0 compares
     * Long values, and any other value compares Strings ignoring case. Every map must hold a
     * non-null value of that type under key, or the comparator throws.
     */
    public static void SortList(List<HashMap<String,Object>> list,String key,int sortOrder){
    	
    	if(sortOrder == 0){
	    	MyComparator comparator = new MyComparator(key);
	    	Collections.sort(list,comparator);
    	}else{
    		MyStringComparator stringcomparator = new MyStringComparator(key);
	    	Collections.sort(list,stringcomparator);
    	}
    }
    
    /**
     * Upper-cases only the first character, so "play" becomes "Play"; an empty string makes
     * substring throw.
     */
    public static String changeFirstWord(String oldLetter){
    	String first = oldLetter.substring(0, 1);
    	oldLetter =first.toUpperCase()+oldLetter.substring(1);
		return oldLetter;
		
    }
    
    
  /**
   * Reads the first two GBK bytes of ch as one unsigned 16-bit number; for example, bytes 0xB0 and
   * 0xA1 give 0xB0A1. Single-byte characters and encoding failures give 0.
   */
  private  static int gbValue(String ch) {

        try {

            int gbValue = 0;

            String str = new String();

            str += ch;

            byte[] bytes = str.getBytes("GBK");

            if (bytes.length < 2)

            {

                return 0;

            }

            // The masks are needed because bytes are signed: without & 0xff a byte such as 0xA1
            // would sign-extend and corrupt the high part.
            gbValue = (bytes[0] << 8 & 0xff00) + (bytes[1] & 0xff);

            return gbValue;

        } catch (Exception e) {

            return 0;

        }

    }

    
    /**
     * Takes the last "/" segment and, only when it contains ".txt", strips that text and undoes
     * formatFileName, so ".../vol&co;up.txt" gives "vol:up". Any other path, or an empty one,
     * gives "".
     */
    public static String getCommandByPath(String filePath){
    	
		if(!filePath.equals("")){
			String[] pathAry = filePath.split("/");
			int pathL = pathAry.length;
			// split drops trailing empty strings, so a path made only of slashes yields an empty
			// array; this check guards the index below.
			if(pathL>0){
				String txtName = pathAry[pathL-1];
				if(txtName.indexOf(".txt")>-1){
					txtName = txtName.replace(".txt", "");
					txtName = reFormatFileName(txtName);
					return txtName;
				}
				
			}
		}
		
		return "";
    }
    
    /**
     * time is a count of seconds as text. It is scaled to milliseconds and formatted in the
     * device's default time zone, and non-numeric text throws NumberFormatException.
     */
    public static String fromtTime(String time){ 
      SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd"); 
      String t =  format.format(new Date(Long.parseLong(time)*1000L)); 
      return  t;
     }
    
    /**
     * True only when three things hold: the path contains "http", the decoded path is non-empty,
     * and the temp file named through FileUtil.covertTempUrl with suffix does not exist yet. Local
     * paths always give false.
     */
    public static boolean isAddToDownLoad(String path,String suffix){
    	boolean isAdd = false;
    	if(path.indexOf("http")>-1){
			String tempUrl = getFilePathFromBase64(path);
			if(tempUrl!=null && !tempUrl.equals("")){
				tempUrl = FileUtil.covertTempUrl(tempUrl,suffix);
		    	File temFile = new File(tempUrl);
		    	if(!FileUtil.isFileExit(temFile)){
		    		isAdd = true;
		    	}
			}
		}else{
			isAdd = false;
		}
    	return isAdd;
    }
    
    /**
     * Codes other than 401, 402, 403 and 503 give an empty string.
     */
    public static  String getErrorInfo(int erroeCode){
    	String errorInfo = "";
		switch(erroeCode){
			case 401:
				errorInfo = "Nerwork Exception!";
				break;
			case 402:
			case 403:
				errorInfo = "Server Exception!!";
				break;
			case 503:
				errorInfo = "Command execute failed!!";
				break;
			default:
				break;
		}
		return  errorInfo;
    }
    
    // The segment after video/audio/image/download is a Base64-encoded path
    public static String getFilePathFromBase64(String path){
    	if(path.indexOf("http")>-1){
    		String tmp = path.replaceAll("^.*(video|audio|image|download)/", "");
    		// Removing tmp from the full path leaves only the prefix. If no marker segment is
    		// present, the regex does not match, tmp is the whole path and the prefix becomes
    		// empty.
    		String http = path.replace(tmp, "");
    		try{
				tmp = new String(Base64.decode(tmp, Base64.NO_WRAP));
			}catch(Exception e){
				
			}
    		path = http+tmp;
    	}
    	return path;
    }
    
    /**
     * Decodes the same way as getFilePathFromBase64 but returns only the decoded path, without the
     * URL prefix; non-http input is returned as given.
     */
    public static String getDeletePathFromBase64(String path){
    	if(path.indexOf("http")>-1){
    		String tmp = path.replaceAll("^.*(video|audio|image|download)/", "");
    		try{
				tmp = new String(Base64.decode(tmp, Base64.NO_WRAP));
			}catch(Exception e){
				
			}
    		path = tmp;
    	}
    	return path;
    }
    
	// Escapes characters that are not allowed in file names
	public static String formatFileName(String fileName){
		// Each contains test looks at the original name while the replacements accumulate in
		// newFileName. The escape tokens contain only '&', letters and ';', so a later step never
		// alters an earlier token.
		String newFileName = fileName;
		if (fileName.contains("\\")) {
			// The regex "\\\\" matches one backslash; *, | and ? below are escaped too because
			// they are regex metacharacters.
			newFileName = newFileName.replaceAll("\\\\", "&fs;");
		}
		
		if (fileName.contains("/")) {
			newFileName = newFileName.replaceAll("/", "&bs;");
		}
		
		if (fileName.contains(":")) {
			newFileName = newFileName.replaceAll(":", "&co;");
		}
		
		if (fileName.contains("*")) {
			newFileName = newFileName.replaceAll("\\*", "&as;");
		}
		
		if (fileName.contains("\"")) {
			newFileName = newFileName.replaceAll("\"", "&ss;");
		}
		
		if (fileName.contains("<")) {
			newFileName = newFileName.replaceAll("<", "&it;");
		}
		
		if (fileName.contains(">")) {
			newFileName = newFileName.replaceAll(">", "&gt;");
		}
		
		
		if (fileName.contains("|")) {
			newFileName = newFileName.replaceAll("\\|", "&ls;");
		}
		
		if (fileName.contains("?")) {
			newFileName = newFileName.replaceAll("\\?", "&qs;");
		}
		
		return newFileName;
		
	}
	// Reverses formatFileName
	public static String reFormatFileName(String fileName){
		// Each token is searched for in the original string. In replacement arguments a backslash
		// escapes the next character, so "\\\\" writes one backslash and "\\*", "\\|" and "\\?"
		// write the bare character.
		String newFileName = fileName;
		if (fileName.contains("&fs;")) {
			newFileName = newFileName.replaceAll("&fs;", "\\\\");
		}
		
		if (fileName.contains("&bs;")) {
			newFileName = newFileName.replaceAll("&bs;", "/");
		}
		
		if (fileName.contains("&co;")) {
			newFileName = newFileName.replaceAll("&co;", ":");
		}
		
		if (fileName.contains("&as;")) {
			newFileName = newFileName.replaceAll("&as;", "\\*");
		}
		
		if (fileName.contains("&ss;")) {
			newFileName = newFileName.replaceAll("&ss;", "\"");
		}
		
		if (fileName.contains("&it;")) {
			newFileName = newFileName.replaceAll("&it;", "<");
		}
		
		if (fileName.contains("&gt;")) {
			newFileName = newFileName.replaceAll("&gt;", ">");
		}
		
		if (fileName.contains("&ls;")) {
			newFileName = newFileName.replaceAll("&ls;", "\\|");
		}
		
		
		if (fileName.contains("&qs;")) {
			newFileName = newFileName.replaceAll("&qs;", "\\?");
		}
		
		return newFileName;
		
	}
	/**
	 * Returns everything before the last "/", so "a/b/c.mp3" gives "a/b" and "/c.mp3" gives ""; a
	 * string with no "/" also gives "".
	 */
	public static String splitUrl(String url) {
    	String path = "";
    	if (url.indexOf("/")>-1) {
			path = url.substring(0,url.lastIndexOf("/"));
    	}
		return path;
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone and locale.
	 */
	public static  String covertLongTimeToDate(long timeMillis) {
		SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	    String t =  format.format(new Date(timeMillis)); 
	    return  t;
	}
	
	/**
	 * Returns the last "/" segment; split drops trailing slashes, so "a/b/" gives "b".
	 */
	public static String getFileName(String realPath) {
		if (!realPath.equals("")) {
			String[] pathAry = realPath.split("/");
			return pathAry[pathAry.length - 1];
		}else {
			return "";
		}
		
	}
	
	// Returns the upper-case pinyin initial of a Chinese character, or the input itself for single-byte characters
	public static String convert(String ch) {
        // Upper-casing first makes ASCII letters come back as capitals through the single-byte
        // branch.
        ch = ch.toUpperCase();

        String result = "-";

        int gb = 0;

        // If GB2312 were unsupported, this zero-filled array would remain; the two-byte branch
        // would then compute 9696, find no range and yield "-".
        byte[] bytes = new byte[2];

        try {

            bytes = ch.getBytes("GB2312");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        // Only the first two bytes are used, so for a longer string only the first character
        // decides the letter.
        if (bytes.length > 1) {
            for (int i = 0; i < bytes.length; i++) {

                // Compound assignment narrows back to a signed byte, which still gives the
                // unsigned difference: 0xB0 is -80 as a byte, -80 - 160 = -240, and narrowing
                // wraps it to 16, the same as 176 - 160.
                bytes[i] -= GB_SP_DIFF;

            }

            // For example, bytes 0xB0 and 0xA1 become 16 and 1, so gb is 1601; that falls in the
            // first range [1601, 1637) and gives "a".
            gb = bytes[0] * 100 + bytes[1];

            // Checks the 23 ranges as pairs i and i + 1 of the 24 boundaries; values below 1601,
            // or at 5600 and above, keep "-".
            for (int i = 0; i < 23; i++)

            {

                if (gb >= secPosValueList[i] && gb < secPosValueList[i + 1]) {

                    result = firstLetter[i];

                    break;

                }

            }

            return result.toUpperCase();

        } else

        {

            return ch;

        }

    }
	
	/**
	 * Parses a video favourite string back into a map. It needs at least 13 fields; otherwise, or
	 * for an empty string, it returns null. videoSelected is always set to true whatever the
	 * stored field says.
	 */
	public static HashMap<String, Object> setVideoFavInfo(String favInfo) {
		HashMap<String, Object> map = null;
		if (!favInfo.equals("")) {
			// split discards trailing empty fields, so a record whose last fields are empty would
			// fail the length check. That is why getVideoFavInfo writes "0" for an empty album,
			// keeping the last field non-empty.
			String[] favInfoAry = favInfo.split(splitSgin);
			if (favInfoAry !=  null && favInfoAry.length >12) {
				map = new HashMap<String, Object>();
				String path = favInfoAry[videoPathIndex];
				map.put(videoPath, path);
				map.put(videoTime, favInfoAry[videoTimeIndex]);
				map.put(videoName, favInfoAry[videoNameIndex]);
				map.put(videoType, favInfoAry[videoTypeIndex]);
				map.put(videoSize, favInfoAry[videoSizeIndex]);
				String imgPath = path;
				try {
					imgPath = favInfoAry[videoImageIndex];
				}catch(Exception e) {
					imgPath = path;
				}
				
				map.put(videoImage, imgPath);
				map.put(videoSelected, true);
				map.put(videoTitle, favInfoAry[videoTitleIndex]);
				map.put(videoArtist, favInfoAry[videoArtistIndex]);
				map.put(videoLanguage, favInfoAry[videoLanguageIndex]);
				map.put(videoReslution, favInfoAry[videoReslutionIndex]);
				map.put(videoReleaseDate, favInfoAry[videoReleaseDateIndex]);
				map.put(videoAlbum, favInfoAry[videoAlbumIndex]);
			}
				
		}
		return map;
	}
	
	/**
	 * Parses a music favourite in the field order of the song...Index constants; empty input gives
	 * null. In the result, SONG_TYPE is always false and SELECTED always true.
	 */
	public static HashMap<String, Object> setMusicFavInfo(String favInfo) {
		HashMap<String, Object> map = null;
		if (!favInfo.equals("")) {
			String[] favInfoAry = favInfo.split(splitSgin);
			if (favInfoAry !=  null && favInfoAry.length >3) {
				map = new HashMap<String, Object>();
				String path = favInfoAry[songPathIndex];
				map.put(SONG_PATH, path);
				map.put(SONG_NAME, favInfoAry[songNameIndex]);
				map.put(SONG_DISPLAY_NAME, favInfoAry[songDisPlayNameIndex]);
				map.put(SONG_TIME, favInfoAry[songTimeIndex]);
				map.put(SONG_TYPE, false);
				map.put(SELECTED, true);
				map.put(ARTIST, favInfoAry[songArtIndex]);
				map.put(SONG_DURATION, favInfoAry[songDurationIndex]);
				
			}
				
		}
		return map;
	}
	
	/**
	 * Builds a music favourite string in the order setMusicFavInfo reads it. Missing name fields
	 * become "", a missing time becomes "0" and a missing artist becomes "unknow".
	 */
	public static String getMusicFavInfo(HashMap<String, Object> favMap) {
		StringBuffer favStringBuffer = new StringBuffer();
		favStringBuffer.append(favMap.get(SONG_PATH)+splitSgin);
		favStringBuffer.append((favMap.get(SONG_NAME)==null?"":favMap.get(SONG_NAME))+splitSgin);
		favStringBuffer.append((favMap.get(SONG_DISPLAY_NAME)==null?"":favMap.get(SONG_DISPLAY_NAME)) +splitSgin);
		favStringBuffer.append((favMap.get(SONG_TIME)==null?"0":favMap.get(SONG_TIME))+splitSgin);	
		favStringBuffer.append((favMap.get(ARTIST)==null?"unknow":favMap.get(ARTIST)) +splitSgin);
		favStringBuffer.append((favMap.get(SONG_DURATION)==null?0:favMap.get(SONG_DURATION)+splitSgin));
		
		return favStringBuffer.toString();
	}
	
	/**
	 * Builds the 13-field video record read by setVideoFavInfo, with no trailing separator.
	 * Missing fields get "" or "0", and videoSelected defaults to true.
	 */
	public static String getVideoFavInfo(HashMap<String, Object> favMap) {
		StringBuffer favStringBuffer = new StringBuffer();
		favStringBuffer.append(favMap.get(videoPath)+splitSgin);
		favStringBuffer.append((favMap.get(videoTime)==null?"0":favMap.get(videoTime)) +splitSgin);
		favStringBuffer.append((favMap.get(videoName)==null?"":favMap.get(videoName))+splitSgin);
		favStringBuffer.append((favMap.get(videoType)==null?"":favMap.get(videoType)) +splitSgin);
		favStringBuffer.append((favMap.get(videoSize)==null?"0":favMap.get(videoSize)) +splitSgin);
		favStringBuffer.append((favMap.get(videoImage)==null?"":favMap.get(videoImage)) +splitSgin);
		favStringBuffer.append((favMap.get(videoSelected)==null?true:favMap.get(videoSelected))+splitSgin);
		favStringBuffer.append((favMap.get(videoTitle)==null?"":favMap.get(videoTitle)) +splitSgin);
		favStringBuffer.append((favMap.get(videoArtist)==null?"":favMap.get(videoArtist)) +splitSgin);
		favStringBuffer.append((favMap.get(videoLanguage)==null?"":favMap.get(videoLanguage)) +splitSgin);
		favStringBuffer.append((favMap.get(videoReslution)==null?"":favMap.get(videoReslution)) +splitSgin);
		favStringBuffer.append((favMap.get(videoReleaseDate)==null?"0":favMap.get(videoReleaseDate)) +splitSgin);
		favStringBuffer.append((favMap.get(videoAlbum)==null||favMap.get(videoAlbum).equals("")?"0":favMap.get(videoAlbum)));
		return favStringBuffer.toString();
	}
	
	/**
	 * Expects four fields: name, image, count and stbMacAddr. The count must be an integer text,
	 * or parseInt throws NumberFormatException.
	 */
	public static HashMap<String, Object> setPhotoFavInfo(String favInfo) {
		HashMap<String, Object> map = null;
		if (!favInfo.equals("")) {
			String[] favInfoAry = favInfo.split(splitSgin);
			if (favInfoAry !=  null) {
				map = new HashMap<String, Object>();
				String fileName = favInfoAry[0];
				String fileImage = favInfoAry[1];
				String fileCoutn = favInfoAry[2];
				String stbMacAddr = favInfoAry[3];
				int count = Integer.parseInt(fileCoutn);
				
				map.put(StringsUtil.fileName, fileName);
				map.put(StringsUtil.fileImage, fileImage);
				map.put(StringsUtil.fileListCount, count);
				map.put("stbMacAddr", stbMacAddr);
			}
				
		}
		return map;
	}
	
	/**
	 * Writes the four-field record read by setPhotoFavInfo, with a trailing separator. fileName
	 * and listCount come from the arguments rather than favMap, and the last field is the current
	 * value of SparkRemoteControlService.stbMacAddr.
	 */
	public static String getPhotoFileFavInfo(HashMap<String, Object> favMap,String fileName,int listCount) {
		StringBuffer favStringBuffer = new StringBuffer();
		favStringBuffer.append(fileName+splitSgin);
		favStringBuffer.append(favMap.get(StringsUtil.fileImage)+splitSgin);
		favStringBuffer.append(listCount+splitSgin);
		favStringBuffer.append(SparkRemoteControlService.stbMacAddr +splitSgin);
		
		return favStringBuffer.toString();
	}
	
	/**
	 * Works like getDeletePathFromBase64 but without the http test: any path is stripped up to the
	 * last marker segment and decoded, falling back to the stripped text if decoding throws.
	 */
	public static String getRealPath(String path) {
		String tmp = path.replaceAll("^.*(video|audio|image|download)/", "");
		try{
			tmp = new String(Base64.decode(tmp, Base64.NO_WRAP));
		}catch(Exception e){
			
		}
		return tmp;
	}
	
	/**
	 * Same as getFileName but without the empty-string branch; "" splits to [""] and so still
	 * returns "".
	 */
	public static String getFileNameByPath(String tmp){
		String[] tmpAry = tmp.split("/");
		return tmpAry[tmpAry.length-1];
	}
	
	/**
	 * Starts the reachability check on a background thread and returns false at once, without
	 * waiting for it to finish.
	 */
	public static boolean isCanPlayFav(Set<String> favList) {
		ThreadForFav favThread = new ThreadForFav(favList);
		favThread.start();
		return false;
	}
	
	/**
	 * Maps a backup result code string to a string resource id. Unlisted codes give the
	 * unknown-error message, and non-numeric text throws NumberFormatException.
	 */
	public static int getErrorMessageByCode(String resultCode) {
		int messageResources = R.string.backup_unknow_erorr;
		int errorCode = Integer.parseInt(resultCode);
		switch(errorCode) {
		case 400:
			messageResources = R.string.backup_connect_erorr;
			break;
		case 403:
			messageResources = R.string.backup_disk_error;
			break;
		case 404:
			messageResources = R.string.backup_disk_error_notfound;
			break;
		case 405:
			messageResources = R.string.backup_usb_erorr;
			break;
		default :
			break;
		}
		return messageResources;
	}

	// Checks which favourite paths are still reachable (HTTP HEAD for URLs, existence for local files)
	public static class ThreadForFav extends Thread{
		/**
		 * Holds the caller's set itself, so run iterates it on this thread while the caller may
		 * still hold it.
		 */
		private  Set<String> paths;
		public ThreadForFav(Set<String> allPath) {
			paths = allPath;
		}
		
		@Override
		public void run(){
			// Collects the paths that pass the check, in a set local to run.
			Set<String> videoFavTemp = new HashSet<String>();
			if(paths!=null && paths.size()>0){
				for(String path : paths){
					// Any path containing "http" is treated as a URL, and everything else as a
					// local file path.
					if (path.indexOf("http") > -1) {
						try {
							URL url = new URL(path);
							if (url != null) {
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								// HEAD fetches only the status line and headers, not the media
								// body; only status 200 counts as reachable.
								conn.setRequestMethod("HEAD");
								conn.connect();
								int code = conn.getResponseCode();
								if (code == 200) {
									videoFavTemp.add(path);
								}
							}
						} catch (Exception e) {
							// A failure on one URL is printed, and the loop moves on to the next
							// path.
							e.printStackTrace();
						}
					}else {
						File file = new File(path);
						if (file.exists()) {
							videoFavTemp.add(path);
						}
					}
				}
			}
		}
	}
	
	 /**
	  * Reverses compareToIgnoreCase to sort Strings in descending order, Z before A; a null value
	  * throws NullPointerException.
	  */
	 private static class MyStringComparator implements Comparator<HashMap<String, Object>>{
			private String mKey = "";
			public MyStringComparator(String mKey){
				this.mKey = mKey;
			}

			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {

				String obj1 = (String) lhs.get(mKey);
				String obj2 = (String) rhs.get(mKey);
				 int result = obj1.compareToIgnoreCase(obj2);
				 if(result < 0){
					 return 1;
				 }else if(result > 0){
					 return -1;
				 }else{
					 return 0;
				 }
			}
			 
	 }
	 
	 /**
	  * Sorts Long values in descending order, largest first. Unboxing a missing value throws
	  * NullPointerException, and a non-Long value throws ClassCastException at the cast.
	  */
	 private static class MyComparator implements Comparator<HashMap<String, Object>>{
			private String mKey = "";
			public MyComparator(String mKey){
				this.mKey = mKey;
			}

			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {

				Long obj1 = (Long) lhs.get(mKey);
				Long obj2 = (Long) rhs.get(mKey);
				 if(obj1 < obj2){
					 return 1;
				 }else if(obj1 > obj2){
					 return -1;
				 }else{
					 return 0;
				 }
			}
			 
	 }
}
