/*
 * Login screen that fills in the id and password from SharedPreferences through AppRange and lets
 * the user toggle the stored auto-login flag. The login button checks only that the id has five
 * characters and the password four, then passes both to Connecting as intent extras and finishes
 * this screen. The help button opens AS_Dialog, and the menu's network item opens Network_Dialog.
 * This class does not write the id or password to SharedPreferences.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class Login extends Activity implements View.OnClickListener{
	// Debugging
    private static final String TAG = "Login";
	
    EditText mEdt_Id;
    EditText mEdt_Password;
    Button mBtn_Login;
    CheckBox mChk_AutoLogin;
    Button mBtn_ASQuestion;
    
    /**
     * checkIDPassword fills these with the trimmed field text and onClick reads them to build the
     * Connecting intent, so the check must run first.
     */
    String id = "";
    String pswd = "";
    Boolean isHomeButtonClickedByUser = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// Preferences are read before the fields are filled, because setText uses the AppRange
		// values.
		readPreference();
		
	    mEdt_Id =  (EditText)findViewById(R.id.edt_id);
	    mEdt_Id.setBackgroundColor(0x00000000);
	    mEdt_Id.setText(((AppRange)getApplicationContext()).id);
	    mEdt_Password =  (EditText)findViewById(R.id.edt_password);
	    mEdt_Password.setBackgroundColor(0x00000000);
	    mEdt_Password.setText(((AppRange)getApplicationContext()).password);
	    mBtn_Login = (Button)findViewById(R.id.btn_login);
	    mBtn_Login.setOnClickListener(this);
	    
	    float scale = getResources().getDisplayMetrics().density;
	    
	    mChk_AutoLogin     =  (CheckBox)findViewById(R.id.chk_autologin);
	    mChk_AutoLogin.setPadding((int) (10 * scale + 0.5f), 0, 0, 0);
	    if(((AppRange)getApplicationContext()).isautologin)
	    	mChk_AutoLogin.setChecked(true);
	    else
	    	mChk_AutoLogin.setChecked(false);
	    
		// Writes only the stored preference; AppRange.isautologin picks up the change the next
		// time Intro or this screen reads preferences.
		mChk_AutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	   
					if (buttonView.getId() == R.id.chk_autologin) {
						SharedPreferences pref = Login.this.getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						if(isChecked) {
							edit.putBoolean("isautologin", true);
							Toast.makeText(Login.this, "자동로그인을 설정합니다.",
									Toast.LENGTH_SHORT).show();
						}
						else {
							edit.putBoolean("isautologin", false);
							Toast.makeText(Login.this, "자동로그인을 해제합니다.",
									Toast.LENGTH_SHORT).show();
						}
						edit.commit();
					}
	           }
	    });

	    mBtn_ASQuestion = (Button)findViewById(R.id.btn_asquestion);
	    mBtn_ASQuestion.setOnClickListener(this);
	}
	
	public void readPreference() {
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		((AppRange)getApplicationContext()).id = pref.getString("id", "");
		((AppRange)getApplicationContext()).password = pref.getString("password", "");
		((AppRange)getApplicationContext()).isautologin = pref.getBoolean("isautologin", false);
	}
	   
    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }
    
    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        if(this.isHomeButtonClickedByUser == true){
        }
    }
   
	@Override
	public void onDestroy(){
	    Log.d(TAG, "onDestroy()");
        super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_login:
			// This screen finishes after starting Connecting, so it leaves the back stack.
			if(checkIDPassword()) {
				Intent newIntent = new Intent(this, Connecting.class);
				newIntent.putExtra("id", id);
				newIntent.putExtra("pswd", pswd);
				startActivity(newIntent);
				finish();
			}
			break;
		case R.id.btn_asquestion:
			startActivity(new Intent(this, AS_Dialog.class));
			break;
		}
	}

    /**
     * Only lengths after trimming are checked, and the id is checked first. Example: id ab123 with
     * password 12 passes the id rule, fails the password rule, shows only the password toast and
     * returns false.
     */
    public Boolean checkIDPassword() {
    	Boolean isPassed = false;
    	id = mEdt_Id.getText().toString().trim();
    	pswd = mEdt_Password.getText().toString().trim();
		if(id.length() != 5) {
			Toast.makeText(this, "아이디를 5자리로 입력하세요.", Toast.LENGTH_SHORT).show();
		}
		else if(pswd.length() != 4) {
			Toast.makeText(this, "비밀번호를 4자리 숫자로 입력하세요.", Toast.LENGTH_SHORT).show();
		}
		else
			isPassed = true;
		
		return isPassed;
    }
    
	@Override
	public void onBackPressed(){
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.network, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Handled here and reported as consumed; any other item returns false.
			case R.id.action_network:
				startActivity(new Intent(this, Network_Dialog.class));
				return true;
			default:
				return false;
        }
	}
    
}
