/*
 * Lets the user set up a slideshow played on a remote device through SparkController: slide
 * interval, transition mode, background music on or off, which audio file, and volume. Each
 * setting is kept as a string in the "PhotoControlSetting" preferences and restored on start.
 * onCreate runs setUpViews, then getSettingData, which restores time and mode, starts the audio
 * query and fills the mode grid. The first window focus measures the switch, sets its state and
 * asks for the volume. When the query ends, the music spinner is filled. putBackgroundMusic sends
 * nothing on its first call, whichever path makes it.
 */
package com.fenvofen.sm.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.uploadimage.LoadImage;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.SparkMobileActionBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoControlActivity extends FragmentActivity implements SparkMobileActionBar.OnActionBarClickListener, View.OnTouchListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "PhotoControlActivity";
	
	//Context And SparkController
	private Context mContext;
	private SparkController mController;
	
	/**
	 * Grid of transition-mode icons; reads settingDirection to decide which cell gets a frame.
	 */
	private PhotoShowWayAdapter mPhotoShowWayAdapter;
	
	private GridView gridView;
	/**
	 * Taken from the launching intent; a new interval is sent to the device only while this is
	 * true.
	 */
	private boolean isPlay;
	
	private ImageView switchBtn;
	private LinearLayout switchLayout;
	private TextView offText;
	private TextView onText;
	private SeekBar seekBarTimeLayout;
	private SeekBar seekBarVolumnLayout;
	/**
	 * Switch layout position and size, recorded once in onWindowFocusChanged; a width of 0 means
	 * not measured yet.
	 */
	private int switchLayoutLeft = 0;
	private int switchLayoutHeight;
	private int switchLayoutWidth = 0;
	/**
	 * True while background music is on; putBackgroundMusic sends nothing unless it is set.
	 */
	private boolean isSwitchOn;
	private boolean isFirstSelect = true;
	private int nowMusicCount;
	
	/**
	 * Slide interval in seconds, 5 or more, derived from the time seek bar.
	 */
	private int seekBarTime;
	
	private SharedPreferences.Editor editorList;
	private int serverPort;
	private SharedPreferences spSetting;
	/**
	 * Ratio between volume seek bar progress and device volume, set to 6 in setUpViews.
	 */
	private int average;
	private Canvas mCanvas;
	private Bitmap showBitmap;
	private Paint paint;
	private Spinner spinner;
	private String[] itemsName;
	private String[] itemsUrl;
	/**
	 * Settings as read from preferences; settingDirection and settingMusic are indexes stored as
	 * strings and updated when the user changes them.
	 */
	private String settingTime;
	private String settingDirection;
	private String settingMusic;
	private String settingMusicState;
	
	/**
	 * Projection for the audio query; onLoadFinished reads column 0 as the display name and column
	 * 1 as the file path.
	 */
	private final String[] STORE_AUDIO = {
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DATE_ADDED
	};

	LoadImage loadImage;
	
	/**
	 * Icons for the 12 grid cells; the first and last use the same drawable, and a tap on cell 11
	 * sends mode 0.
	 */
	private Integer[] images = {R.drawable.localpicture_pictureplayback_random,  
		R.drawable.localpicture_pictureplayback_lowerright, 
		R.drawable.localpicture_pictureplayback_right,
		R.drawable.localpicture_pictureplayback_lower,  
		R.drawable.localpicture_pictureplayback_dissolved,  
		R.drawable.localpicture_pictureplayback_upon, 
		R.drawable.localpicture_pictureplayback_left,
		R.drawable.localpicture_pictureplayback_rotate,
		R.drawable.localpicture_pictureplayback_enlarge,
		R.drawable.localpicture_pictureplayback_reduce,
		R.drawable.localpicture_pictureplayback_spiralism,
		R.drawable.localpicture_pictureplayback_random};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_control_main);
		setUpViews();
	}
	

	private void setUpViews() {
		// Defaults to false when the intent has no "isPlay" extra.
		isPlay = getIntent().getBooleanExtra("isPlay", false);
		mContext = this;
		loadImage = new LoadImage(mContext);
		mController = SparkRemoteControlService.getController(mContext);
		SparkMobileActionBar photoConcrolActionBar = (SparkMobileActionBar)findViewById(R.id.photoControlActionBar);
		photoConcrolActionBar.setViewResource(getString(R.string.photo_airshow_setting), 0);
		
		// Port of the local HTTP server, 8080 if none was stored; used to build music URLs for the
		// device.
		serverPort = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("prefHttpServerPort", 8080);
		
		average = 6;
		gridView = (GridView) findViewById(R.id.photoControlGrid);
		switchBtn = (ImageView) findViewById(R.id.photoControlMusicSwitch);
		switchLayout = ((LinearLayout)findViewById(R.id.photoControlSwitchLayout));
		offText = (TextView) findViewById(R.id.photoControlTextOff);
		onText = (TextView) findViewById(R.id.photoControlTextOn);
		seekBarTimeLayout = ((SeekBar)findViewById(R.id.photoControlTimeSeekBar));
		
		seekBarTimeLayout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The interval is saved only when the drag ends, not on each progress step.
				editorList = spSetting.edit();
				editorList.putString("TIME", seekBarTime + "");
				editorList.commit();
				
				Log.i(TAG, "time = " + seekBarTime);
				if (isPlay) {
					// Appends three zeros to the seconds, so 10 seconds goes out as "10000".
					MultiMediaCtrlObj ctrlObj2 = new MultiMediaCtrlObj("photo", "play", (seekBarTime) + "000");
					mController.setSTBMediaCtrl(ctrlObj2);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user, and only while a host is set, change the interval.
				if (SparkRemoteControlService.HOST != null && fromUser) {
					// Integer division maps progress to seconds: 0 gives 5, 60 gives 10, 100 gives
					// 13.
					seekBarTime = progress / 12 + 5;
				}
			}
		});
		seekBarVolumnLayout = ((SeekBar)findViewById(R.id.photoControlSeekBar));
		seekBarVolumnLayout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (SparkRemoteControlService.HOST != null && fromUser) {
					// Progress is divided by average, so progress 45 sends volume 7.
					mController.setVolume(progress/average);
				}	
			}
		});
		
		spinner = (Spinner) findViewById(R.id.photo_control_music_select);
		// Has to run after the seek bar and grid are found, since it writes to both.
		getSettingData();
	}
	
	private void getSettingData() {
		spSetting = mContext.getSharedPreferences("PhotoControlSetting", Context.MODE_PRIVATE);
		String musicUrl="http://"+Utility.getLocalIpAddress()+":"+serverPort+"/audio/"+spSetting.getString("MusicUrl", "");
		settingTime = spSetting.getString("TIME", "");
		settingDirection = spSetting.getString("Direction", "");
		settingMusic = spSetting.getString("Music", "");
		settingMusicState = spSetting.getString("MusicState", "");
		// A stored "N" becomes progress (N-5)*12, the inverse of onProgressChanged; "10" restores
		// progress 60 and seekBarTime 10.
		if (settingTime != "") {
			int time = Integer.parseInt(settingTime) - 5;
			seekBarTime = time + 5;
			seekBarTimeLayout.setProgress(time * 12);
		} else {
			// With no stored interval, 5 seconds is saved and shown as progress 0.
			editorList = spSetting.edit();
			editorList.putString("TIME", "5");
			editorList.commit();
			seekBarTime = 5;
			
			seekBarTimeLayout.setProgress(0);
		}
		
		
		// Mode 0 is stored when none exists, so the adapter's parseInt always has a number to
		// read.
		if (settingDirection.length() == 0) {
			settingDirection = "0";
			editorList = spSetting.edit();
			editorList.putString("Direction", settingDirection);
			editorList.commit();
		}
		
		// Starts the audio query; the rows come back in onLoadFinished, which fills the spinner.
		getSupportLoaderManager().initLoader(0, null, this);
		

		mPhotoShowWayAdapter = new PhotoShowWayAdapter(this);
		gridView.setAdapter(mPhotoShowWayAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// the last cell repeats the random mode
				int imgCon = arg2;
				if (arg2 == 11) {
					imgCon = 0;
				}
				MultiMediaCtrlObj ctrlObj = new MultiMediaCtrlObj("photo", "mode", "" + imgCon);
				mController.setSTBMediaCtrl(ctrlObj);
				editorList = spSetting.edit();
				// The cell index itself is stored, 11 and not 0, so the frame stays on the cell
				// that was tapped.
				editorList.putString("Direction", "" + arg2);
				editorList.commit();
				settingDirection = "" + arg2;
				// Rebuilds the grid so getView moves the frame to the new settingDirection.
				mPhotoShowWayAdapter.notifyDataSetInvalidated();
			}
		});
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs while no width has been recorded, so normally once, after layout has given the
		// switch its real size.
		if (switchLayoutWidth == 0) {
			
			switchLayoutLeft = switchLayout.getLeft(); 
			switchLayoutHeight = switchLayout.getHeight();
			switchLayoutWidth = switchLayout.getWidth();
			// An empty MusicState means music is off, and passing true draws the off state.
			if (settingMusicState.length() == 0) {
				oSwitchButtonChange(true);
			} else {
				oSwitchButtonChange(false);
			}
			switchBtn.setOnTouchListener(this);
			switchLayout.setOnTouchListener(this);
			mController.removeCallbacks(myVolumnCallback);
			mController.setCallbacks(myVolumnCallback);
			// getVolumnCallback sets the volume bar from the value it receives.
			mController.getVolume();
		}
	}
	
	VolumnCallback myVolumnCallback = new VolumnCallback() {
		
		
		@Override
		public void setVolumnCallback() {
			
		}
		
		@Override
		public void setMuteCallback() {
			
		}
		
		@Override
		public void handleException(int errCode) {
			
		}
		
		@Override
		public void getVolumnCallback(int value) {
			Log.w(TAG, "getVolumnCallback");
			// Scales device volume back to progress; volume 7 gives progress 42.
			seekBarVolumnLayout.setProgress(average * value);
		}
		
		@Override
		public void getMaxVolumnCallback(int maxVolum) {
			
		}


		
	};
	
		
	/**
	 * Draws the switch without sending anything or saving; true shows off, false shows on. Off
	 * moves the knob to left + width - width/2 + 5, so left 10 and width 200 give x 115.
	 */
	void oSwitchButtonChange(Boolean isOpen) {
		if(isOpen){
			isSwitchOn = false;
			switchBtn.setX(switchLayoutLeft + switchLayoutWidth - switchLayoutWidth / 2 + 5);
			offText.setVisibility(View.VISIBLE);
			onText.setVisibility(View.INVISIBLE);
			switchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_off);
			spinner.setEnabled(false);
			seekBarVolumnLayout.setEnabled(false);
		}else {
			isSwitchOn = true;
			switchBtn.setX(switchLayoutLeft - 5);
			offText.setVisibility(View.INVISIBLE);
			onText.setVisibility(View.VISIBLE);
			switchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_on);
			spinner.setEnabled(true);
			seekBarVolumnLayout.setEnabled(true);

		}
	}
	
	
	
	
	@Override
	public void onActionBarBackViewClick() {
		// Result code 1 goes back to the calling activity.
		setResult(1);
		finish();
	}
	
	@Override
	public void onActionBarMenuViewClick() {
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP toggles, so a tap or a drag anywhere on the knob or the track flips the
		// switch once.
		int eventaction = event.getAction();
		switch (eventaction) {
		case MotionEvent.ACTION_UP:        
			// 手松开事件        
			if (isSwitchOn) {
				// Turning off stops music on the device, disables the spinner and volume bar, and
				// clears MusicState.
				switchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_off);
				isSwitchOn = false;
				switchBtn.setX(switchLayoutLeft + switchLayoutWidth - switchLayoutWidth / 2 + 5);
				offText.setVisibility(View.VISIBLE);
				onText.setVisibility(View.INVISIBLE);
				mController.stopBackgroundMusic();
				spinner.setEnabled(false);
				seekBarVolumnLayout.setEnabled(false);
				editorList = spSetting.edit();
				editorList.putString("MusicState", "");
				editorList.commit();
			} else {
				switchLayout.setBackgroundResource(R.drawable.photo_airshow_control_button_on);
				// isSwitchOn is set before putBackgroundMusic is called, because that method sends
				// nothing while the switch is off.
				isSwitchOn = true;
				switchBtn.setX(switchLayoutLeft);
				offText.setVisibility(View.INVISIBLE);
				onText.setVisibility(View.VISIBLE);
				int nowMusic = 0;
				// Replays the stored track, or track 0 if none is stored.
				if (settingMusic.length() > 0) {
					nowMusic = Integer.parseInt(settingMusic);
				}
				putBackgroundMusic(nowMusic);
				editorList = spSetting.edit();
				editorList.putString("MusicState", "true");
				editorList.commit();
				spinner.setEnabled(true);
				seekBarVolumnLayout.setEnabled(true);
				
			}
			break;        
		default:    
			break;    
		}    
		// Returns true to consume every event, so the switch sees the whole gesture through
		// ACTION_UP.
		return  true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Lists external audio sorted by DATE_ADDED ascending; onLoadFinished walks it backwards.
		CursorLoader cursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, STORE_AUDIO , null, null , MediaStore.Audio.Media.DATE_ADDED);
		return cursorLoader;
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		// A null cursor leaves both arrays empty, and the spinner then has no items.
		itemsName = new String[arg1 == null ? 0 : arg1.getCount()];
		itemsUrl = new String[arg1 == null ? 0 : arg1.getCount()];
		int i = 0;
		if (arg1 != null) {
			// newest first
			arg1.moveToLast();
			while (!arg1.isBeforeFirst()) {
				String name = arg1.getString(0);
				String data = arg1.getString(1);
				itemsName[i] = name;
				itemsUrl[i] = data;
				i = i + 1;
				arg1.moveToPrevious();
			}
		}
		spinner.setPrompt("Music");
		ArrayAdapter<String> spinerAdaper=new ArrayAdapter<String>(this,R.layout.photo_spinner_text,itemsName){
	        @Override
	        public View getDropDownView(int position, View convertView,ViewGroup parent) {
		        // Reuses a recycled row and inflates a new one only when there is none.
		        if (convertView == null) {

		            convertView = getLayoutInflater().inflate( R.layout.photo_spinner_list, parent,false);
		        }
		        TextView label = (TextView) convertView.findViewById(R.id.photo_spinner_label);
		        label.setText(getItem(position));

		        ImageView icon = (ImageView) convertView.findViewById(R.id.photo_spinner_icon);
		        // Marks the current selection with the filled dot.
		        if (spinner.getSelectedItemPosition() == position) {
		            icon.setImageResource(R.drawable.music_select_dot_select);
		        } else {
		            icon.setImageResource(R.drawable.music_select_dot_nor);
		        }
		        return convertView;
	        }
	    };
		spinner.setAdapter(spinerAdaper);
		if (settingMusic.length() != 0) {
			int nowMusic = Integer.parseInt(settingMusic);
			// A stored index beyond the list, for example after files were removed, falls back to
			// 0.
			if (nowMusic >= spinner.getCount()) { 
				nowMusic = 0;
			}
			spinner.setSelection(nowMusic);
		} else {
			// With no stored track, "0" is saved and track 0 is offered to putBackgroundMusic.
			editorList = spSetting.edit();
			editorList.putString("Music", "0");
			editorList.commit();
			putBackgroundMusic(0);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Called for user picks and also for the selection the spinner sets itself.
				putBackgroundMusic(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Sends track count to the device as background music and saves it as the current choice.
	 * Nothing is sent on the first call, or if the switch is off, the list is missing or count is
	 * out of range.
	 */
	void putBackgroundMusic(int count) {
		if (isSwitchOn && !isFirstSelect && itemsUrl != null && count >= 0 && count < itemsUrl.length) {
			nowMusicCount = count;
			String url = itemsUrl[count];
			// The file path is sent as Base64 with no line breaks, so it fits in a single URL path
			// segment.
			url = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP );
			String name = itemsName[count];
			editorList = spSetting.edit();
			editorList.putString("Music", "" + nowMusicCount);
			editorList.putString("MusicUrl", url);
			editorList.putString("MusicName", name);
			editorList.commit();
			settingMusic = "" + nowMusicCount;
			
			String settingMusicUrl = "http://"+Utility.getLocalIpAddress()+":"+serverPort+"/audio/"+url;
			
			
			try {
				// Builds {"list":[{"url":…,"name":…,"time":0}],"type":"background_music"} with the
				// one chosen track.
				JSONObject jsonObj = new JSONObject();
				JSONArray jsonAry = new JSONArray();
				JSONObject itemObj = new JSONObject();
				itemObj.put("url", settingMusicUrl);
				itemObj.put("name", name);
				itemObj.put("time", 0);
				jsonAry.put(itemObj);
				jsonObj.put("list", jsonAry);
				jsonObj.put("type", "background_music");
				
				mController.setSTBMediaList(jsonObj.toString().replaceAll("\\/", "/"));
			} catch (Exception e) {
				
			}
			
			
		}
		// Cleared after every call, so only the first call is skipped.
		isFirstSelect = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	  
	/**
	 * Adapter for the mode grid; each position stands for itself as item and id.
	 */
	public class PhotoShowWayAdapter extends BaseAdapter {
		//上下文对象
				private Context context;
				
				public PhotoShowWayAdapter(Context context){
					this.context=context;
				}

				@Override
				public int getCount() {
					
					return images.length;
				}

				@Override
				public Object getItem(int position) {
					
					return position;
				}

				@Override
				public long getItemId(int position) {
					
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new ImageView is made for each call and convertView is not reused.
					ImageView img=new ImageView(context);
					
					// settingDirection must hold a number from 0 to 11 here; the matching cell is
					// drawn with a frame.
					if (position == Integer.parseInt(settingDirection)) {
						// draw a frame around the selected mode
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), images[position]);
						// Copies the icon onto a new bitmap so the frame is drawn on the copy and
						// not on the resource.
						showBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.RGB_565);
						mCanvas = new Canvas(showBitmap);
						mCanvas.drawBitmap(bitmap, 0, 0, null);
						paint = new Paint();
						paint.setColor(Color.RED);
						paint.setAlpha(50);//是设置透明度（也就是所谓的alpha通道），
						paint.setStrokeWidth(10);
						
						mCanvas.drawLine(0, 5, bitmap.getWidth(), 5, paint);
						mCanvas.drawLine(0, bitmap.getHeight() - 5 , bitmap.getWidth(), bitmap.getHeight() - 5, paint);
						mCanvas.drawLine(5 ,10,  5, bitmap.getHeight() - 10 , paint);
						mCanvas.drawLine(bitmap.getWidth() - 5, 10, bitmap.getWidth() - 5, bitmap.getHeight() - 10 , paint);

						mCanvas.save();
						
						
						img.setImageBitmap(showBitmap);
						
					} else {
						img.setImageResource(images[position]);
					}
					
					return img;
				}

		    	
		    }

}
