/*
 * Watches the accelerometer and turns its samples into two gestures for a caller-supplied
 * listener: a shake, and a sharp rise along the y axis. The caller starts events with
 * registerSensorService and stops them with unregisterSensorService. onSensorChanged keeps the
 * previous sample and its timing in fields between calls. A vibration follows only when the
 * listener returns true.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.Log;

public class SensorUtil implements SensorEventListener{

	private static float SHAKE_THRESHOLD = 800.0f;
	private static float YSPEED_THRESHOLD = 400.0f;
	private SensorManager mSensorManager = null;
	
	private long mLastTime;
	private float mLastX = 0;
	private float mLastY = 0;
	private float mLastZ = 0;
	private int mShakeCount = 0;
	private long mLastShakeTime ;
	private Context mContext;
	private Vibrator mVibrator;
	private static final String TAG = "SensorUtil";
	private SparkSensorListener mListener;
	public SensorUtil(Context context,SparkSensorListener listener){
		mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		mContext = context.getApplicationContext();
		mListener = listener;
		mVibrator =  (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void registerSensorService(){
		mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void unregisterSensorService(){
		mSensorManager.unregisterListener(this);
	}
	
	
	public interface SparkSensorListener{
		boolean  onMobileShow();
		boolean  onAirShow();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:
			long curTime = System.currentTimeMillis();
			/* sample at most every 100ms */
			if(curTime - mLastTime > 100){
				long diffTime = curTime - mLastTime;
				mLastTime = curTime;
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				// Speed is the change in the summed axes per millisecond, scaled by 10000; for
				// example, a change of 12 over 120 ms gives 12 / 120 * 10000 = 1000, which is
				// above the 800 threshold.
				float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / diffTime * 10000;
				if(speed > SHAKE_THRESHOLD){
					// A gap longer than 400 ms since the last strong sample restarts the count, so
					// two strong samples within that window make one shake.
					if(curTime - mLastShakeTime > YSPEED_THRESHOLD){
						mShakeCount = 0;
						mLastShakeTime = curTime;
					}
					mShakeCount ++;
					mLastShakeTime = curTime;
					if(mShakeCount == 2){
						mShakeCount = 0;
						Log.d(TAG, "onMobileShow speed: " + speed);
						if(mListener != null&&mListener.onMobileShow()){
							mVibrator.vibrate(300);
						}
					
					}
				}
				// The value is signed, so only an upward change in y counts.
				float ySpeed = (y - mLastY) / diffTime * 10000;
				if(ySpeed > 400){
					Log.d(TAG, "onAirShow ySpeed: " + ySpeed);
					if(mListener != null&&mListener.onAirShow()){
						mVibrator.vibrate(500);
					}
				}
				
				mLastX = x;
				mLastY = y;
				mLastZ = z;	
			}
			
			
			break;

		}
	}

}
