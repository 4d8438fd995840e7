/*
 * Fetches a screenshot image from a URL supplied by the shared controller and shows it, and lets
 * the user save or share it as a JPEG. getImg downloads and decodes on a background thread into
 * the shared field bm, then signals handler. The handler runs on the thread that created it, the
 * UI thread here, and puts bm into the image view. The save and share buttons both go through
 * saveBitmap, and they act only while bm is non-null.
 */
package com.fenvofen.sm.extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.FileUtil;
import com.fenvofen.sm.util.ScanFile;
import com.fenvofen.sm.view.SparkMobileActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotActivity extends Activity implements SparkMobileActionBar.OnActionBarClickListener{
	private static final String TAG = "ScreenshotActivity";
	private ImageView imageView;
	private Button refreshBtn, saveBtn, shareBtn;
	private SparkController mController;
	private Context mContext;
	String strUrl;
	/**
	 * Holds the last decoded screenshot. The download thread writes it, and the UI thread reads it
	 * in the handler and in saveBitmap.
	 */
	Bitmap bm;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.extra_screenshot_main);
		setUpView();
	}

	private void setUpView() {
		bm = null;
		SparkMobileActionBar actionBar = (SparkMobileActionBar)findViewById(R.id.extraScreenshotActionBar);
		actionBar.setViewResource(getString(R.string.extra_screenshot_title), 0);
		imageView = (ImageView)findViewById(R.id.extraScreenshot);
		refreshBtn = (Button)findViewById(R.id.extraRefreshBtn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getImg();
			}
		});
		saveBtn = (Button)findViewById(R.id.extraSaveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bm != null){
					saveBitmap(true);
				}
			}
		});
		shareBtn = (Button)findViewById(R.id.extraShareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bm != null){
					saveBitmap(false);
				}				
			}
		});
		
		mController = SparkRemoteControlService.getController(this);
		// The URL is read once here, and every refresh reuses it.
		strUrl = mController.getScreenShotUrl();
		
		// The handler is created before the first getImg call, so the download thread always has a
		// handler to signal.
		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "msg = " + msg);
                imageView.setImageBitmap(bm);
            }
        };
		getImg();
	}

	void getImg() {
        new Thread() {
            public void run() {
            	InputStream in = null;
            	try {
                    URL url = new URL(strUrl);
                    in = url.openStream();
                    // decodeStream returns null for data it cannot decode, which clears bm. If
                    // opening the stream throws, bm keeps its previous value.
                    bm = BitmapFactory.decodeStream(in);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}finally{
            		try {
            			if(null !=in){
                			in.close();
                		}	
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            	
                // The message is sent whether or not the download worked, so the image view is
                // refreshed with whatever bm now holds.
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

	@Override
	public void onActionBarBackViewClick() {
		finish();
	}

	@Override
	public void onActionBarMenuViewClick() {
		
	}
	
	public void saveBitmap(boolean isToast){
		// The output folder sits under the path from FileUtil.getSDPath() and is created with its
		// parents if missing.
		String dir = FileUtil.getSDPath() + "/sparkmobile/screenshot/";
		File dirSD = new File(dir);
		if(!dirSD.exists()){
			dirSD.mkdirs();
		}
		
		Date date = new Date();
		// File names have one-second resolution, so a capture at 15:04:05 gives a name ending in
		// _150405.jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String hehe = dateFormat.format(date);
		
		String filename = hehe;
		File file = new File(dir + filename + ".jpg");
		
		if(file != null){
			try{
				// If a file of that name already exists, as with a second save within the same
				// second, nothing is written, shown or shared.
				if (!file.exists()) {                    
				                    
					Log.i(TAG, "file = " + file);
					file.createNewFile();                    
				                    
					final OutputStream outStream = new FileOutputStream(file);
					try {
						// Quality 100 is the highest JPEG setting. The stream is closed in finally
						// even if compress throws.
						bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						outStream.flush();
					} finally {
						outStream.close();
					}
					// When isToast is true, the path is shown in a toast and ScanFile is asked to
					// index the file. When it is false, the file is offered through a share
					// chooser instead.
					if(isToast){
						Toast.makeText(getApplicationContext(), dir+filename+".jpg", Toast.LENGTH_SHORT).show();
						ScanFile scanFile = new ScanFile(mContext);
						scanFile.fileScan(file.getPath());
					}else {
						Uri uri = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(intent, getString(R.string.extra_share_pictures)));
						
					}
				}
			}catch(Exception e){
				// Any failure while creating, writing or sharing the file is only printed.
				e.printStackTrace();
			}
		}
	}

}
