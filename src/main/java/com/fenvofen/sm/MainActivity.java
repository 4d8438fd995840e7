/*
 * Shows activity_main as a splash screen and, after a 500 ms delay, opens HomeControlActivity if
 * SparkRemoteControlService.HOST is set and non-empty, otherwise ConnectActivity, marking the
 * intent with "isFirstStart".
 */
package com.fenvofen.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenvofen.sm.connect.ConnectActivity;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.LanguageUtil;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is applied to the resources before setContentView, so the layout is
        // inflated with that setting.
        LanguageUtil.setLangurge(getResources(), getSharedPreferences("setting", MODE_PRIVATE));
        setContentView(R.layout.activity_main);

        mContext = this;

        //进入主页面的时长，需要变大就写大，maxSec需要自己计算
        long maxSec = 500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity();
            }
        }, maxSec);
    }


    private void startActivity() {
        Class<?> classTemp = null;
        // An empty HOST is treated the same as null, so either one routes the user to the connect
        // screen.
        if (SparkRemoteControlService.HOST != null && SparkRemoteControlService.HOST.compareTo("") != 0) {
            classTemp = HomeControlActivity.class;
        } else {
            classTemp = ConnectActivity.class;
        }
        Intent mainIntent = new Intent(this, classTemp);
        mainIntent.putExtra("isFirstStart", true);
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
