/*
 * Settings screen that lets the user turn auto-login on or off and change the four-character
 * password, while it keeps the server connection alive. On resume, a static java.util.Timer sends
 * a keep-alive frame every second through the bound SocketService. SocketReceiver resets the
 * no-reply counter whenever a 0x90 reply is broadcast. After ten unanswered frames, the next tick
 * opens Login and finishes both this screen and Main. A password change sends a 0x20 frame, and a
 * 500 ms CountDownTimer then checks whether SocketReceiver saw the 0xA0 reply before it commits
 * the new password to AppRange and SharedPreferences.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class EnvSetting extends Activity implements View.OnClickListener{
	// Debugging
    private static final String TAG = "EnvSetting";
	
	private SocketService mService = null;
	
    CheckBox mChk_AutoLogin;
    EditText mEdt_Current_Pswd;
    EditText mEdt_New_Pswd1;
    EditText mEdt_New_Pswd2;
    Button   mBtn_Password_Change;
    Button   mBtn_Ok;
    Button   mBtn_Cancel;
  
    /**
     * SocketReceiver sets this on a 0xA0 reply and requestPasswordChange clears it just before
     * each send; it is read only when ReceiveTimer finishes.
     */
    Boolean isRcvOK = false;
    CountDownTimer ReceiveTimer = null;
    
    /**
     * Holds the requested password from the moment the change frame is sent until the timer's
     * success branch copies it into AppRange.
     */
    String new_password = "";
    
    /**
     * Taken from Main's static field when this object is constructed; onPause and the keep-alive
     * give-up finish it together with this screen.
     */
    Main MainActivity = (Main)Main.MainActivity;

	// Timer for TOTALSTATUS_CMD
    private static Timer TotalStatusTimer = null;
	/**
	 * These timer fields are static, so every EnvSetting instance shares them;
	 * Start_TotalStatusTimer stops any earlier timer first so that only one schedule runs.
	 */
	private static TimerTask TotalStatusTimer_Task = null;
	private static final int TOTALSTATUSTIMER_INTERVAL = 1000;	//1000 msec
	/**
	 * Number of keep-alive frames in a row that may go without a 0x90 reply; at a one-second
	 * interval this is about ten seconds.
	 */
	private static final int TOTALSTATUS_NOREPLY_LIMIT =  10;
	
	
	int totalstatus_noreply_count = 0;
	
	
    /**
     * True means the screen is leaving for a reason other than Cancel or Back, such as the Home
     * key, and then onPause closes Main and this screen. Cancel and Back clear it, and onResume
     * sets it again.
     */
    Boolean isHomeButtonClickedByUser = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.envsetting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		// Binding starts before the views are built, but mService stays null until
		// onServiceConnected runs.
		initService();

        float scale = getResources().getDisplayMetrics().density;
	    
	    mChk_AutoLogin     =  (CheckBox)findViewById(R.id.chk_autologin);
	    mChk_AutoLogin.setPadding((int) (10 * scale + 0.5f), 0, 0, 0);   
	    // The checkbox shows the value already loaded into AppRange. Toggling it writes only the
	    // stored preference, which Intro or Login later read back into AppRange.
	    if(((AppRange)getApplicationContext()).isautologin)
	    	mChk_AutoLogin.setChecked(true);
	    else if(!((AppRange)getApplicationContext()).isautologin)
	    	mChk_AutoLogin.setChecked(false);
	    mChk_AutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	   
					if (buttonView.getId() == R.id.chk_autologin) {
						SharedPreferences pref = EnvSetting.this.getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						
						if(isChecked) {
							edit.putBoolean("isautologin", true);
							Toast.makeText(EnvSetting.this, "자동로그인을 설정합니다.",
									Toast.LENGTH_SHORT).show();
						}
						else {
							edit.putBoolean("isautologin", false);
							Toast.makeText(EnvSetting.this, "자동로그인을 해제합니다.",
									Toast.LENGTH_SHORT).show();
						}
						edit.commit();
					}
	           }
	    });
	    
	    mEdt_Current_Pswd   =  (EditText)findViewById(R.id.edt_current_pswd);
	    mEdt_New_Pswd1      =  (EditText)findViewById(R.id.edt_new_pswd1);
	    mEdt_New_Pswd2      =  (EditText)findViewById(R.id.edt_new_pswd2);
	    mBtn_Password_Change = (Button)findViewById(R.id.btn_password_change);
	    mBtn_Password_Change.setOnClickListener(this);    
	    // The change button stays hidden; the OK button starts the password change instead.
	    mBtn_Password_Change.setVisibility(View.INVISIBLE);
	    
	    mBtn_Ok = (Button)findViewById(R.id.btn_ok);
	    mBtn_Ok.setOnClickListener(this);
	    mBtn_Cancel = (Button)findViewById(R.id.btn_cancel);
	    mBtn_Cancel.setOnClickListener(this);

	}
	
	private void initService() {
		Intent bindIntent = new Intent(this, SocketService.class); // Binding to SocketService
		// Started as well as bound, so the service keeps running beyond this activity's binding.
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Replies meant for this screen arrive as local broadcasts with the RCVDATA_TO_ENVSETTING
		// action and are handled by SocketReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(SocketReceiver, makeSocketIntentFilter());
	}
	
	private static IntentFilter makeSocketIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.lorrorix.tempcontrol.RCVDATA_TO_ENVSETTING");
		return intentFilter;
	}
	
	@Override
	public void onResume() {
	    Log.d(TAG, "onResume()");
		
		super.onResume();
		
		isHomeButtonClickedByUser = true;
		// The keep-alive runs only while the screen is resumed, because onPause stops it.
		Start_TotalStatusTimer(); // Start TotalStatusTimer
	}
	   
    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
		Stop_TotalStatusTimer();
		
		// Leaving by any path other than Cancel or Back closes the whole flow, Main included.
		if(isHomeButtonClickedByUser == true){
            MainActivity.finish();
            finish();
		}
    }
   
	@Override
	public void onDestroy(){
	    Log.d(TAG, "onDestroy()");
	    
		// Calling this a second time after onPause is harmless, because Stop_TotalStatusTimer
		// checks each field for null.
		Stop_TotalStatusTimer();
		try
		{
			// An exception from unregistering is logged instead of ending the teardown, so
			// unbindService still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(SocketReceiver);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
		
		//Unbind service
		unbindService(mServiceConnection);

        super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_ok :
			checkPassword();
			break;
		case R.id.btn_cancel :
			isHomeButtonClickedByUser = false;
			finish();		
			break;
		}
	}
	
	/**
	 * The checks run in a fixed order and only the first failure is reported; each trimmed field
	 * is checked for a length of four. Example: current 1234 matching AppRange.password, with new
	 * values 5678 and 5679, passes every length check and stops at the mismatch toast.
	 */
	public void checkPassword() {
		String c_p = mEdt_Current_Pswd.getText().toString().trim();
		String n_p1 = mEdt_New_Pswd1.getText().toString().trim();
		String n_p2 = mEdt_New_Pswd2.getText().toString().trim();
		if(c_p.length() != 4) {
			Toast.makeText(this, "현재 비밀번호를 4자리 숫자로 입력하세요.", Toast.LENGTH_SHORT).show();
		}
		else if (!c_p.equals(((AppRange)getApplicationContext()).password)) {
			Toast.makeText(this, "현재 비밀전호가 맞지 않습니다.", Toast.LENGTH_SHORT).show();
		}
		else if(n_p1.length() != 4) {
			Toast.makeText(this, "변경 비밀번호를 4자리 숫자로 입력하세요.", Toast.LENGTH_SHORT).show();
		}
		else if(n_p2.length() != 4) {
			Toast.makeText(this, "변경 비밀번호 재입력을 4자리 숫자로 입력하세요.", Toast.LENGTH_SHORT).show();
		}
		else if(!n_p1.equals(n_p2)) {
			Toast.makeText(this, "변경 비밀번호가 서로 다릅니다.", Toast.LENGTH_SHORT).show();
		}
		else {
			requestPasswordChange(n_p1);			
		}
	}
	
	/**
	 * Builds a 17-byte frame: start byte, five id bytes, four current-password bytes, command,
	 * length 4, four new-password bytes, end byte. The current password authenticates the request,
	 * and AppRange is updated only after the reply arrives.
	 */
	public void requestPasswordChange(String n_p) {
		byte[] sendBuffer = new byte[17];
		sendBuffer[0] = 0x55; // start byte
		byte[] id = ((AppRange)this.getApplicationContext()).id.getBytes();	// 5 bytes
		byte[] pswd = ((AppRange)this.getApplicationContext()).password.getBytes();	// 4 bytes
		// Copies exactly the first five id bytes and the first four password bytes, so both
		// strings must encode to at least that many bytes.
		for(int i=0;i<5;i++)
			sendBuffer[i+1] = id[i];
		for(int i=0;i<4;i++)
			sendBuffer[i+6] = pswd[i];
		sendBuffer[10] = 0x20; // password change command
		sendBuffer[11] = 4;
		new_password = n_p;
		byte[] new_pswd = n_p.getBytes();
		for(int i=0;i<4;i++)
			sendBuffer[i+12] = new_pswd[i];
		sendBuffer[16] = (byte) 0xAA; // end byte

		// Cleared before sending, so only a reply that arrives after this send can mark the change
		// as done.
		isRcvOK = false;
		mService.sendBytes(sendBuffer);
		Start_ReceiveTimer();
	}
	
	public void Start_ReceiveTimer() {
		Log.e(TAG, "ReceiveTimer started.");
	    // Waits 500 ms for the reply, and the 200 ms ticks only log. If isRcvOK is still false at
	    // the end, the change is reported as failed and nothing is saved.
	    ReceiveTimer = new CountDownTimer(500, 200) {
	    	public void onTick(long millisUntilFinished) {
	    		Log.e(TAG, " ReceiveTimer ticked.");
	    	}
	    	public void onFinish() {
				Log.e(TAG, " ReceiveTimer stopped.");
	    		if(!isRcvOK) {
					Toast.makeText(EnvSetting.this, "비밀번호 변경을 실패하였습니다.",
							Toast.LENGTH_SHORT).show();
	    		}
	    		else {
	    			Toast.makeText(EnvSetting.this, "비밀번호가 변경되었습니다.",
	    					Toast.LENGTH_SHORT).show();
					// The new password goes into AppRange first, so savePassword stores it and
					// later keep-alive frames authenticate with it.
					runOnUiThread (new Runnable() {
						public void run() {
			    			((AppRange)getApplicationContext()).password = new_password;
			    			savePassword();
			    			mEdt_Current_Pswd.setText("");
			    			mEdt_New_Pswd1.setText("");
			    			mEdt_New_Pswd2.setText("");
             			}
                    });
	    		}
	    	}
	    };
	    ReceiveTimer.start();
	}
	
	public void savePassword() {
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("password", ((AppRange)getApplicationContext()).password);
		edit.commit();		
	}
	
	@Override
	public void onBackPressed() {
		isHomeButtonClickedByUser = false;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_connect:
				break;
			case R.id.action_disconnect:
				// Action connect is accepted without doing anything, and items not matched here
				// return false.
				mService.disconnect();
				break;
			case R.id.action_send: {
				String msg = "Data from EnvSetting";
				mService.sendString(msg);
				break;
			}
			default:
				return false;
        }
		return true;
	}
	
	/*****************************************************************************
	 * Processes incoming message.
	 */
	private final BroadcastReceiver SocketReceiver = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) { 
			if(intent.getAction().equals("kr.co.lorrorix.tempcontrol.RCVDATA_TO_ENVSETTING")) {
				byte[] rcvData = intent.getByteArrayExtra("kr.co.lorrorix.tempcontrol.RCVDATA"); 
				// Index 10 is the command byte in the same frame layout this class sends.
				byte cmd = rcvData[10]; // command byte
				if(cmd == (byte) 0xA0) { // reply to the password change request
					isRcvOK = true;
				}
				else if(cmd == (byte) 0x90) { // reply to the keep-alive
	        		// Any keep-alive reply resets the counter, so only misses in a row lead to the
	        		// Login redirect.
	        		totalstatus_noreply_count = 0;
	        	}
			}
		}
	}; 
	
	private ServiceConnection mServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((SocketService.LocalBinder) rawBinder).getService();
			Log.e(TAG, "onServiceConnected mService= " + mService);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			Log.e(TAG, "onServiceDisconnected");
			mService = null;
		}
	};
    
	/**
	 * Resets the counter and schedules the task on the Timer's own thread, first after 100 ms and
	 * then every 1000 ms. Trace with no replies: runs one to ten send frames and raise the counter
	 * to 10, and the eleventh run, at about 10.1 s, opens Login and finishes this screen and Main.
	 */
	public void Start_TotalStatusTimer() {
		Stop_TotalStatusTimer();
		totalstatus_noreply_count = 0;
		
	    TotalStatusTimer = new Timer();
	    Log.e(TAG, "TotalStatusTimer Started");
        TotalStatusTimer_Task = new TimerTask()	{
	        public void run() {
	        	if (totalstatus_noreply_count < TOTALSTATUS_NOREPLY_LIMIT) {
	            	byte cmd = 0x10; // keep-alive command
	        		byte len = 2; // element bytes for command
	        		byte[] data = currentTime();
	        		sendDataForKeepAlive(cmd, len, data);
	        		totalstatus_noreply_count++;
	            }
	        	else {
	            	EnvSetting.this.startActivity(new Intent(EnvSetting.this, Login.class));
	            	EnvSetting.this.finish();
	            	MainActivity.finish();
	        	}
	        }
	    };

	    TotalStatusTimer.schedule(TotalStatusTimer_Task, 100, TOTALSTATUSTIMER_INTERVAL);
	}
	
	public void Stop_TotalStatusTimer() {
		Log.e(TAG, "TotalStatusTimer Stopped");
        if(TotalStatusTimer_Task != null) {
        	TotalStatusTimer_Task.cancel();
        	TotalStatusTimer_Task = null;
        }
        
		if(TotalStatusTimer != null) {
			TotalStatusTimer.cancel();
			TotalStatusTimer = null;
			
		}
	}
	
	/**
	 * Builds a 15-byte frame: start byte, five id bytes, four password bytes, cmd, len, two
	 * payload bytes, end byte. Only data[0] and data[1] are read, whatever len says. While the
	 * service is unbound the frame is not sent, yet the caller still counts it.
	 */
	public void sendDataForKeepAlive(byte cmd, byte len, byte[] data) {
		byte sendBuffer[] = new byte[15];

		sendBuffer[0] = 0x55; // start byte

    	byte[] id = ((AppRange)this.getApplicationContext()).id.getBytes();	// 5 bytes
		byte[] pswd = ((AppRange)this.getApplicationContext()).password.getBytes(); // 4 bytes

		for(int i=0;i<5;i++) { // packs ID
			sendBuffer[i+1] = id[i];
		}
		
		for(int i=0;i<4;i++) { // packs password
			sendBuffer[i+6] = pswd[i];
		}

		sendBuffer[10] = cmd;
		sendBuffer[11] = len;
		
		sendBuffer[12]= data[0]; // hour
		sendBuffer[13]= data[1]; // minute
		
		sendBuffer[14] = (byte) 0xAA; // end byte

		if(mService != null) {
			mService.sendBytes(sendBuffer);
		}
	}
	
	/**
	 * An hour from 0 to 23 and a minute from 0 to 59 both fit in a signed byte, so the casts keep
	 * their values; 14:05 gives {14, 5}.
	 */
	public byte[] currentTime(){ // 현재 시간을 읽어와, byte[] b[0],b[1] 에 담아줍니다.
		byte[] b = new byte[2];
	    Calendar cal = Calendar.getInstance();

	    int hr = cal.get(Calendar.HOUR_OF_DAY);
	    int min = cal.get(Calendar.MINUTE);

	    
	    b[0] = (byte)hr; // cast needed
	    b[1] = (byte)min; // cast needed
		          
	    return b;
	    
	}
}
