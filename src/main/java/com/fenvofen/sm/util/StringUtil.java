package com.fenvofen.sm.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A easy tool collection of string processing.
 */
public class StringUtil {

    /* charset for encoding and decoding */
    private static final String CHARSET = "utf-8";

    /* json convert class member define, convert other feilds to '__data_count__' and '__original_data__' */
    public static final String COUNT_NAME = "__data_count__";
    public static final String PATH_NAME = "__original_data__";
    
    public static final String TOTAL_COUNT_NAME = "__data_total_count__";

    /**
     * if null string come in, return "".
     * @param str
     *                        Argument <i>str</i> can be null or a string, usually null.
     * @return if <i>str</i> is null, return a empty string ("").
     */
    public static String nullToEmpty(String str) {
        return (str == null) ? "" : str;
    }

    /**
     * Field value for a media JSON row: a null column becomes "", so the key stays in the
     * object (JSONObject.put drops a null value) and readers' getString finds it.
     * @param str
     *                        Argument <i>str</i> is a column value, may be null.
     * @return <i>str</i> unchanged, or "" when it is null.
     */
    public static String f(String str) {
        return nullToEmpty(str);
    }

    /**
     * Generate a 32-character MD5 hex string from the current time.
     * @return MD5 encrypt random string
     */
    public static String getRandomString() {
        String reval = "";
        String strAll = new Date().getTime() + "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(strAll.getBytes(CHARSET));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                if ((b & 0xff) < 0x10) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString((b & 0xff)));
            }
            reval = builder.toString();
        } catch (Exception e) {
        }

        return reval;
    }

    /**
     * copy file.
     * @param srcFile
     *            Argument <i>srcFile</i> is the source <i>File</i>.
     * @param dstFile
     *            Argument <i>dstFile</i> is the destina <i>File</i>.
     * @throws IOException
     *             If the first byte cannot be read for any reason other
     *             than the end of the file, if the input stream has been
     *             closed, or if some other I/O error occurs.
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(srcFile));

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
            if (inBuff != null)
                inBuff.close();
            if (outBuff != null)
                outBuff.close();
        }
    }

    /**
     * get a request line's URI.
     * 
     * @param request
     *            request include a uri, e.g:http://localhost/cgi-bin?cmd=getgroup&path=/mnt/sdcard
     * @return e.g:/cgi-bin?cmd=getgroup&path=/mnt/sdcard
     * @throws IOException
     */
    public static String getRequestLine(HttpRequest request) throws IOException
    {
    	return URLDecoder.decode(request.getRequestLine().getUri().replaceAll("\\+", "%2B"), CHARSET);
    }

    /**
     * Get media query information according to limit and offset.
     * 
     * @param data
     *             Data filed string.
     * @param limit
     *             How much information to query.
     * @param offset
     *             The offset of the data to query.
     * @return
     *             The media query information according to limit and offset.
     */
	public static String getQueryExtend(String data, int limit, int offset) {
		data += " DESC ";
		if (limit >= 0) {
			data += " limit " + limit;
			if(offset >= 0)
				data += " offset " + offset;
		}
	
		return data;
	}
	
    /**
     * Determines whether the string is valid.
     * 
     * @param str
     *            Argument <i>str</i> is the string.
     * @return Returns <code>true</code>  if the str not equal null or "null" and the str is not empty string.
     */
	public static boolean strNotNull(String str) {
		return (str != null) && (str.compareTo("") != 0) && (str.compareTo("null") != 0);
	}

    /**
     * Convert multiple objects of the same directory
     * to the directory name object, increased as a folder
     * attribute size.This function is used to get list only
     * Folder function
     * 
     * @param jaOld 
     *        Argument <i>jaOld</i> is the convert <i>JSONArray</i>.
     * @return Returns the array that was converted.
     *  */
    public static JSONArray convertCategory(JSONArray jaOld) {
        if (null == jaOld) {
            return new JSONArray();
        }

        ArrayList<String>     pathArrList  = new ArrayList<String>();
        ArrayList<Integer>    countArrList = new ArrayList<Integer>();
        ArrayList<JSONObject> jobjArrList  = new ArrayList<JSONObject>();
        for (int i = 0; i < jaOld.length(); ++i) {
            try {
                JSONObject jo = jaOld.getJSONObject(i);

                // Strip the file name to get the parent folder path.
                String path = jo.getString(PATH_NAME).replaceAll("[^/]*$", "");

                if (pathArrList.contains(path)) {
                    int index = pathArrList.indexOf(path);
                    int count = countArrList.get(index) + 1;
                    // update
                    countArrList.set(index, count);
                } else {
                    // new separate
                    int count = pathArrList.size();
                    pathArrList.add(count, path);
                    countArrList.add(count, 1);
                    jobjArrList.add(count, jo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // construct the result.
        int count = pathArrList.size();
        JSONArray jaNew = new JSONArray();
        for (int i = 0; i < count; ++i) {
            try {
                JSONObject jo = jobjArrList.get(i);
                jo.put(PATH_NAME, pathArrList.get(i));
                jo.put(COUNT_NAME, countArrList.get(i));
                jaNew.put(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jaNew;
    }

    /**
     * When the string contained "'" then convert one "'" to two "'"
     * for SQL query statements support.
     * 
     * @param str 
     *        Argument <i>str</i> is string to converted.
     * @return  converted <i>str</i>.
     */
    public static String convertBadSqlChar(String str) {
        if (str == null) {
            return null;
        } else {
            return str.replaceAll("'", "''");
        }
    }

    /**
     * Collection elements add separator.
     * @param array
     *                         Argument <i>array</i> is the array.
     * @param separator Argument <i>separator</i> is the separator string.
     * @return the string after collection have added separator.
     */
    public static <T> String join(T[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        if (null == array || array.length == 0) {
            return null;
        }

        for (T t : array) {
            sb.append(t).append(separator);
        }

        sb.delete(sb.length() - separator.length(), sb.length());
        return sb.toString();
    }

    /**
     * 
     * judge whether the folder
     * is a need to categorize outcome.
     * 
     * @param s - Input
     * @return boolean b
     */
    public static Boolean isListFolder(String s) {
        return s.contains(PATH_NAME) && s.contains(COUNT_NAME);
    }

    public static String getQueryFolder(String s) {
        String rtn = null;
        try {
            JSONArray ja = new JSONArray(s);
            if (ja.length() != 0)
                rtn = ja.getJSONObject(0).getString(PATH_NAME).replaceFirst("[^/]*$", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rtn;
    }
}
