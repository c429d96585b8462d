/*
 * Splash screen that loads the saved auto-login flag, id and password from SharedPreferences into
 * AppRange. After 200 ms it goes to Connecting with the saved credentials when auto-login is on,
 * or to Login otherwise, and then finishes itself.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

public class Intro extends Activity{
	// Debugging
    private static final String TAG = "Intro";
    private Handler mHandler;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro);

		// Loaded in onCreate so AppRange is filled before the delayed routing in onResume reads
		// it.
		readPreference();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mHandler = new Handler();
		// Posted on every resume and removed in onPause, so leaving within 200 ms cancels the
		// routing and the next resume starts the wait again.
		mHandler.postDelayed(new Runnable() {
		    public void run() { // autologin으로 갈 것인지, Login창을 띄울 것인지
		    	if(((AppRange)getApplicationContext()).isautologin) {
		    		Intent newIntent = new Intent(Intro.this, Connecting.class);
			    	newIntent.putExtra("id", ((AppRange)getApplicationContext()).id);
		    		newIntent.putExtra("pswd", ((AppRange)getApplicationContext()).password);
		    		startActivity(newIntent);
		    	}
		    	else if(!((AppRange)getApplicationContext()).isautologin) {
					startActivity(new Intent(Intro.this, Login.class));
		    	}
		    	finish();	    	
		    }
		}, 200);
	}
	   
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

	@Override
	public void onStop(){
		super.onStop();
	}
	  
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Back is ignored, so the splash cannot be dismissed before it routes.
		return;
	}
	
	public void readPreference() {
		// Missing keys default to auto-login off and an empty id and password.
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		((AppRange)getApplicationContext()).isautologin = pref.getBoolean("isautologin", false);
		((AppRange)getApplicationContext()).id = pref.getString("id", "");
		((AppRange)getApplicationContext()).password = pref.getString("password", "");
	}
	
}
