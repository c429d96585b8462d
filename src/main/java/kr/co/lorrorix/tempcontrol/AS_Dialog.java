/*
 * Shows a title-less popup from the as_dialog layout whose only handled button, confirm, closes
 * the popup by finishing this activity.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AS_Dialog extends Activity implements View.OnClickListener{
	
	Button mBtn_Confirm;
	
	private final static String TAG = "AS_Dialog";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate()");
        //커스텀 윈도우 기능을 적용하기 위해 Title Bar 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.as_dialog);

        mBtn_Confirm = (Button) findViewById(R.id.btn_popup_confirm);
		// Registering this activity as listener routes the confirm tap to onClick; taps on any
		// other view id reach the default case and do nothing.
		mBtn_Confirm.setOnClickListener(this);
    }
	
	  public void onClick(View v) {
	        switch (v.getId()) {
	        
	        case R.id.btn_popup_confirm:
	        	finish();
				break;
			default:
		        break;
	        }
	    }
}
