/*
 * Turns JSON arrays of photo records into lists of string-keyed maps for display, and keeps a
 * per-name favourites list in SharedPreferences. getFileList and getDataList read the same core
 * fields with the same fallbacks, and getFileList also records a count, a hidden flag and the
 * source type. saveNewFavData appends the given maps to seven ",.,"-terminated strings in the
 * preferences file "PhotoBeFond_" plus the name, sorting each entry into local or loaded lists;
 * setFondData reads that same file back, cuts the strings with splitFields and rebuilds maps, led
 * by an add-button entry.
 */
package com.fenvofen.sm.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenvofen.sm.util.StringsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGetListClass {
    public static List<HashMap<String, Object>> addFavFileList = new ArrayList<HashMap<String, Object>>();

    /**
     * Builds one map per array element in array order and returns an empty list for a null or
     * empty array. A missing "__original_data__" or "title" makes getString throw, and the
     * exception leaves the method, so one bad record aborts the whole list.
     */
    public static List<HashMap<String, Object>> getFileList(JSONArray jsonAry, String type, Set<String> photoFilesPath) throws Exception {
        List<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
        if (jsonAry != null && jsonAry.length() > 0) {
            int len = jsonAry.length();
            for (int i = 0; i < len; i++) {
                Object jsonObj = jsonAry.opt(i);
                if (jsonObj != null) {
                    // A non-null element that is not a JSON object fails this cast with a
                    // ClassCastException.
                    JSONObject jsonObject = (JSONObject) jsonObj;
                    if (jsonObject != null) {
                        HashMap<String, Object> photoFileMap = new HashMap<String, Object>();

                        String filePath = jsonObject.getString("__original_data__");
                        photoFileMap.put("filePath", filePath);
                        // opt gives null for a missing key, so displayName and size may be stored
                        // as null here.
                        photoFileMap.put("displayName", jsonObject.opt("displayName"));
                        photoFileMap.put("size", jsonObject.opt("size"));
                        photoFileMap.put("fileName", StringsUtil.getFileNameByPath(filePath));
                        photoFileMap.put("title", jsonObject.getString("title"));
                        String thumb;
                        // The thumbnail falls back to "data". If both "thumb" and "data" are
                        // absent, the second getString throws out of the method.
                        try {
                            thumb = jsonObject.getString("thumb");
                        } catch (Exception e) {
                            thumb = jsonObject.getString("data");
                        }
                        photoFileMap.put("fileImage", thumb);
                        photoFileMap.put("isSelect", false);
                        String src;
                        // The full-size source prefers "data" and falls back to "link", so a
                        // record with only "link" still gets a bigSrc.
                        try {
                            src = jsonObject.getString("data");
                        } catch (Exception e) {
                            src = jsonObject.getString("link");
                        }
                        photoFileMap.put("bigSrc", src);
                        // Stays -1 when "__data_count__" is absent or not readable as an int,
                        // because the exception is swallowed.
                        int count = -1;
                        try {
                            count = jsonObject.getInt("__data_count__");
                        } catch (Exception e) {
                        }
                        photoFileMap.put("fileListCount", count);
                        boolean isHide = false;
                        // Matching is exact string equality against the path from
                        // "__original_data__". A null set marks nothing as hidden.
                        if (photoFilesPath != null && photoFilesPath.contains(filePath)) {
                            isHide = true;
                        }
                        photoFileMap.put("isHide", isHide);
                        photoFileMap.put("fromType", type);
                        fileList.add(photoFileMap);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Same mapping as getFileList without count, isHide or fromType. Here get is used for
     * displayName and size, so a record missing either key throws.
     */
    public static List<HashMap<String, Object>> getDataList(JSONArray jsonAry) throws Exception {
        List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        if (jsonAry != null && jsonAry.length() > 0) {
            int len = jsonAry.length();
            for (int i = 0; i < len; i++) {
                Object jsonObj = jsonAry.opt(i);
                if (jsonObj != null) {
                    JSONObject jsonObject = (JSONObject) jsonObj;
                    if (jsonObject != null) {
                        HashMap<String, Object> photoFileMap = new HashMap<String, Object>();

                        String filePath = jsonObject.getString("__original_data__");
                        photoFileMap.put("filePath", filePath);
                        photoFileMap.put("displayName", jsonObject.get("displayName"));
                        photoFileMap.put("size", jsonObject.get("size"));

                        photoFileMap.put("fileName", StringsUtil.getFileNameByPath(filePath));
                        photoFileMap.put("title", jsonObject.getString("title"));
                        photoFileMap.put("isSelect", false);

                        String thumb;
                        try {
                            thumb = jsonObject.getString("thumb");
                        } catch (Exception e) {
                            thumb = jsonObject.getString("data");
                        }
                        photoFileMap.put("fileImage", thumb);

                        String src;
                        try {
                            src = jsonObject.getString("data");
                        } catch (Exception e) {
                            src = jsonObject.getString("link");
                        }
                        photoFileMap.put("bigSrc", src);
                        dataList.add(photoFileMap);
                    }
                }
            }
        }
        return dataList;
    }

    public static void saveNewFavData(List<HashMap<String, Object>> addList, String name, Context context) {
        String loadThumbs = "";
        String loadNames = "";
        String loadUrls = "";
        String size = "";
        String localThumbs = "";
        String localNames = "";
        String localUrls = "";
        for (int f = 0; f < addList.size(); f++) {
            Map<String, Object> nowMap = addList.get(f);

            String bigSrc = (String) nowMap.get("bigSrc");
            // Only a bigSrc containing "http:" counts as loaded. Every other value, including one
            // without that exact substring, goes to the local strings. A null bigSrc throws here.
            if (bigSrc.indexOf("http:") == -1) {
                localThumbs += nowMap.get("fileImage") + ",.,";
                localNames += nowMap.get("displayName") + ",.,";
                localUrls += nowMap.get("bigSrc") + ",.,";
            } else {
                loadThumbs += nowMap.get("fileImage") + ",.,";
                loadNames += nowMap.get("displayName") + ",.,";
                loadUrls += nowMap.get("bigSrc") + ",.,";
            }
            // Sizes for local and loaded entries share one string, in the order of addList.
            size += nowMap.get("size") + ",.,";

        }
        // Must match the name setFondData builds from the same argument, or the saved entries are
        // not found.
        String fileName = "PhotoBeFond_" + name;
        SharedPreferences spNew = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String OldloadThumbs = spNew.getString("loadThumbs", "");
        String OldloadNames = spNew.getString("loadNames", "");
        String OldloadUrls = spNew.getString("loadUrls", "");
        String Oldsize = spNew.getString("size", "");
        String OldlocalThumbs = spNew.getString("localThumbs", "");
        String OldlocalNames = spNew.getString("localNames", "");
        String OldlocalUrls = spNew.getString("localUrls", "");

        SharedPreferences.Editor editorNew = spNew.edit();
        // New fields are appended after the stored ones, so repeated calls grow the list and
        // nothing removes duplicates.
        editorNew.putString("loadThumbs", OldloadThumbs + loadThumbs);
        editorNew.putString("loadNames", OldloadNames + loadNames);
        editorNew.putString("loadUrls", OldloadUrls + loadUrls);
        editorNew.putString("size", Oldsize + size);
        editorNew.putString("localThumbs", OldlocalThumbs + localThumbs);
        editorNew.putString("localNames", OldlocalNames + localNames);
        editorNew.putString("localUrls", OldlocalUrls + localUrls);

        Log.i("PhotoGetListClass", "OldlocalUrls = " + OldlocalUrls);
        Log.i("PhotoGetListClass", "localUrls = " + localUrls);

        // apply writes asynchronously, but later reads through this SharedPreferences instance
        // already see the new values.
        editorNew.apply();
    }

    /**
     * Returns a list whose first map is the add-button marker, then the local favourites, then the
     * loaded ones. With nothing stored it holds only the button.
     */
    public static List<HashMap<String, Object>> setFondData(String fn
            , Context mContext) {

        final String spname = "photo";
        SharedPreferences sp = mContext.getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        List<String> name = new ArrayList<String>();

        String favName = "PhotoBeFond_" + fn;


        SharedPreferences spFav = mContext.getSharedPreferences(favName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorFav = spFav.edit();

        String loadThumbs = spFav.getString("loadThumbs", "");
        String loadNames = spFav.getString("loadNames", "");
        String loadUrls = spFav.getString("loadUrls", "");

        String size = spFav.getString("size", "");

        String localThumbs = spFav.getString("localThumbs", "");
        String localNames = spFav.getString("localNames", "");
        String localUrls = spFav.getString("localUrls", "");


        List<HashMap<String, Object>> fondImageList = new ArrayList<HashMap<String, Object>>();

        // First entry is the "add to favourites" button
        HashMap<String, Object> plusBtnMap = new HashMap<String, Object>();
        plusBtnMap.put("favAddBtn", true);
        fondImageList.add(plusBtnMap);

        // The thumbs field sets the loop count. names, urls and sizes are read at the same index,
        // so each needs at least as many fields or the loop throws ArrayIndexOutOfBoundsException.
        if (localThumbs.length() != 0) {

            // The separator is matched literally. Empty fields are kept, and the final separator
            // adds no empty entry.
            String[] thumbs = splitFields(localThumbs);
            String[] names = splitFields(localNames);
            String[] urls = splitFields(localUrls);
            String[] sizes = splitFields(size);

            // Both local and loaded entries take sizes from index 0 of the shared size string.
            for (int l = 0; l < thumbs.length; l++) {
                HashMap<String, Object> newBefondmap = new HashMap<String, Object>();
                newBefondmap.put("type", true);
                newBefondmap.put("displayName", names[l]);
                newBefondmap.put("fileImage", thumbs[l]);
                newBefondmap.put("isLoad", false);
                newBefondmap.put("bigSrc", urls[l]);
                newBefondmap.put("size", sizes[l]);
                newBefondmap.put("isSelect", false);

                fondImageList.add(newBefondmap);
            }
        }

        // Here the urls field sets the count, and names, thumbs and sizes are read at the same
        // positions.
        if (loadUrls.length() != 0) {


            String[] urls = splitFields(loadUrls);
            String[] names = splitFields(loadNames);
            String[] thumbs = splitFields(loadThumbs);
            String[] sizes = splitFields(size);


            for (int lo = 0; lo < urls.length; lo++) {

                HashMap<String, Object> newBefondmap = new HashMap<String, Object>();
                newBefondmap.put("type", true);
                newBefondmap.put("displayName", names[lo]);
                newBefondmap.put("isLoad", true);
                newBefondmap.put("bigSrc", urls[lo]);
                newBefondmap.put("fileImage", thumbs[lo]);
                newBefondmap.put("size", sizes[lo]);
                newBefondmap.put("isSelect", false);
                fondImageList.add(newBefondmap);

            }

        }

        return fondImageList;

    }

    /**
     * Cuts a string saved by saveNewFavData back into its fields.
     */
    private static String[] splitFields(String joined) {
        String[] parts = joined.split(",\\.,", -1);
        // Example: "a,.,,.,b,.," splits to ["a", "", "b", ""], and the copy drops the last item,
        // leaving ["a", "", "b"]. An empty string splits to [""] and gives an empty array.
        return Arrays.copyOf(parts, parts.length - 1);
    }
}
