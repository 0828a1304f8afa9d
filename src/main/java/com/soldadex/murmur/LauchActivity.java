/*
 * Shows a splash screen: the launch image fills the view, then after one second MainActivity
 * starts and this activity finishes, so Back does not return to the splash.
 */
package com.soldadex.murmur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class LauchActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Launch", "Launch onCreate");
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.launch);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(image);
        
        TimerTask task = new TimerTask(){
            public void run() {        	
            	startActivity(new Intent(LauchActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }  
        }; 
        Timer timer=new Timer();
        // The task runs on the Timer's background thread, and startActivity and finish are called
        // from that thread.
        timer.schedule(task, 1000);
        
	}
}
