package com.fenvofen.sm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ScanFile
{
    /**
     * Data member
     */
    private int      currentDepth = 0;      // current depth of folder
    private Context  mContext;              // application context pointer

    /**
     * Class constructor.
     * 
     * @param c
     *        Argument <i>c</i> is the application context pointer.
     */
    public ScanFile(Context c) {
        mContext = c;
    }
    
    /**
     * Scan a media file. And save information to media database.
     * 
     * @param file 
     *        Argument <i>file</i> is the file absolute path.
     */
    public void fileScan(String file)
    {
        Uri data = Uri.fromFile(new File(file));
        
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    /**
     * Scan a folder. And save information to media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the folder absolute path.
     */
    public void folderScan(String path) {
        folderScan(path, -1);
    }
    
    /**
     * Scan a folder. And save information to media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the folder absolute path.
     * @param depth
     *        Argument <i>depth</i> is the maximum folder depth, unlimited if not positive.
     */
    public void folderScan(String path, int depth)
    {
        if ((depth > 0) && (depth <= currentDepth)) {
            return;
        }

        File file = new File(path);
        if (file.isDirectory())
        {
            File[] array = file.listFiles();
            if (null != array)
            {
                for (int i = 0; i < array.length; i++)
                {
                    File f = array[i];
                    String fileName = f.getName();

                    if (fileName.startsWith(".")) {
                        continue;
                    }

                    if (f.isFile())
                    {
                        fileScan(f.getAbsolutePath());
                    }
                    else
                    {
                        currentDepth++;
                        folderScan(f.getAbsolutePath(), depth);
                        currentDepth--;
                    }
                }
            }
        }
    }
    
    /**
     * Delete a media file information from media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the file absolute path.
     */
    public void deleteMediaFile(String path) {
        deleteVideoFile(path);
        deleteAudioFile(path);
        deleteImageFile(path);
    }
    
    /**
     * Delete a video file information from media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the file absolute path.
     */
    public void deleteVideoFile(String path) {
        String data = StringUtil.convertBadSqlChar(path);
        mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " ='" + data + "'", null);
    }
    
    /**
     * Delete a audio file information from media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the file absolute path.
     */
    public void deleteAudioFile(String path) {
        String data = StringUtil.convertBadSqlChar(path);
        mContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " ='" + data + "'", null);
    }
    
    /**
     * Delete a image file information from media database.
     * 
     * @param path 
     *        Argument <i>path</i> is the file absolute path.
     */
    public void deleteImageFile(String path) {
        String data = StringUtil.convertBadSqlChar(path);
        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " ='" + data + "'", null);
    }
}
