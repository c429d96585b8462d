/*
 * Popup activity without a title bar that shows the lost_dialog layout and closes itself when its
 * confirm button is pressed.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Lost_Dialog extends Activity implements View.OnClickListener{
	// Debugging
    private static final String TAG = "Lost_Dialog";
   
    Button mBtn_Confirm;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lost_dialog);
	    
	    mBtn_Confirm = (Button)findViewById(R.id.btn_popup_confirm);
	    mBtn_Confirm.setOnClickListener(this);
	}

	/**
	 * Only the confirm button is registered with this listener, so its click is the one that
	 * reaches finish.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_popup_confirm :
			finish();
		}		
	}
	
}
